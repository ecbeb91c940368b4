package com.elvevik.fenvolin.cache;

import android.content.Context;

import com.elvevik.fenvolin.util.AppUtil;

import java.util.concurrent.CancellationException;

/**
 * 从网络下载图片的任务：下载完成后放入缓存，在主线程回调
 */
public class DowloadImageTask extends InterruptExceuteTask<CacheImgObj> {
    private String mImgType;
    private String mUrl;
    private ImgDownloadHelper.ImgDownloadListener mListener;

    public DowloadImageTask(Context context, String imgType, String url,
            ImgDownloadHelper.ImgDownloadListener listener, ImageDownloadCallable callable) {
        super(context, imgType, CacheUtil.createTaskTag(context, url), callable);
        mImgType = imgType;
        mUrl = url;
        mListener = listener;
        callable.setImgDownloadListener(listener);
    }

    @Override
    public int getTaskType() {
        return TASKTYPE_DOWNLOAD;
    }

    @Override
    protected void done() {
        CacheImgObj imgObj = null;
        try {
            imgObj = get();
        } catch (CancellationException e) {
            logger.e("download image task has canceled");
            return;
        } catch (Exception e) {
            logger.e("download image error", e);
        }
        if (imgObj != null && imgObj.getBitmap() != null) {
            ImageCache cache = CacheFactory.getCache(mImgType);
            if (cache != null) {
                cache.put(CacheUtil.getMD5(mUrl), imgObj);
            }
        }
        final CacheImgObj result = imgObj;
        if (mListener != null) {
            AppUtil.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    if (result != null && result.getBitmap() != null) {
                        mListener.dowloadCompleted(mUrl, result.getBitmap(), false);
                    } else {
                        mListener.downloadError(mUrl);
                    }
                }
            });
        }
    }
}
