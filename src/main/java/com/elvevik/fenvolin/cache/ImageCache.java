/*
 * Three-level image cache: a memory LRU, a disk LRU in the app cache directory, and a file cache
 * under the sdcard root. Writes go to levels one and two. Reads try levels one, two and three in
 * turn and copy hits up to the faster levels. A level counts as enabled only while its maximum
 * size exceeds 100000, and reads, writes and disk operations check this first. trimToSize shrinks
 * level two and moves the keys it evicts down to level three.
 */
package com.elvevik.fenvolin.cache;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.elvevik.fenvolin.util.AppUtil;

import java.io.File;
import java.util.List;

/**
 * 带文件缓存功能图片缓存 
 * 缓存分3级，1：内存缓存,2：本地存储缓存，3：Sdcard缓存 <p>
 *
 */
public class ImageCache extends AbstractCache<String, CacheImgObj>{

	private static final String TAG = "cache";
	private static final ILogger logger = LoggerFactory.getLogger(TAG);
	
	public static final String LEVEL3_PATH = "meiligou"+File.separator+"cache";

	public static final int CACHE_LEVEL1 = 0; //内存缓存
	public static final int CACHE_LEVEL2 = 1; //本地文件缓存
	public static final int CACHE_LEVEL3 = 2; //Sdcard文件缓存
	
	/**
	 * Static, so every instance shares the first memory cache created, and that cache keeps the
	 * first instance's name.
	 */
	private static ICache<String, CacheImgObj> mCacheLevel1;
	private ICache<String, CacheImgObj> mCacheLevel2;
	private ICache<String, CacheImgObj> mCacheLevel3;
	
	public ImageCache(final String name){
		super(name, ICache.DEFAULT_MAX_SIZE);
		mCacheLevel1 = createCacheLevel1();
		mCacheLevel2 = new ImageLRUDiskCache(getLevel2CacheDir(), name);
		mCacheLevel3 = new SdcardImgFileCache(getLevel3CacheDir(),name);
	}
	
	public ICache<String, CacheImgObj> createCacheLevel1(){
		if (mCacheLevel1 == null){
			// One eighth of the heap limit, e.g. a 64 MB heap gives 8 MB.
			long cacheSize = Runtime.getRuntime().maxMemory() / 8;
			mCacheLevel1 = new ImageMemoryLRUCache(name, cacheSize);
			logger.d("memory cache size："+cacheSize);
		}
		return mCacheLevel1;
	}
	
	@Override
	public synchronized CacheImgObj put(String key, CacheImgObj value) {

		// Nothing is written only when both key and value are null; level three is never written
		// here.
		if (key == null && value == null) {
			return null;
		}

		if (isCacheEnable(CACHE_LEVEL1)){
			mCacheLevel1.put(key, value);
		}
		if (isCacheEnable(CACHE_LEVEL2)){
			mCacheLevel2.put(key, value);
		}
		return value;
	}
	
	/**
	 * 从一级缓存去获取
	 * @param key
	 * @return
	 */
	public CacheImgObj getFromLevel1(String key){
		CacheImgObj cacheImage = null;
        if (key == null) {
            return cacheImage;
        }
        if (isCacheEnable(CACHE_LEVEL1)){
	        long time = System.currentTimeMillis();
	        cacheImage = mCacheLevel1.get(key);
	        if (cacheImage != null) {
	        	logger.v("obtain object from cache1, time:"+(System.currentTimeMillis() - time));
	        }
        }
        // A bitmap recycled elsewhere can't be drawn, so the entry is dropped from level one and
        // treated as a miss.
        if (cacheImage != null && (cacheImage.getBitmap() != null)
                && (cacheImage.getBitmap().isRecycled())) {
            logger.e("obtain object from cache1, but bitmap has recycled");
            mCacheLevel1.remove(key);
            cacheImage = null;
        } 
        
        return cacheImage;
	}
	
	/**
	 * 从二级缓存取
	 * @param key
	 * @return
	 */
	public CacheImgObj getFromLevel2(String key){
		CacheImgObj cacheImage = null;
		if (key != null && isCacheEnable(CACHE_LEVEL2)){
	        long time = System.currentTimeMillis();
	        cacheImage = mCacheLevel2.get(key);
	        if (cacheImage != null) {
	        	logger.v("obtain object from cache2，time:"+(System.currentTimeMillis() - time));
	        }
		}
        return cacheImage;
	}
	
