/*
 * Keeps images in an in-memory LruCache whose entries are weighed by CacheImgObj.getCachedSize().
 * The least recently used entries are evicted once the total exceeds maxsize.
 */
package com.elvevik.fenvolin.cache;

public class ImageMemoryLRUCache extends AbstractCache<String, CacheImgObj> {

    private LruCache<String, CacheImgObj> mCache;

    public ImageMemoryLRUCache(String name, long maxsize) {
        super(name, maxsize);
        // maxsize is cast to int, so values above Integer.MAX_VALUE lose their magnitude.
        mCache = new LruCache<String, CacheImgObj>((int) maxsize) {
            @Override
            protected int sizeOf(String key, CacheImgObj value) {
                return value.getCachedSize();
            }
        };
    }

    /**
     * Never replaces an entry: returns null when k exists, otherwise stores v and returns the
     * previous value, which is null.
     */
    @Override
    public CacheImgObj put(String k, CacheImgObj v) {
        return isExist(k) ? null : mCache.put(k, v);
    }

    @Override
    public CacheImgObj get(String k) {
        return mCache.get(k);
    }

    @Override
    public void remove(String k) {
        mCache.remove(k);
    }

    @Override
    public void clear() {
        mCache.evictAll();
    }

    /**
     * Goes through get, so a check also marks k as most recently used.
     */
    @Override
    public boolean isExist(String k) {
        return get(k) != null;
    }

    @Override
    public void setMaxSize(long maxsize) {
        mCache.setMaxSize((int) maxsize);
    }

}
