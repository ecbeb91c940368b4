/*
 * Stores bitmaps on disk through an LruDiskCache, one entry per string key. Each entry is a 4-byte
 * network-type header followed by the image, compressed as PNG when it has alpha and as JPEG at
 * quality 70 otherwise. The disk cache is opened lazily by checkAndInit, either on the calling
 * thread or on a new thread. Each operation copies the shared mDiskLruCache reference under
 * mCacheLock and does its I/O outside the lock. Once closed, the instance never reopens, and I/O
 * errors in put, get, flush, remove and close are logged rather than thrown.
 */
package com.elvevik.fenvolin.cache;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.elvevik.fenvolin.util.AppUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * <p>
 * 基于LRUDiskCache的图片缓存
 * </p>
 */

public class ImageLRUDiskCache extends AbstractCache<String, CacheImgObj> {
    protected static final ILogger logger = LoggerFactory.getLogger("cache");
    /**
     * 2 * 1024 * 1024 = 2,097,152, the limit used by the path-and-name constructor.
     */
    public static final long DEFAULT_MAX_SIZE = 1024 * 1024 * 2;
    private LruDiskCache mDiskLruCache;
    private static final int DISK_CACHE_INDEX = 0;
    /**
     * mInited and mIniting change only while mCacheLock is held; mIniting stops a second open from
     * starting while one runs.
     */
    private boolean mInited = false;
    private boolean mIniting = false;
    /**
     * Set by doClose and never cleared, so checkAndInit returns false from then on.
     */
    private boolean mClosed = false;
    private final Object mCacheLock = new Object();
    /**
     * Passed by put, get and isExist so they block until the cache is open; flush, remove and
     * asyncInitCache pass false instead.
     */
    private static final boolean WAIT_IF_INITING = true;
    private static final int DEFAULT_COMPRESS_QUALITY = 70;
    protected String mCachePath;

    /**
     * The cache directory becomes cachePath plus name; see createCachePath.
     */
    public ImageLRUDiskCache(String cachePath, String name) {
        super(name, DEFAULT_MAX_SIZE);
        mCachePath = cachePath;
    }

    /**
     * Leaves mCachePath unset, so createCachePath falls back to getCachePath(), which subclasses
     * can override.
     */
    public ImageLRUDiskCache(String name, long maxsize) {
        super(name, maxsize);
    }