	/**
	 * 从三级缓存取
	 * @param key
	 * @return
	 */
	public CacheImgObj getFromLevel3(String key){
		CacheImgObj cacheImage = null;
		if (key != null && isCacheEnable(CACHE_LEVEL3)){
	        long time = System.currentTimeMillis();
	        cacheImage = mCacheLevel3.get(key);
	        if (cacheImage != null) {
	        	logger.v("obtain object from cache3，time:"+(System.currentTimeMillis() - time));
	        }
		}
        return cacheImage;
	}
	
	@Override
	public CacheImgObj get(String key) {
		
        CacheImgObj cacheImg = getFromLevel1(key);
        if (cacheImg == null){
            cacheImg = getFromLevel2(key);
            // A level-two hit is copied into level one so the next lookup is served from memory.
            if (cacheImg != null && shouldTranslate() && isCacheEnable(CACHE_LEVEL1)){
            	mCacheLevel1.put(key, cacheImg);
            }
            if (cacheImg == null){
                cacheImg = getFromLevel3(key);
                // A level-three hit with a bitmap is copied into levels one and two; a hit without
                // a bitmap is returned but not copied.
                if (cacheImg != null && shouldTranslate() 
                		&& cacheImg.getBitmap() != null 
                		&& isCacheEnable(CACHE_LEVEL1)){
                    mCacheLevel1.put(key, cacheImg);
                }
                if(cacheImg != null && shouldTranslate() 
                        && isCacheEnable(CACHE_LEVEL2) 
                        && cacheImg.getBitmap() != null){
                    mCacheLevel2.put(key, cacheImg);
                }
            }
        }
		return cacheImg;
	}
	
	public String getCacheImgPath(String key){
		String path = null;
		if (isCacheEnable(CACHE_LEVEL2)){
			CacheImgObj cacheImg = mCacheLevel2.get(key);
			if (cacheImg != null){
				// A level-two hit returns at once. Level three is consulted only when level two is
				// disabled or misses, and null means neither holds the key.
				return ((ImageLRUDiskCache)mCacheLevel2).createCachePath()+File.separator+key+".0";
			}
		}
		if (isCacheEnable(CACHE_LEVEL3)){
			CacheImgObj cacheImg = mCacheLevel3.get(key);
			if (cacheImg != null){
				path =  ((ImageLRUDiskCache)mCacheLevel3).createCachePath()+File.separator+key+".0";
			}
		}
		return path;
	}
	
	/**
	 * 清空内存缓存
	 */
	public void clearMemoryCache(){
		// Clears level one without checking whether it is enabled.
		mCacheLevel1.clear();
	}
	
	/**
	 * 清空磁盘缓存
	 */
	public void clearDiskCache(){
        if (isCacheEnable(CACHE_LEVEL2)) {
			mCacheLevel2.clear();
		}
	}
	
	public void flushDiskCache(){
		if (isCacheEnable(CACHE_LEVEL2)){
			((ImageLRUDiskCache)mCacheLevel2).flush();
		}
		if (isCacheEnable(CACHE_LEVEL3)){
			((ImageLRUDiskCache)mCacheLevel3).flush();
		}
	}
	
	public boolean isCacheEnable(int layer){
		// An unknown layer has size 0 and is disabled; a 2 MB limit (2097152) is enabled.
		return getMaxSize(layer) > 100000;
	}
	/**
	 * 设置指定层次的缓存大小
	 * @param maxSize
	 * @param layer
	 */
	public void setMaxSize(long maxSize, int layer){
		ICache<String, CacheImgObj> cache = getCache(layer);
		if (cache != null){
			cache.setMaxSize(maxSize);
		}
	}
	/**
	 * 获取指定缓存层次的大小
	 * @param layer
	 * @return
	 */
	public long getMaxSize(int layer){
		long maxSize = 0;
		ICache<String, CacheImgObj> cache = getCache(layer);
		if (cache != null) {
			maxSize = cache.getMaxSize();
		}
		return maxSize;
	}
	
	/**
	 * 是否向一级缓存传递
	 * @return
	 */
	private boolean shouldTranslate(){
		return true;
	}
	
