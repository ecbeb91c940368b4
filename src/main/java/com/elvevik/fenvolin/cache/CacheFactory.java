package com.elvevik.fenvolin.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * 各类图片的缓存，每种类型一个ImageCache
 */
public final class CacheFactory {
    private static final String[] TYPES = {"picwall", "babysnap", "babydetail", "constants", "advertise"};
    private static Map<String, ImageCache> sCaches;

    private CacheFactory() {
    }

    private static synchronized Map<String, ImageCache> getCaches() {
        if (sCaches == null) {
            sCaches = new HashMap<String, ImageCache>();
            for (String type : TYPES) {
                sCaches.put(type, new ImageCache(type));
            }
        }
        return sCaches;
    }

    public static ImageCache getCache(String type) {
        return getCaches().get(type);
    }

    public static void clearMemoryCaches() {
        for (ImageCache cache : getCaches().values()) {
            cache.clearMemoryCache();
        }
    }

    public static void flushCache() {
        for (ImageCache cache : getCaches().values()) {
            cache.flushDiskCache();
        }
    }
}
