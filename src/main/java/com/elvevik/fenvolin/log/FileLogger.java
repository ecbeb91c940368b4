/*
 * Buffers log messages in memory and appends them in batches to numbered files on external
 * storage, doing the file writes on one shared background thread. Each FileLogger formats
 * "[name]msg", adding the stack trace when a Throwable is given, and passes it to a single static
 * FileLogServices. That service collects entries in a StringBuffer and posts the buffer to its
 * Handler once it grows past the cache limit. The Handler runs on a HandlerThread, appends each
 * batch to the current log file and quits the looper when told to.
 */
package com.elvevik.fenvolin.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.elvevik.fenvolin.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

final class FileLogger implements ILogger{
	private String tag;
	private String name;
	/**
	 * Static and created lazily by the first FileLogger; destroy() on any instance stops it for
	 * every FileLogger.
	 */
	private static FileLogServices logServices;
	
	public FileLogger( String tag,String name){
		this.tag = tag;
		this.name = name;
		// Only the first logger, or the first one after destroy() has cleared the field, starts
		// the background thread; later loggers share it.
		if(logServices==null)
			logServices = new FileLogServices();
	}
	
	@Override
	public void v(String msg) {
	}

	@Override
	public void v(String msg, Throwable t) {
		// The null check covers calls made after destroy() has cleared the shared service.
		if (LoggerFactory.loggable&&logServices!=null)
			logServices.log(tag, "[" + name + "]" + msg, t);
	}

	@Override
	public void d(String msg) {
		if (LoggerFactory.loggable&&logServices!=null)
			logServices.log(tag, "[" + name + "]" + msg);
	}

	@Override
	public void d(String msg, Throwable t) {
		if (LoggerFactory.loggable&&logServices!=null)
			logServices.log(tag, "[" + name + "]" + msg, t);
	}

	@Override
	public void i(String msg) {
		if (LoggerFactory.loggable&&logServices!=null)
			logServices.log(tag, "[" + name + "]" + msg);
	}

	@Override
	public void i(String msg, Throwable t) {
		if (LoggerFactory.loggable&&logServices!=null)
			logServices.log(tag, "[" + name + "]" + msg, t);
	}

	@Override
	public void w(String msg) {
		if (LoggerFactory.loggable&&logServices!=null)
			logServices.log(tag, "[" + name + "]" + msg);
	}

	@Override
	public void w(String msg, Throwable t) {
		if (LoggerFactory.loggable&&logServices!=null)
			logServices.log(tag, "[" + name + "]" + msg, t);
	}

	@Override
	public void e(String msg) {
		if (LoggerFactory.loggable&&logServices!=null)
			logServices.log(tag, "[" + name + "]" + msg);
	}

	@Override
	public void e(String msg, Throwable t) {
		if (LoggerFactory.loggable&&logServices!=null)
			logServices.log(tag, "[" + name + "]" + msg, t);
	}
	
	@Override
	public void destroy(){
		if(logServices!=null){
			logServices.stop();
			logServices = null;
		}
	}
	/**
	 * 因为存在多个logger ， 而日志记录的服务是单例的， 因此需要进行单例处理
	 */
	private static class FileLogServices {
		private Looper mServiceLooper;
		private FileHandler mHandler;
		/**
		 * Holds the entries waiting to be written, each stored with a leading newline; only the
		 * synchronized sendLog and stop change it.
		 */
		private StringBuffer cacheLog = new StringBuffer();
		private static final int MESSAGE_WRITELOG = 100;
		private static final int MESSAGE_QUIT = 101;
		
		private static final String LOG_FILENAME = "log";
		/**
		 * Measured in characters of the buffer (102,400); once the buffer passes this, the whole
		 * buffer is posted as one batch.
		 */
		private static final long MAX_CACHE_LOG_SIZE = 1024 * 100;//日志在内存中缓存的最大大小
		/**
		 * At 2,097,152 bytes; a log file larger than this makes getCurLogFile move on to the next
		 * file number.
		 */
		private static final long MAX_LOG_FILE_SIZE = 1024*1024*2;//记录日志文件的最大大小;
		
