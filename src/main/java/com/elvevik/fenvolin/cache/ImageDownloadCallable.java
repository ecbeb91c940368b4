/*
 * Downloads one image URL over HTTP, decodes it into a CacheImgObj and reports start, progress and
 * finish to an optional listener; doAction is the entry point. A static set allows one download
 * per URL at a time, and a duplicate request is rescheduled as a task calling
 * ImgDownloadHelper.downloadImgFromCache. Bodies larger than screen width times height times four
 * bytes are spooled to a temporary file and decoded with sampling; smaller ones are decoded from
 * memory. Reading checks the isInterrupt flag after each chunk.
 */
package com.elvevik.fenvolin.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.elvevik.fenvolin.net.HttpExecutor;
import com.elvevik.fenvolin.net.IRequesterExecutor;
import com.elvevik.fenvolin.net.Request;
import com.elvevik.fenvolin.net.Response;
import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.fenvolin.util.ViewModeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 通过下载获取图片
 */
public class ImageDownloadCallable extends InterruptCallable<CacheImgObj> {

	private static final ILogger logger = LoggerFactory.getLogger("cache");
	
	public static final long MAX_IMGSIZE = 2 * 1024 * 1024; // 2M

    /**
     * Shared by every instance and wrapped as synchronized, so threads can add and remove URLs
     * concurrently.
     */
    private static Set<String> mCurrentDownloads = Collections.synchronizedSet(new HashSet<String>());
    
    private Context mContext;
    private String mUrl = null;
    private ImgDownloadHelper.ImgDownloadListener mListener;
    /**
     * Optional; when set, it transforms each downloaded bitmap before it is wrapped.
     */
    private ImageLoadInterface mImgFilter;
    /**
     * Passed to ViewModeUtil to adjust the request URL, and to the fetch task that replaces a
     * duplicate download.
     */
    private String mImgType; // 图片类型

    public ImageDownloadCallable(Context context, String url) {
        this.mContext = context;
        this.mUrl = url;
    }

    public ImageDownloadCallable(Context context, String url, String imgType, ImageLoadInterface filter) {
        this.mContext = context;
        this.mUrl = url;
        this.mImgType = imgType;
        this.mImgFilter = filter;
    }
    
    public void setImgDownloadListener(ImgDownloadHelper.ImgDownloadListener listener){
        this.mListener = listener;
    }
    
    /**
     * Runs the download for the URL given at construction.
     */
    @Override
    protected CacheImgObj doAction() {
        return downloadImgFromNetwork(mUrl);
    }
    
    /**
     * 通过网络下载图片
     */
    public CacheImgObj downloadImgFromNetwork(final String url){
    	// Start time for the slow-download log, which is written when a download takes over a
    	// second.
    	long time = System.currentTimeMillis();
    	boolean downloading = false;
    	try{
            // A second request for a URL already downloading is not run now; a fetch task that
            // reads from the cache is queued after 100 ms, and this call returns null. Checking
            // and marking the URL is one step, so two threads can't both start it.
            if (!mCurrentDownloads.add(url)) {
            	//正在执行相同任务，丢到任务队列中
            	final ImgDownloadHelper.FetchImgTask task = new ImgDownloadHelper.FetchImgTask(mContext, 
            			mImgType, 
            			url, 
            			mListener, 
            			ImgLoadPriorManager.getStartPrior(mContext), 
            			new Callable<CacheImgObj>(){
							@Override
							public CacheImgObj call() throws Exception {
								return ImgDownloadHelper.downloadImgFromCache(mImgType, url);
							}
            	
                }, mImgFilter);
	            AppUtil.postInUIThreadDelay(new Runnable(){
					@Override
					public void run() {
						ThreadPoolService.getInstance().execute(task);
					}
	            	
	            }, 100);
	            logger.e("task is running，post delay 100ms");
	            return null;
	        }
            downloading = true;
		    Bitmap bitmap = downloadImg(url);
			
			if (System.currentTimeMillis()-time > 1000) {
				logger.e("[time]obtain image from network time："+(System.currentTimeMillis()-time) 
						+ " url："+url);
			}
	        // A null bitmap, from an HTTP error, a cancel or a decode failure, falls through to
	        // the final null.
	        if (bitmap != null){
	            if (mImgFilter != null){
	                bitmap = mImgFilter.fillterBitmap(bitmap);
	            }
	            return new CacheImgObj(bitmap);
	        } else {
	        	logger.e("can't load image from network，" + url);
	        }
    	}
		catch(OutOfMemoryError e){
	        // Calls CacheFactory.clearMemoryCaches to free heap, then gives up on this image.
	        CacheFactory.clearMemoryCaches();
		    logger.e("Warning! out of memory",e);
		    return null;
		}finally{
            // Runs on every exit, including OutOfMemoryError, so a URL never stays marked as in
            // progress; only the call that marked it unmarks it.
            if (downloading) {
                mCurrentDownloads.remove(url);
            }
		}
    	return null;
    }
    
