package com.elvevik.fenvolin.cache;

import android.graphics.Bitmap;

/**
 * 做图片转换或其他处理的接口
 */
public interface ImageFilterInterface {

    /**
     * 对图片位图表示的filter
     * 
     * @param bitmap
     * @return
     */
    public Bitmap fillterBitmap(Bitmap bitmap);

}