		public FileLogServices() {
	        HandlerThread thread = new HandlerThread("elvevik", Process.THREAD_PRIORITY_BACKGROUND);
	        thread.start();
	        mServiceLooper = thread.getLooper();
	        mHandler = new FileHandler(mServiceLooper);
		}
		
		public void log(String tag,String msg){
			sendLog( msg, true);
		}
		
		public void log(String tag,String msg,Throwable t){
			sendLog(msg+'\n'+Log.getStackTraceString(t),true);
		}
		
		public synchronized void stop(){
			// Flushes whatever is still buffered before the quit message, so the last batch is
			// written before the looper stops. The buffer is emptied first, and the leading
			// newline dropped, because sendLog appends what it is given to the buffer.
			String pending = cacheLog.toString();
			cacheLog.delete(0, cacheLog.length());
			sendLog(pending.length() > 0 ? pending.substring(1) : pending, false);
			mHandler.sendEmptyMessage(MESSAGE_QUIT);
		}
		
		private synchronized void sendLog(String log,boolean shouldCheckSize){
			if(!TextUtils.isEmpty(log)){
				cacheLog.append("\n"+log);
				// During normal logging the method returns here while the buffer is at or under
				// the limit; stop() passes false, so anything buffered is sent at once.
				if(shouldCheckSize&&cacheLog.length()<=MAX_CACHE_LOG_SIZE)
					return;
				Message message=mHandler.obtainMessage(MESSAGE_WRITELOG);
				message.obj = cacheLog.toString();
		        message.sendToTarget();
		        cacheLog.delete(0,cacheLog.length());
			}
		}

		private class FileHandler extends Handler {
			public FileHandler(Looper looper) {
				super(looper);
			}
			
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case MESSAGE_WRITELOG:
					if(msg.obj!=null)
						writeLog(msg.obj.toString());
					break;
				// Messages are handled in the order they were posted, so a flush sent by stop() is
				// written before this quit runs.
				case MESSAGE_QUIT:
					if(mServiceLooper!=null){
						mServiceLooper.quit();
					}
					break;
				}
			}
			
			private void writeLog(String log){
				File file = getCurLogFile();
				if(file==null)
					return;
				FileOutputStream os = null;
				try {
					// The file is opened in append mode and the bytes use the platform default
					// charset; any failure drops the batch silently.
					os = new FileOutputStream(file,true);
					byte[] bs = log.getBytes();
					os.write(bs, 0, bs.length);
				} catch (Exception e) {
				} finally {
					try{
						if(os!=null)
							os.close();
					}catch(Exception ex){
					}
				}
			}
			
			private File getCurLogFile(){
				File logfile = null;
				String logRoot = FileUtil.getSdcardRoot();
				if(TextUtils.isEmpty(logRoot))
				   return logfile;
				logRoot = logRoot + File.separator + FileUtil.LOG_PATH;
				FileUtil.checkAndMakeDir(logRoot);
				File f = new File(logRoot);
				if (f.exists() && f.isDirectory()) {
				   // The file number is the count of entries in the log directory, with an empty
				   // directory counted as one: no files gives log1.log and three entries give
				   // log3.log. If log3.log is over the size limit, log4.log is used instead.
				   int count = f.list().length == 0 ? 1 : f.list().length;
				   logfile = new File(logRoot, LOG_FILENAME + count
						 + ".log");
				   //判断文件大小，大于2M就重新创建新的
				   if (logfile.exists() && logfile.length() > MAX_LOG_FILE_SIZE) {
					  logfile = new File(logRoot, LOG_FILENAME
							+ (count + 1) + ".log");
				   }
				}
				return logfile;
			}
			
		}
		
	}
	

}
