package com.elvevik.fenvolin.cache;

public interface ICache<K, V>{

	/**
	 * 2*1024*1024 = 2097152 bytes.
	 */
	public static final long DEFAULT_MAX_SIZE = 2*1024*1024; //默认2M
	/**
	 * -1 means the number of entries is unlimited.
	 */
	public static final long DEFAULT_MAX_NUM = -1;//默认条目数无穷大
	/**
	 * -1 means entries never expire.
	 */
	public static final long DEFAULT_MAX_LIFETIME = -1;//默认缓存无法周期大

	
	/**
	 * 设置缓存name
	 * @param name
	 */
	public void setName(String name);
	
	public String getName();
	/**
	 * 设置缓存大小
	 * @param maxSize
	 */
	public void setMaxSize(long maxSize);
	
	/**
	 * 获取设置的总缓存大小
	 * @return
	 */
	public long getMaxSize();
	
	/**
	 * 读取缓存
	 * @param key
	 * @return
	 */
	public V get(K key);
	/**
	 * 添加缓存
	 * @param key
	 * @param value
	 * @return value
	 */
	public V put(K key, V value);
	/**
	 * 是否已存在key
	 * @param key
	 * @return
	 */
	public boolean isExist(K key);
	/**
	 * 删除缓存
	 */
	public void remove(String key);
	
	/**
	 * 清空cache
	 */
	public void clear();
	
}
