/*
 * Base for ImageLoadInterface that ignores progress, start, finish and error events, leaving the
 * bitmap filter to subclasses.
 */
package com.elvevik.fenvolin.cache;

public abstract class ImgFilterInterface implements ImageLoadInterface {
    @Override
    public void onLoadProgressChanged(int percent) {

    }

    @Override
    public void onDownloadStart() {

    }

    @Override
    public void onDownloadFinish(boolean isLoadFromCache) {

    }

    @Override
    public void onDownloadError() {

    }
}
