/*
 * Disk LRU image cache that counts as ready only while external storage is mounted, and that
 * reports the shared level-3 directory as its path.
 */
package com.elvevik.fenvolin.cache;

import android.os.Environment;

public class SdcardImgFileCache extends ImageLRUDiskCache {

    public SdcardImgFileCache(String cachePath, String name) {
        super(cachePath, name);
    }

    @Override
    public boolean isReady() {
        // Read-only storage reports MEDIA_MOUNTED_READ_ONLY, so it counts as not ready.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    public CacheImgObj put(String key, CacheImgObj imgObj) {
        CacheImgObj oldImg = super.put(key, imgObj);
        if (oldImg != null) {
            logger.d("has put the image to level3");
        }
        
        return oldImg;
    }

    @Override
    public String getCachePath() {
        return ImageCache.getLevel3CacheDir();
    }

}