	/**
	 * 删除一二级缓存中指定的key内容
	 * @param key
	 */
	@Override
	public void remove(String key){
		// The key leaves level one even if that level is disabled; level three keeps its copy.
		mCacheLevel1.remove(key);
		if (isCacheEnable(CACHE_LEVEL2)) {
			mCacheLevel2.remove(key);
		}
	}
	
	/**
	 * 释放缓存
	 */
	public void destroyCache(){
		mCacheLevel1.clear();
		if (isCacheEnable(CACHE_LEVEL2)) {
			((ImageLRUDiskCache)mCacheLevel2).close();
		}
		if (isCacheEnable(CACHE_LEVEL3)) {
			((ImageLRUDiskCache)mCacheLevel3).close();
		}
	}
	
	public void initCache(){
		if (isCacheEnable(CACHE_LEVEL2)) {
			((ImageLRUDiskCache)mCacheLevel2).asyncInitCache();
		}
		if (isCacheEnable(CACHE_LEVEL3)) {
			((ImageLRUDiskCache)mCacheLevel3).asyncInitCache();
		}
	}
	
	private ICache<String, CacheImgObj> getCache(int layer){
		ICache<String, CacheImgObj> cache = null;
		// An unknown layer yields null, which setMaxSize ignores and getMaxSize reports as 0.
		switch (layer) {
		case CACHE_LEVEL1:
			cache = mCacheLevel1;
			break;
		case CACHE_LEVEL2:
			cache = mCacheLevel2;
			break;
		case CACHE_LEVEL3:
			cache = mCacheLevel3;
			break;
		}
		return cache;
	}

	/**
	 * 本地缓存路径
	 * 
	 * @return
	 */
	public static String getLevel2CacheDir(){
		return AppUtil.getAppContext().getCacheDir().getAbsolutePath();
	}
	
	/**
	 * sdcard缓存路径
	 * 
	 * @return
	 */
	public static String getLevel3CacheDir(){
		String path = CacheUtil.getSdcardRoot();
		// Null when no sdcard root is available.
		if (path != null) {
			path = path+File.separator+LEVEL3_PATH;
		}
		return path;
	}

	@Override
	public boolean isExist(String key) {
		// Level one is checked without the enable test; the disk levels are checked only when
		// enabled.
		return mCacheLevel1.isExist(key) 
				||(isCacheEnable(CACHE_LEVEL2) && mCacheLevel2.isExist(key))
				||(isCacheEnable(CACHE_LEVEL3) && mCacheLevel3.isExist(key));
	}

	@Override
	public void clear() {
		// Only level two is emptied; the memory and sdcard levels keep their entries.
		if (isCacheEnable(CACHE_LEVEL2)){
			mCacheLevel2.clear();
		}
	}
		
	/**
	 * 缩小cache到指定大小
	 */
	public void trimToSize(){
		// Runs only when both disk levels are enabled, because the keys trimmed from level two are
		// moved to level three.
		if (isCacheEnable(CACHE_LEVEL2) && isCacheEnable(CACHE_LEVEL3)) {
			try{
				// Level two returns a list of keys for a trim at factor 0.5. Each key is copied to
				// level three when that level is ready and lacks it, then removed from level two.
				List<String> deleteItemList =  ((ImageLRUDiskCache)mCacheLevel2).trimToSize(0.5f);
				if (deleteItemList != null) {
					for(int i=0;i<deleteItemList.size();i++){
						// Checked before each key: once the app is in the foreground the transfer
						// stops, and the remaining keys stay in level two.
						if (AppUtil.isAppOnForeground(AppUtil.getAppContext())) {
							logger.e("stop the transfer because app switch to foreground");
		                    return;
		                }
						String key = deleteItemList.get(i);
						if (isCacheEnable(CACHE_LEVEL3) 
								&& ((ImageLRUDiskCache)mCacheLevel3).isReady() 
								&& !mCacheLevel3.isExist(key)){
							// 转移到三级缓存
							CacheImgObj cacheImgObj = mCacheLevel2.get(key);
							if (cacheImgObj != null) {
								mCacheLevel3.put(key, cacheImgObj);
							}
						}
						mCacheLevel2.remove(key);
					}
				}
			}catch(Exception e){
				// A failure during the transfer is logged and swallowed, and the keys not yet
				// handled stay in level two.
				logger.e("trim to size error",e);
			}
		}
		
	}
	
}
