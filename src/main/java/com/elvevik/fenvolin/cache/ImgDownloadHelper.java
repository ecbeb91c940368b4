/*
 * Loads remote images through per-type caches and delivers them to listeners or straight into
 * views. loadImage serves a memory hit at once; otherwise a FetchImgTask reads the cache on a pool
 * thread. When its done() finds no bitmap or wants a better copy, it queues a DowloadImageTask
 * whose prior is the screen's base from ImgLoadPriorManager plus the caller's prior. The view
 * helpers keep a TagInfo in each view's tag so that results for a url the view no longer wants are
 * dropped. Results from the fetch task reach listeners on the main thread through mHandler, and
 * maxCurrentDownloadPrior records the highest download prior handed out so adjustImgDownloadPrior
 * can go above it.
 */
package com.elvevik.fenvolin.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.elvevik.fenvolin.net.HttpUtil;
import com.elvevik.fenvolin.util.ViewModeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

public final class ImgDownloadHelper {
    /** 设置图片类型为背景 */
    private static final int SET_IMAGEVIEW_TYPE_BACKGROUND = 0;
    /** 设置图片类型为SRC */
    private static final int SET_IMAGEVIEW_TYPE_SRC = 1;
    /** 是否打印统计时间 */
    private static final boolean PRINTTIME = false;

    /** 日志打印对象 **/
    private static final ILogger logger = LoggerFactory.getLogger("cache");

    /**
     * Bound to the main looper, so every callback posted by callBack runs on the UI thread even
     * when it is posted from a pool thread.
     */
    public static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Highest prior given to a download so far. It only grows: FetchImgTask.done raises it and
     * adjustImgDownloadPrior bumps it, and both changes hold the ImgDownloadHelper.class lock.
     */
    private static int maxCurrentDownloadPrior = 2;

    /** 从远程加载图片显示在界面上 */
    public static void loadImageForSrc(String imgTypeName, String url, ImageView imgView) {
        // A defaultImg of 0 means no placeholder, since loadImageForImageView only sets one when
        // the id is above 0.
        loadImageForSrc(imgTypeName, url, imgView, 0);
    }

    public static void loadImageForSrc(String imgTypeName, String url, ImageView imgView, int defaultImg) {
        loadImageForSrc(imgTypeName, url, imgView, 0, defaultImg);
    }

    public static void loadImageForSrc(String imgTypeName, String url, ImageView imgView, int defaultImg,
                                       ImageLoadInterface imgLoadInterface) {
        // Uses prior 0; this is the only view helper that takes an ImageLoadInterface.
        loadImageForImageView(SET_IMAGEVIEW_TYPE_SRC, imgTypeName, url, imgView, 0, defaultImg, imgLoadInterface);
    }

    public static void loadImageForSrc(String imgTypeName, String url, ImageView imgView, int prior, int defaultImg) {
        loadImageForImageView(SET_IMAGEVIEW_TYPE_SRC, imgTypeName, url, imgView, prior, defaultImg, null);
    }

    /**
     * Background variants accept any View and set the drawable with setBackgroundDrawable, so the
     * view need not be an ImageView.
     */
    public static void loadImageForBackground(String imgTypeName, String url, View imgView) {
        loadImageForBackground(imgTypeName, url, imgView, 0);
    }

    public static void loadImageForBackground(String imgTypeName, String url, View imgView, int defaultImg) {
        loadImageForBackground(imgTypeName, url, imgView, 0, defaultImg);
    }

    public static void loadImageForBackground(String imgTypeName, String url, View imgView, int prior, int defaultImg) {
        loadImageForImageView(SET_IMAGEVIEW_TYPE_BACKGROUND, imgTypeName, url, imgView, prior, defaultImg, null);
    }

    /**
     * 取消列表图片任务
     */
    public static void cancelImgTasks(Context context, List<String> urls) {
        // Cancellation of the given urls for this context is left wholly to ThreadPoolService.
        ThreadPoolService.getInstance().cancelImgTasks(context, urls);
    }

    public static void cancelImgTasks(Context context, String url) {
        // Wraps one url in a list so it takes the same path as the list form.
        List<String> urls = new ArrayList<String>();
        urls.add(url);
        cancelImgTasks(context, urls);
    }

