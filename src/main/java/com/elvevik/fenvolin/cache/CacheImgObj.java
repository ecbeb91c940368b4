package com.elvevik.fenvolin.cache;

import android.graphics.Bitmap;

import com.elvevik.fenvolin.net.HttpUtil;

/**
 * 缓存的图片，记录下载时的网络类型(HttpUtil.NETWORKTYPE_*)
 */
public class CacheImgObj implements ICacheable {
    private static final long serialVersionUID = 1L;

    private transient Bitmap mBitmap;
    private int mNetworkType;

    public CacheImgObj() {
    }

    /**
     * 刚下载的图片，记录当前网络类型
     */
    public CacheImgObj(Bitmap bitmap) {
        mBitmap = bitmap;
        mNetworkType = HttpUtil.getNetworkType();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public int getNetworkType() {
        return mNetworkType;
    }

    public void setNetworkType(int networkType) {
        mNetworkType = networkType;
    }

    @Override
    public int getCachedSize() {
        return mBitmap == null ? 0 : mBitmap.getByteCount();
    }
}
