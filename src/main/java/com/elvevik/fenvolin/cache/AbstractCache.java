package com.elvevik.fenvolin.cache;

/**
 * 缓存基类：名字与最大容量
 */
public abstract class AbstractCache<K, V> implements ICache<K, V> {
    protected String name;
    private long maxSize;

    public AbstractCache(String name, long maxSize) {
        this.name = name;
        this.maxSize = maxSize;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public long getMaxSize() {
        return maxSize;
    }
}