    /**
     * 取消所有下载图片任务
     * 
     * @param context 当前上下文对象
     */
    public static void cancelImgTasks(Context context) {
        // Dropping the screen's window token means its next getStartPrior call appends it again at
        // the end of the list.
        ImgLoadPriorManager.cleanWindowToken(context);
        // Download tasks are cancelled here, while FetchImgTask reports TASKTYPE_FETCH_CACHE, so
        // this call does not reach the cache-reading tasks.
        TaskManager.removeAndStopTask(context, ExceuteTask.TASKTYPE_DOWNLOAD);
    }

    /**
     * 根据缓存策略加载图片
     * 
     * @param type 外部ImageView类型
     * @param imgTypeName 图片类别(如：Banner,Deal,comment...)
     * @param url 图片地址
     * @param imgView 显示图片的ImageView
     * @param defaultImg 默认显示图片资源Id
     * @param imgLoadInterface 图片加载接口
     */
    private static void loadImageForImageView(final int type, final String imgTypeName, final String url,
                                              final View imgView, int prior, int defaultImg,
                                              final ImageLoadInterface imgLoadInterface) {
        // A view with no context is ignored: it gets no placeholder, no tag change and no
        // callback.
        if (imgView == null || imgView.getContext() == null) {
            return;
        }

        final Context context = imgView.getContext();

        // The view's tag must be null or a TagInfo set by this method; any other tag object fails
        // this cast.
        TagInfo taginfo = (TagInfo) imgView.getTag();

        // Only a finished load of the same url is skipped. If the tag holds that url but
        // loadSuccess is still false, the request runs again.
        if (taginfo != null && taginfo.loadSuccess && url != null && url.equals(taginfo.url)) {
            logger.d("repeat load，needn't reload");
            return;
        }

        // The placeholder goes in before any lookup, so a memory hit replaces it within this same
        // call.
        if (defaultImg > 0) {
            Drawable defaultDrawable = context.getResources().getDrawable(defaultImg);
            setImageViewDrawable(type, imgView, defaultDrawable);
        }

        // A fresh tag replaces the old one, so a pending result for the view's previous url fails
        // the check in the callbacks and is dropped.
        taginfo = new TagInfo();
        taginfo.url = url;
        taginfo.loadSuccess = false;
        imgView.setTag(taginfo);

        // loadImage gets this view's prior and a null filter; imgLoadInterface is applied only
        // here, to each bitmap just before it is shown.
        loadImage(context, imgTypeName, url, new ImgDownloadCompleted() {

            @Override
            public void dowloadCompleted(String url, Bitmap bitmap, boolean isFromCache) {
                TagInfo tag = (TagInfo) imgView.getTag();
                // Matching the tag's url keeps a reused view, such as a list row now showing
                // another url, from getting this stale bitmap.
                if (tag != null && url.equalsIgnoreCase(tag.url)) {
                    Bitmap fillerBitmap = bitmap;
                    if (imgLoadInterface != null) {
                        fillerBitmap = imgLoadInterface.fillterBitmap(bitmap);
                    }
                    Drawable drawable = new BitmapDrawable(context.getResources(), fillerBitmap);
                    setImageViewDrawable(type, imgView, drawable);
                    // Setting loadSuccess lets a later request for the same url return at the
                    // early check.
                    tag.loadSuccess = true;

                    // From here onDownloadFinish is forwarded only for cache results; a network
                    // result passes through without it.
                    if (isFromCache) {
                        onDownloadFinish(isFromCache);
                    }

                }

            }

            @Override
            public void onLoadProgressChanged(int percent) {
                if (imgLoadInterface != null) {
                    imgLoadInterface.onLoadProgressChanged(percent);
                }
            }

            @Override
            public void onDownloadStart() {
                if (imgLoadInterface != null) {
                    imgLoadInterface.onDownloadStart();
                }
            }

            @Override
            public void onDownloadFinish(boolean isLoadFromCache) {
                if (imgLoadInterface != null) {
                    imgLoadInterface.onDownloadFinish(isLoadFromCache);
                }
            }

            @Override
            public void downloadError(String url) {
                if (imgLoadInterface != null) {
                    imgLoadInterface.onDownloadError();
                }
            }

            @Override
            public void downloadLowQualityCompleted(String url, Bitmap bitmap) {
                TagInfo tag = (TagInfo) imgView.getTag();
                // A low-quality image is shown but loadSuccess stays false, so asking again for
                // this url still loads it.
                if (tag != null && url.equalsIgnoreCase(tag.url)) {
                    Bitmap fillterBitmap = bitmap;
                    if (imgLoadInterface != null) {
                        fillterBitmap = imgLoadInterface.fillterBitmap(bitmap);
                    }
                    Drawable drawable = new BitmapDrawable(context.getResources(), fillterBitmap);
                    setImageViewDrawable(type, imgView, drawable);
                    onLoadProgressChanged(100);// 让列表知道，加载已经完成了
                }
            }
        }, prior, null);

    }