    /**
     * 获取指定大小的图片，防止内存溢出
     * @param url
     */
    public Bitmap downloadImg(String url) {
    	Bitmap bitmap = null;
		IRequesterExecutor httpExecutor = null;
        Response response = null;
        InputStream in = null;
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		// Only the request uses the adjusted URL; the unadjusted one names the temp file.
		String scaleUrl = ViewModeUtil.adjustUrl(url, mImgType);
		try {
        	if (mListener != null){
				mListener.onDownloadStart();
			}
            Request request = new Request(scaleUrl);
            request.setRequestMethod(Request.METHOD_GET);
            httpExecutor = new HttpExecutor();
            response = httpExecutor.execute(mContext, request);
            
			// A missing response, or any status other than 200, ends with onDownloadFinish(false)
			// and null.
			if(response == null){
				if (mListener != null) {
					mListener.onDownloadFinish(false);
				}
				return null;
			}
			int statusCode = response.getStatusCode();
			if (statusCode != 200) {
			    logger.e("connect server success，but receive errorcode，errorcode["
						+ statusCode + "]，url[" 
			    		+ request.getUrl() + "]");
				if (mListener != null) {
					mListener.onDownloadFinish(false);
				}
				return null;
			}
			// An unknown or negative length is never above the large-image limit, so such bodies
			// are read into memory.
			int contentLength = (int) response.getContentLength();
			in = response.getContent();
			bitmap = decodeSampledBitmapFromInputStream(url, in, contentLength);
		}catch(OutOfMemoryError e){
			CacheFactory.clearMemoryCaches();
			System.gc();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The stream and the executor are closed on every exit, and errors while closing the
			// stream are ignored.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if(httpExecutor != null){
				httpExecutor.close();
			}
		}
		return bitmap;
    }
    
    /**
     * 节约内存的解码方式
     * @param is
     * @return
     */
    public Bitmap decodeSampledBitmapFromInputStream(String url,InputStream is,long contentLengh){
    	Bitmap bitmap = null;
    	File tmpFile = null;
    	try{
    		// Large-image limit in bytes: screen height times width times 4, e.g. 1920 x 1080
    		// gives 8294400.
    		long max = AppUtil.getScreenHeight(AppUtil.getAppContext()) 
    				* AppUtil.getScreenWidth(AppUtil.getAppContext()) * 4;
    		// Bodies over the limit are written to a temp file named by the MD5 of the URL in the
    		// app cache directory, decoded from that file and then deleted.
    		if (contentLengh > max) {
    			//大图
				tmpFile = new File(AppUtil.getAppContext().getCacheDir(),
						CacheUtil.getMD5(url));
				// 下载文件到本地
				writeInputStreamToFile(is, contentLengh, tmpFile);
				
				if (tmpFile.exists() ) {
					//直接借助文件输出流解码，节约内存
					bitmap = decodeSampledBitmapFromFile(tmpFile.getAbsolutePath()); 
					tmpFile.delete();
				} else {
					logger.e("decode bitmap from temp file error");
				}
				logger.d("decode bitmap from temp file");
			}else {
				// Smaller bodies are buffered whole and decoded from the byte array.
				byte[] data = toByteArray(contentLengh, is);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
    		
    	}catch(InterrupTaskException in){
    		logger.e("task is canceled，task url：["+mUrl+"]");
    		if (tmpFile != null && tmpFile.exists()) {
				tmpFile.delete();
			}
    	}catch(Exception e){
    		logger.e("decode bitmap from network error",e);
    		if (tmpFile != null && tmpFile.exists()) {
				tmpFile.delete();
			}
    	}
    	return bitmap;
    }
    
    /**
     * 从文件解析bitmap
     * @param filename
     * @return
     */
    private Bitmap decodeSampledBitmapFromFile(String filename){
    	BitmapFactory.Options options = new BitmapFactory.Options(); 
    	// The first pass reads only the image bounds; CacheUtil picks a sample size from them, and
    	// the second pass decodes the scaled bitmap.
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(filename,options);
    	options.inSampleSize = CacheUtil.calculateInSampleSize(options);
    	options.inJustDecodeBounds = false;
    	return BitmapFactory.decodeFile(filename, options);
    }
    
    /**
     * 下载文件到指定文件中
     * @param inputStream
     * @param contentLengh
     * @param file
     * @return
     * @throws InterrupTaskException
     * @throws Exception
     */
    private boolean writeInputStreamToFile(InputStream inputStream,long contentLengh,File file) 
    		throws InterrupTaskException ,Exception{
    	FileOutputStream fos = null;
    	try{
    		fos = new FileOutputStream(file);
    		// Copies in 8 KB chunks. Each chunk is written before the cancel check, so a cancelled
    		// download leaves a partial file for the caller to delete.
    		byte[] buffer = new byte[8192];
            int count = 0;
            int hasReadLength = 0;
            while((count = inputStream.read(buffer)) != -1){
            	//cancel task
           	 	fos.write(buffer, 0, count);
           	 	if(isInterrupt){
                    throwException();
                    break;
           	 	}
                hasReadLength += count;
                // Percent of the declared length, multiplied as a long so large files don't
                // overflow int: 8192 of 16384 bytes gives 50. contentLengh is above the screen
                // limit here, so it is positive.
                sendProgress((int)(hasReadLength * 100L / contentLengh));
            }
            // Progress is set to 100 once the stream ends, whatever the declared length.
            sendProgress(100);
            if (mListener != null){
            	mListener.onDownloadFinish(false);
            }
            // Returns true on completion; read and write failures propagate as exceptions.
            return true;
    	}finally{
    		if(fos != null){
    			try {
					fos.close();
				} catch (Exception e2) {
				}
    		}
    	}
    }
    
    private void throwException() throws InterrupTaskException {
        logger.e("has cancel the runing task："+mUrl);
        throw new InterrupTaskException();
    }
    
    private byte[] toByteArray(long contentLengh,InputStream instream) throws IOException, InterrupTaskException{
    	// An unknown length becomes 4096, used both as the buffer's starting capacity and as the
    	// progress divisor; the buffer grows past it as data arrives.
    	if (contentLengh <= 0){
    		contentLengh = 4096;
    	}
        ByteArrayBuffer buffer = new ByteArrayBuffer((int)(contentLengh));
        try {

        	byte[] tmp = new byte[4096];
            int hasReadLength = 0;
            int l;
            while((l = instream.read(tmp)) != -1){
           	 	//cancel task
           	 	buffer.append(tmp, 0, l);
           	 	if(isInterrupt){
                    throwException();
                    break;
           	 	}
                hasReadLength += l;
                sendProgress((int)(hasReadLength * 100L / contentLengh));
            }
            sendProgress(100);
            if (mListener != null){
            	mListener.onDownloadFinish(false);
            }
        } finally {
            instream.close();
        }
        return buffer.toByteArray();
    }
    
    private void sendProgress(int progress){
    	if (mListener != null){
        	mListener.onLoadProgressChanged(progress);
        }
    }
    
}
