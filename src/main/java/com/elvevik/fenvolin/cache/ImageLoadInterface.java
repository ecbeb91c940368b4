package com.elvevik.fenvolin.cache;

import android.graphics.Bitmap;

/**
 * Callbacks for a caller-supplied image download, plus a hook that can transform the loaded
 * bitmap.
 */
public interface ImageLoadInterface {

    /*
     * Use the interface to imp op other that download image
     */
    public void onDownloadStart();

    public void onDownloadFinish(boolean isSuccess);

    public void onDownloadError();

    public void onLoadProgressChanged(int total);

    public Bitmap fillterBitmap(Bitmap bitmap);

}