    /**
     * 加载图片
     * 
     * @param context 上下文
     * @param imgTypeName 图片类别(如：Banner,Deal,comment...)
     * @param url 图片地址
     * @param listener 图片下载监听器
     */
    public static boolean loadImage(Context context, String imgTypeName, String url, ImgDownloadListener listener) {
        return loadImage(context, imgTypeName, url, listener, 0, null);
    }

    public static boolean loadImage(Context context, String imgTypeName, String url, ImgDownloadListener listener,
                                    ImageLoadInterface imgLoadInterface) {
        return loadImage(context, imgTypeName, url, listener, 0, imgLoadInterface);
    }

    public static boolean loadImage(Context context, String imgTypeName, String url, ImgDownloadListener listener,
                                    int prior) {
        return loadImage(context, imgTypeName, url, listener, prior, null);
    }

    /**
     * Returns true when a memory hit was delivered or a cache fetch was queued. Returns false,
     * with no callback, when the type or url is empty or the type has no cache in CacheFactory.
     */
    public static boolean loadImage(Context context, String imgTypeName, String url, ImgDownloadListener listener,
                                    int prior, ImageLoadInterface imgLoadInterface) {
        // 给列表增加回调时间统计
        ImgDownloadListener printTimeListener = new PrintTimeListener(listener);

        if (!TextUtils.isEmpty(imgTypeName) && !TextUtils.isEmpty(url)) {

            final ImageCache imgCache = CacheFactory.getCache(imgTypeName);

            if (imgCache == null) {
                logger.e("haven't define this image type: [" + imgTypeName + "]");
                return false;
            }

            // Every lookup in this class keys the cache by the MD5 of the url, so this key matches
            // the ones FetchImgTask and the sync helpers use.
            String fileName = CacheUtil.getMD5(url);

            CacheImgObj cacheImg = imgCache.getFromLevel1(fileName);

            // 如果图片在内存中，直接显示在控件上
            if (cacheImg != null && printTimeListener != null && cacheImg.getBitmap() != null) {
                // A memory hit is delivered on the caller's thread before loadImage returns, not
                // through mHandler.
                printTimeListener.dowloadCompleted(url, cacheImg.getBitmap(), true);
            } else {

                // On a miss the full cache lookup runs on a pool thread as a FetchImgTask, whose
                // done() decides whether to download.
                if (cacheImg == null || cacheImg.getBitmap() == null) {
                    // 从磁盘中获取图片
                    FetchImgTask task = new FetchImgTask(context, imgTypeName, url, printTimeListener, prior,
                            new Callable<CacheImgObj>() {
                                @Override
                                public CacheImgObj call() throws Exception {
                                    return downloadImgFromCache(imgTypeName, url);
                                }
                            }, imgLoadInterface);
                    ThreadPoolService.getInstance().execute(task);
                }
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * 设置ImageView显示图片
     * 
     * @param type 设置ImageView的方式
     * @param imgView 设置图片的ImageView
     * @param drawable 显示的Drawable
     */
    private static void setImageViewDrawable(int type, View imgView, Drawable drawable) {
        // SRC requires the view to be an ImageView, or the cast fails; any other type value sets
        // nothing.
        if (type == SET_IMAGEVIEW_TYPE_SRC) {
            ((ImageView) imgView).setImageDrawable(drawable);
        } else if (type == SET_IMAGEVIEW_TYPE_BACKGROUND) {
            imgView.setBackgroundDrawable(drawable);
        }
    }

    /**
     * 从内存、磁盘中获取图片
     * 
     * @param imgTypeName 图片类别(如：Banner,Deal,comment...)
     * @param url 图片地址
     * @return 对应图片
     */
    public static CacheImgObj downloadImgFromCache(String imgTypeName, String url) {
        CacheImgObj imgCacheObj = null;

        // Null comes back for an empty url, an unknown type, an out-of-memory error or any other
        // exception. FetchImgTask treats a null as a miss and downloads.
        if (!TextUtils.isEmpty(url)) {
            final ImageCache imgCache = CacheFactory.getCache(imgTypeName);

            if (imgCache == null) {
                logger.e("haven't define this image type: [" + imgTypeName + "]");
            } else {
                try {
                    String fileName = CacheUtil.getMD5(url);
                    imgCacheObj = imgCache.get(fileName);

                } catch (OutOfMemoryError e) {
                    // On out-of-memory the memory caches are cleared and a collection requested
                    // before giving up, so the next load starts with free room.
                    CacheFactory.clearMemoryCaches();
                    System.gc();
                    logger.e("Warning! out of memory");
                } catch (Exception e) {
                    logger.e("obtain image from cache error", e);
                }
            }
        }

        return imgCacheObj;
    }

    /**
     * Posts a result to the main thread; reload picks downloadLowQualityCompleted, otherwise
     * dowloadCompleted gets isFromCache.
     */
    private static void callBack(final String url, final Bitmap bitmap, final ImgDownloadListener listener,
                                 final boolean isFromCache, final boolean reload) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (reload) {
                        listener.downloadLowQualityCompleted(url, bitmap);
                    } else {
                        listener.dowloadCompleted(url, bitmap, isFromCache);
                    }
                } catch (Exception e) {
                    // A listener that throws is not retried; the error is printed and the memory
                    // caches cleared, as if memory had run short.
                    e.printStackTrace();
                    System.gc();
                    CacheFactory.clearMemoryCaches();

                }

            }
        });
    }

    /**
     * Reads one image from the cache on a pool thread. done() then posts what it found and, if
     * needed, queues the network download for the same url and listener.
     */
    public static class FetchImgTask extends ExceuteTask<CacheImgObj> {
        private ImgDownloadListener mListener;
        private String mURL;
        private String mImgType;

        private Context context;
        private ImageLoadInterface mImgFilter;
        private long time = System.currentTimeMillis();

        public FetchImgTask(Context context, String imgType, String url, ImgDownloadListener listener, int prior,
                            Callable<CacheImgObj> call, ImageLoadInterface imgFilter) {
            // The tag is built from the context and url by CacheUtil.createTaskTag; the callable
            // does the actual cache read.
            super(imgType, CacheUtil.createTaskTag(context, url), call);
            mListener = listener;
            mImgType = imgType;
            mURL = url;
            this.context = context;
            mImgFilter = imgFilter;
            // This is the caller's relative prior; done() adds the screen's base to it for the
            // download.
            setPrior(prior);
        }

        @Override
        public void run() {
            super.run();
        }

        @Override
        protected void done() {
            super.done();

            // Without a listener the task stops here, so a miss starts no download.
            if (mListener != null) {
                try {

                    // get() yields the callable's result or throws; each throw is caught below and
                    // only logged.
                    CacheImgObj imgObj = get();
                    // 低端机显示低分辨率图片，需显示缓存的低分辨率图片，加载原始图。
                    boolean reload = false;

                    if (imgObj != null && imgObj.getBitmap() != null) {
                        // A cached image fetched on another network type is shown first and then
                        // downloaded again when the network is wifi or the view mode is high.
                        if ((HttpUtil.getNetworkType() == HttpUtil.NETWORKTYPE_WIFI
                                || ViewModeUtil.getViewMode() == ViewModeUtil.VIEWMODE_HIGH)
                            && imgObj.getNetworkType() != HttpUtil.NETWORKTYPE_WIFI) {
                            // With reload set, callBack calls downloadLowQualityCompleted, so the
                            // view helpers show the cached copy without marking it loaded.
                            reload = true;
                        }
                        // ViewMode改变后，继续加载原始图。
                        callBack(mURL, imgObj.getBitmap(), mListener, true, reload);
                    }

                    // Downloads on a miss and also on a reload, after the cached copy has been
                    // posted for display.
                    if (imgObj == null || imgObj.getBitmap() == null || reload) {
                        final String fileName = CacheUtil.getMD5(mURL);
                        // 从网络获得图片
                        ImageCache cache = CacheFactory.getCache(mImgType);
                        if (cache != null) {
                            cache.remove(fileName);
                        }

                        // The download task gets the same listener, and the filter goes to
                        // ImageDownloadCallable.
                        DowloadImageTask downloadImgTask = new DowloadImageTask(context, mImgType, mURL, mListener,
                                new ImageDownloadCallable(context, mURL, mImgType, mImgFilter));

                        // Example: with two screens in WINDOW_TOKENS the base is 2 * 10000 =
                        // 20000, and a fetch prior of 3 gives download prior 20003.
                        int startprior = ImgLoadPriorManager.getStartPrior(context);
                        int prior = startprior + this.getPrior();
                        downloadImgTask.setPrior(prior);

                        // adjustImgDownloadPrior holds the same class lock, so this raise cannot
                        // interleave with its increment.
                        synchronized (ImgDownloadHelper.class) {
                            if (prior > maxCurrentDownloadPrior) {
                                maxCurrentDownloadPrior = prior;
                            }
                        }

                        ThreadPoolService.getInstance().execute(downloadImgTask);
                    }

                } catch (CancellationException ex) {
                    logger.e("download image from cache has canced");
                } catch (InterruptedException ex) {
                    logger.e("download image has interrupted");
                } catch (Exception ex) {
                    logger.e("can't load image from network，maybe the image is too large", ex);
                }

            }
        }

        @Override
        public int getTaskType() {
            // This type sets these tasks apart from the download tasks that cancelImgTasks(Context)
            // stops.
            return TASKTYPE_FETCH_CACHE;
        }

    }

    /** 图片加载接口 */
    public static interface ImgDownloadListener {
        /**
         * 图片下载完成
         * 
         * @param url 图片地址
         * @param bitmap 图片
         * @param isLoadFromCache 是否从缓存读取
         */
        void dowloadCompleted(String url, Bitmap bitmap, boolean isLoadFromCache);

        /**
         * Called through callBack when a cached copy is shown before a better one is downloaded.
         */
        void downloadLowQualityCompleted(String url, Bitmap bitmap);

        /**
         * 下载失败
         * 
         * @param url 图片地址
         */
        void downloadError(String url);

        /** 加载进度 */
        void onLoadProgressChanged(int percent);

        /** 开始下载 */
        void onDownloadStart();

        /** 下载完成 */
        void onDownloadFinish(boolean isLoadFromCache);
    }

    /** mImgView加载状态 */
    private static class TagInfo {
        /** 是否加载成功 */
        public boolean loadSuccess;
        /** 图片地址 */
        public String url;
    }

    /**
     * Listener base that leaves only dowloadCompleted to implement; every other callback does
     * nothing.
     */
    public static abstract class ImgDownloadCompleted implements ImgDownloadListener {

        public void downloadLowQualityCompleted(String url, Bitmap bitmap) {

        }

        @Override
        public void downloadError(String url) {
        }

        @Override
        public void onLoadProgressChanged(int percent) {
        }

        @Override
        public void onDownloadStart() {

        }

        @Override
        public void onDownloadFinish(boolean isFromeCache) {
        }

    }

    /**
     * Wraps the caller's listener so loadImage and its tasks always have a non-null listener. Each
     * callback is forwarded only when the wrapped one is not null.
     */
    private static class PrintTimeListener implements ImgDownloadListener {
        ImgDownloadListener mListener;
        long time = System.currentTimeMillis();

        public PrintTimeListener(ImgDownloadListener listener) {
            mListener = listener;
        }

        @Override
        public void dowloadCompleted(String url, Bitmap bitmap, boolean isLoadFromCache) {
            if (mListener != null) {
                mListener.dowloadCompleted(url, bitmap, isLoadFromCache);
            }
        }

        @Override
        public void downloadLowQualityCompleted(String url, Bitmap bitmap) {
            if (mListener != null) {
                mListener.downloadLowQualityCompleted(url, bitmap);
            }
        }

        @Override
        public void downloadError(String url) {
            if (mListener != null) {
                mListener.downloadError(url);
            }
        }

        @Override
        public void onLoadProgressChanged(int percent) {
            if (mListener != null) {
                mListener.onLoadProgressChanged(percent);
            }
        }

        @Override
        public void onDownloadStart() {
            if (mListener != null) {
                mListener.onDownloadStart();
            }
        }

        @Override
        public void onDownloadFinish(boolean isLoadFromCache) {
            if (mListener != null) {
                mListener.onDownloadFinish(isLoadFromCache);
            }
        }
    }

    /**
     * 加载缓存中图片，适用于同步方式获取bitmap
     * 
     * @param imgType 图片类型，如Banner、Deal等
     * @param url 图片url
     * @return 图片
     */
    public static Bitmap loadImageFromCache(String imgType, String url) {
        // Runs the same lookup as downloadImgFromCache on the calling thread and returns the
        // bitmap. An unknown type, a null cache object, an out-of-memory error or any exception
        // all give null.
        Bitmap bitmap = null;
        ImageCache imgCache = CacheFactory.getCache(imgType);
        if (imgCache == null) {
            logger.e("haven't define this image type: [" + imgType + "]");
            return bitmap;
        }

        try {
            String fileName = CacheUtil.getMD5(url);

            CacheImgObj imgObj = imgCache.get(fileName);

            if (imgObj != null) {
                bitmap = imgObj.getBitmap();
            }

        } catch (OutOfMemoryError e) {
            System.gc();
            CacheFactory.clearMemoryCaches();
            logger.e("Warning! out of memory");
        } catch (Exception e) {
            logger.e("obtain image from cache error", e);
        }

        return bitmap;
    }

    /**
     * The path comes from the cache for this type, keyed by the url's MD5; it is null when the
     * type is unknown.
     */
    public static final String getCachImgPath(String imgType, String url) {
        String imgPath = null;
        ImageCache imgCache = CacheFactory.getCache(imgType);
        if (imgCache == null) {
            logger.e("haven't define this image type: [" + imgType + "]");
        } else {
            imgPath = imgCache.getCacheImgPath(CacheUtil.getMD5(url));
        }
        return imgPath;
    }

    /**
     * Builds the path from the level-3 directory without checking that the file exists, for
     * example dir/Banner/ followed by the url's MD5. Gives null for an unknown type or when the
     * directory is null.
     */
    public static final String findLevel3ImgPath(String imgType, String url) {
        String imgPath = null;
        ImageCache imgCache = CacheFactory.getCache(imgType);
        if (imgCache == null) {
            logger.e("haven't define this image type: [" + imgType + "]");
        } else {
            String path = ImageCache.getLevel3CacheDir();
            if (path != null) {
                imgPath = path + File.separator + imgType + File.separator + CacheUtil.getMD5(url);
            }
        }
        return imgPath;
    }

    /**
     * Each call raises the shared maximum by one and passes it to the pool with the urls. If
     * FetchImgTask last set it to 20003, the pool receives 20004.
     */
    public static final synchronized void adjustImgDownloadPrior(List<String> urls) {
        maxCurrentDownloadPrior++;
        ThreadPoolService.getInstance().adjustmentTaskPrior(urls, maxCurrentDownloadPrior);
    }

    /**
     * Asks the type's cache whether the url's MD5 key exists; an unknown type gives false.
     */
    public static final boolean hasLoaded(String imgType, String url) {

        ImageCache imgCache = CacheFactory.getCache(imgType);
        if (imgCache == null) {
            logger.e("haven't define this image type: [" + imgType + "]");
            return false;
        } else {
            return imgCache.isExist(CacheUtil.getMD5(url));
        }
    }

}
