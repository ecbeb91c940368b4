/*
 * A serializable cached object that reports its own size in bytes.
 */
package com.elvevik.fenvolin.cache;

import java.io.Serializable;

public interface ICacheable extends Serializable{

    /**
     * 获取缓存大小，以byte为单位
     */
    public int getCachedSize();
}
