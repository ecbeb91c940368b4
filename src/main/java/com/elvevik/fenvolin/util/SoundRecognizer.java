/*
 * Wraps a MusicRecognizer client in a lazily created single instance that records, recognizes and
 * turns the client's callbacks into local broadcasts. Callbacks update the recognizing and
 * canceled flags and, while notifyEnabled is true, post a message to the handler. The handler
 * broadcasts either a failure action or a success action carrying the first track. startRecognize
 * resets the flags for a new session, and cancelRecognize turns off later notifications and drops
 * the instance, so the next getInstance builds a fresh client.
 */
package com.elvevik.fenvolin.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brirebex.musicclient.DoresoMusicTrack;
import com.brirebex.musicclient.MusicRecognizer;
import com.brirebex.musicclient.RecognitionListener;

public class SoundRecognizer implements RecognitionListener{
	
	private static SoundRecognizer instance;
	
	private static final String TAG = SoundRecognizer.class.getSimpleName();
	
	private MusicRecognizer client;
	private double volume;
	private boolean recognizing;
	private boolean notifyEnabled = true;
	private long startTime;
	
	private boolean canceled;
	
	public static final int NOT_CONNECT = 0;
	public static final int NO_RESULT = 1;
	public static final int TIME_OUT = 2;
	
	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
	 * this object, and the broadcasts are sent on that thread. What 1 always means failure; the
	 * status in obj is not read.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public final void handleMessage(Message msg) {
			Intent bro=new Intent();
			bro.setAction("action_record_fail");
			Log.e("test", "kkkkkk:"+msg.what);
			if(msg.what==1){
				AppUtil.getLocalBroadcastManager().sendBroadcast(bro);
			}else{
			final DoresoMusicTrack[] result = (DoresoMusicTrack[]) msg.obj;
			// Null or empty results are reported with the same failure broadcast as an error.
			if(result==null||result.length==0){
				AppUtil.getLocalBroadcastManager().sendBroadcast(bro);
			}else{
				Intent callback=new Intent();
				callback.setAction("action_record_SUCCESS");
				DoresoMusicTrack doresoMusicTrack = result[0];
				callback.putExtra("data",doresoMusicTrack);
				AppUtil.getLocalBroadcastManager().sendBroadcast(callback);
			}
			 
			
		}
		};
	};
	
	
	public static SoundRecognizer getInstance(){
		if(instance==null){
			// After cancelRecognize sets instance to null, a new object with its own client is
			// built here.
			instance = new SoundRecognizer(AppUtil.getAppContext());
		}
		return instance;
	}
	
	private SoundRecognizer(Context context){
		client = new MusicRecognizer(context, "YOUR_DORESO_APP_KEY");
		client.setListener(this);
	}
	
	/**
	 * 音量回调
	 */
	@Override
	public final void onVolume(double vol) {
		// Latest level reported by the client; getVolume returns it, and it is 0.0 before any
		// callback.
		volume = vol;
	}
	
	/**
	 * 识别出错回调
	 */
	@Override
	public final void onError(int err_code, String msg) {
		Log.e("test", "onError errorcode="+err_code+":"+msg);
		Log.e("test","recognize onError cost time: " + (System.currentTimeMillis() - startTime) +"ms");
		// The client is cancelled at most once per session; startRecognize resets canceled.
		if(!canceled){
			Log.e("test","cancel");
			client.cancel2();
			canceled = true;
			recognizing = false;
		}
		if(notifyEnabled){
			notifyErrorByErrorCode(err_code);
		}
	}
	
	/**
	 * 根据错误代码判断失败原因并发送通知
	 */
	private void notifyErrorByErrorCode(int err_code){
		int status;
		switch(err_code){
		// Codes 4001 and 4002 give NOT_CONNECT and all others NO_RESULT, though the handler sends
		// the same failure broadcast for both.
		case 4001:
		case 4002:
			status = NOT_CONNECT;
			break;
		default:
			status = NO_RESULT;
		}
		
		handler.sendMessage(handler.obtainMessage(1,status));
	}
	
	/**
	 * 识别完成回调
	 */
	@Override
	public final void onResult(DoresoMusicTrack[] results) {
		Log.e("test","onFinish");
		Log.e("test","recognize onFinish cost time: " + (System.currentTimeMillis() - startTime) +"ms");
		client.stop();
		recognizing = false;
		if(notifyEnabled){
			handler.sendMessage(handler.obtainMessage(2,results));
			
		}
	}

	/**
	 * 
	 *
	 *  开始识别
	 */
	public final void startRecognize(){
		// Calls made while a session runs are ignored; a new session turns notifications back on
		// after cancelRecognize turned them off.
		if(!recognizing){
			Log.e("test","recognize start");
			startTime = System.currentTimeMillis();
			client.start();
			recognizing = true;
			notifyEnabled = true;
			canceled = false;
		}
		
	}
	
	/**
	 * 
	 *
	 *  停止录制
	 */
	public final void stopRecognize(){
		// Only stops the client; recognizing stays true until onResult, onRecordingEnd or onError
		// clears it.
		if(recognizing){
			Log.e("test","stop()");
			client.stop();
		}
	}
	
	/**
	 * 
	 *
	 *  取消解析
	 */
	public final void cancelRecognize(){
		if(!canceled){
			Log.e("test", "cancel()");
			client.cancel2();
			recognizing = false;
			notifyEnabled = false;
			canceled = true;
			instance = null;
		}
	}
	
	public final double getVolume() {
		return volume;
	}

	/**
	 * 录音结束回调
	 */
	@Override
	public final void onRecordingEnd() {
		Log.e("test", "onRecordEnd()");
		client.stop();
		recognizing = false;
		
		
		
	}
}