    /**
     * Writes an entry only when k is not yet on disk and returns v. It returns null when not
     * ready, when the bitmap or key is empty, when opening fails, when the key already exists or
     * when writing throws.
     */
    @Override
    public CacheImgObj put(String k, CacheImgObj v) {
        if (!isReady()) return null;
        final Bitmap bitmap = v.getBitmap();
        if (bitmap == null || TextUtils.isEmpty(k)) return null;

        final LruDiskCache diskLruCache;
        synchronized (mCacheLock) {
            if (!checkAndInit(WAIT_IF_INITING)) return null;
            diskLruCache = mDiskLruCache;
        }
        if (diskLruCache == null) return null;

        OutputStream out = null;
        try {
            LruDiskCache.Snapshot snapshot = diskLruCache.get(k);
            if (snapshot == null) {
                final LruDiskCache.Editor editor = diskLruCache.edit(k);

                if (bitmap != null && editor != null) {
                    out = editor.newOutputStream(DISK_CACHE_INDEX);

                    // write network type only once ,cost 4-byte
                    out.write(CacheUtil.int2byte(v.getNetworkType()));

                    // PNG is lossless and ignores the quality value, so 70 only affects JPEG
                    // output.
                    bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, DEFAULT_COMPRESS_QUALITY, out);
                    editor.commit();
                    out.close();

                    diskLruCache.get(k);
                }
                logger.d("has put the image to level2");
                return v;
            } else {
                // An existing entry is left untouched; its stream is closed and the method falls
                // through to return null.
                snapshot.getInputStream(DISK_CACHE_INDEX).close();
            }
        } catch (final IOException e) {
            logger.e("addBitmapToCache error", e);
        } catch (Exception e) {
            logger.e("addBitmapToCache error", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Returns null on a miss, when not ready, when opening fails or on an IOException.
     */
    @Override
    public CacheImgObj get(String k) {
        if (!isReady()) return null;

        final LruDiskCache diskLruCache;
        synchronized (mCacheLock) {
            if (!checkAndInit(WAIT_IF_INITING)) return null;
            diskLruCache = mDiskLruCache;
        }
        if (diskLruCache == null) return null;

        InputStream inputStream = null;
        try {
            final LruDiskCache.Snapshot snapshot = diskLruCache.get(k);
            if (snapshot != null) {
                inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                if (inputStream != null) {
                    CacheImgObj cacheImgObj = new CacheImgObj();

                    // The 4-byte header must be consumed before decoding so the stream sits at the
                    // image data, matching the order put writes.
                    byte[] typeBytes = new byte[4];
                    inputStream.read(typeBytes, 0, typeBytes.length);
                    cacheImgObj.setNetworkType(CacheUtil.byte2int(typeBytes));

                    final Bitmap bitmap = CacheUtil.decodeSampledBitmapFromStream(inputStream);
                    cacheImgObj.setBitmap(bitmap);
                    return cacheImgObj;
                }
            }
        } catch (final IOException e) {
            logger.e("getBitmapFromDiskCache error", e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Deletes the files under createCachePath(), keeping files named journal. Nothing happens if
     * no path can be built.
     */
    @Override
    public void clear() {
        if (!isReady()) return;
        try {
            String cachePath = createCachePath();
            if (!TextUtils.isEmpty(cachePath)) {
                deleteAllFiles(cachePath);
            }
        } catch (Exception e) {
            logger.e("clear diskcache error", e);
        }
    }

    /**
     * The AsyncTask is created and executed on the UI thread through AppUtil.runInUIThread, and
     * doClose runs on the task's background thread.
     */
    public void close() {
        AppUtil.runInUIThread(new Runnable() {
            @Override
            public void run() {
                new CloseTask().execute();
            }
        });
    }

    /**
     * The cache is detached and the instance marked closed under the lock, then the detached cache
     * is closed outside it. If it was never opened, nothing changes and mClosed stays false.
     */
    private void doClose() {
        final LruDiskCache diskLruCache;
        synchronized (mCacheLock) {
            if (!mInited) return;
            diskLruCache = mDiskLruCache;
            mDiskLruCache = null;
            mInited = false;
            mClosed = true;
        }

        if (diskLruCache != null) {
            if (!diskLruCache.isClosed()) {
                try {
                    diskLruCache.close();
                } catch (IOException e) {
                    logger.e("closeCache error", e);
                }
            }
        }
    }

    /**
     * Executes from the calling thread; doFlush runs on the task's background thread.
     */
    public void flush() {
        new FlushTask().execute();
    }

    /**
     * Passes false, so a flush never waits. If the cache is not open yet, it starts a background
     * open and returns without flushing.
     */
    private void doFlush() {
        if (!isReady()) return;

        final LruDiskCache diskLruCache;
        synchronized (mCacheLock) {
            if (!checkAndInit(false)) return;
            diskLruCache = mDiskLruCache;
        }
        if (diskLruCache != null) {
            try {
                diskLruCache.flush();
            } catch (IOException e) {
                logger.e("flush error", e);
            }
        }
    }

    /**
     * True only when the disk cache yields a snapshot for k; any exception is logged and reported
     * as false.
     */
    @Override
    public boolean isExist(String k) {
        boolean has = false;
        if (!isReady()) return has;

        final LruDiskCache diskLruCache;
        synchronized (mCacheLock) {
            if (!checkAndInit(WAIT_IF_INITING)) return has;
            diskLruCache = mDiskLruCache;
        }
        if (diskLruCache != null) {
            try {
                has = diskLruCache.get(k) != null;
            } catch (Exception e) {
                logger.e("image lrudiskcache error", e);
            }
        }
        return has;
    }

    /**
     * For example, mCachePath /sdcard/app and name img give /sdcard/app/img, since File.separator
     * is / on Android. The fallback from getCachePath() is stored in mCachePath, and null is
     * returned when neither supplies a path.
     */
    public String createCachePath() {
        if (TextUtils.isEmpty(mCachePath)) {
            mCachePath = getCachePath();
        }
        if (TextUtils.isEmpty(mCachePath)) {
            return null;
        }
        return mCachePath + File.separator + getName();
    }

    protected String getCachePath() {
        return mCachePath;
    }

    /**
     * Always true here; put, get, clear, doFlush, isExist and checkAndInit skip their work when an
     * override returns false.
     */
    protected boolean isReady() {
        return true;
    }

    /**
     * Starts an open on a new thread without waiting. It has no effect once the cache is open,
     * while an open runs, after close, or without a path.
     */
    public void asyncInitCache() {
        checkAndInit(false);
    }

    /**
     * Most callers already hold mCacheLock, which is reentrant. With waitIfIniting true, the first
     * caller opens the cache on its own thread while holding the lock. A later caller that finds
     * mIniting set waits until doInitTask calls notifyAll; wait releases the lock meanwhile. With
     * false, the open runs on a new thread, and this call returns false because that thread cannot
     * set mInited until the lock is released. An empty path returns false without trying, and an
     * interrupt ends the wait early.
     */
    private boolean checkAndInit(boolean waitIfIniting) {
        synchronized (mCacheLock) {
            if (mClosed) return false;
            if (!mInited && isReady()) {
                if (!mIniting) {
                    final String path = createCachePath();
                    if (!TextUtils.isEmpty(path)) {
                        mIniting = true;
                        if (waitIfIniting) {
                            doInitTask(path);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    doInitTask(path);
                                }
                            }).start();
                        }
                    }
                } else if (waitIfIniting) {
                    try {
                        mCacheLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return mInited;
        }
    }

    /**
     * Blocks until the cache is open, then passes ratio to the disk cache and returns its result.
     * Returns null when closed or not opened.
     */
    public List<String> trimToSize(float ratio) {
        final LruDiskCache diskLruCache;
        synchronized (mCacheLock) {
            if (!checkAndInit(true)) return null;
            diskLruCache = mDiskLruCache;
        }
        if (diskLruCache == null) return null;
        return diskLruCache.trimToSize(ratio);
    }

    /**
     * Uses the non-waiting init, so a remove before the cache opens only starts an open and
     * removes nothing.
     */
    @Override
    public void remove(String k) {
        final LruDiskCache diskLruCache;
        synchronized (mCacheLock) {
            if (!checkAndInit(false)) return;
            diskLruCache = mDiskLruCache;
        }
        if (diskLruCache == null) return;
        try {
            diskLruCache.remove(k);
        } catch (Exception e) {
            logger.e("remove item error", e);
        }
    }

    /**
     * Works depth-first: a subdirectory's contents go before the subdirectory itself is attempted.
     * The root directory stays, files named journal are kept at every level, and a missing or
     * unlistable directory is skipped.
     */
    private void deleteAllFiles(String root) throws IOException {
        File fileDir = new File(root);
        if (fileDir.exists()) {
            File fileArr[] = fileDir.listFiles();
            if (fileArr == null) {
                return;
            }
            for (File file : fileArr) {
                if (file.isDirectory()) {
                    deleteAllFiles(file.getAbsolutePath());
                }
                if (!file.getName().equals("journal")) { // not delete journal
                    file.delete();
                }
            }
        }
    }

    /**
     * Creates the directory if needed and opens the disk cache with getMaxSize() as its limit; any
     * exception leaves diskLruCache null. The result is recorded under the lock and mIniting is
     * cleared either way, so a failed open lets a later call retry. notifyAll wakes callers
     * waiting in checkAndInit.
     */
    private void doInitTask(String path) {
        LruDiskCache diskLruCache = null;
        long time = System.currentTimeMillis();
        try {
            File cacheDir = new File(path);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            diskLruCache = LruDiskCache.open(cacheDir, 1, 1, getMaxSize());
            logger.d("image cache init，cache name：" + getName() + " " + cacheDir.getParent() + " time: " + (System.currentTimeMillis() - time));
        } catch (Exception e) {
            logger.e("init disk cache error", e);
        }

        synchronized (mCacheLock) {
            if (diskLruCache != null) {
                mInited = true;
                mDiskLruCache = diskLruCache;
            } else {
                mInited = false;
            }
            mIniting = false;
            mCacheLock.notifyAll();
        }
    }

    private class FlushTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            doFlush();
            return null;
        }
    }

    private class CloseTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            doClose();
            return null;
        }
    }

}
