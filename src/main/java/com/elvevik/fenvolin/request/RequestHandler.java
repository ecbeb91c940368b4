package com.elvevik.fenvolin.request;

import android.os.Handler;
import android.os.Message;

/**
 * 请求回调接口
  * 
 */
public abstract class RequestHandler extends Handler{

	/**
	 * response holds the parsed result on success or a ResponseError on failure; oldData is passed
	 * through unchanged to the three-argument callbacks.
	 */
	public static class RequestResultData{
		public Object response;
		public Object oldData;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Messages without obj are ignored, and an arg1 other than ACTION_SUCCESS or ACTION_FAIL
		// triggers no callback.
		if(msg.obj != null){
			int result = msg.arg1;
			RequestResultData resultData = (RequestResultData) msg.obj;
			// 1：请求成功，2：请求失败
			if(result == AbsBusinessRequest.ACTION_SUCCESS){
				// Both overloads run, abstract one first, so a subclass overriding both gets two
				// calls per result.
				onSuccess(msg.what, resultData.response);
				onSuccess(msg.what, resultData.response,resultData.oldData);
			}
			else if(result == AbsBusinessRequest.ACTION_FAIL){
				// The cast throws if a failure message carries anything other than a
				// ResponseError.
				onFail(msg.what, (ResponseError) resultData.response);
				onFail(msg.what, (ResponseError) resultData.response,resultData.oldData);
			}
		}
	}
	
	/**
	 * 网络请求成功时调用
	 * 
	 * @param what 消息体的what
	 * @param obj 返回的数据对象
	 */
	protected abstract void onSuccess(int what, Object obj);
	
	/**
	 * 网络请求失败时调用
	 * 
	 * @param what 消息体的what
	 * @param obj 错误对象
	 */
	protected abstract void onFail(int what, ResponseError obj);
	
	/**
	 * 网络请求成功时调用，同时带有旧的数据
	 * 
	 * @param what 消息体的what
	 * @param response 返回的数据对象
	 * @param oldData 旧的数据
	 */
	protected void onSuccess(int what, Object response,Object oldData) {
	};
	
	/**
	 * 网络请求失败时调用，同时带有旧的数据
	 * 
	 * @param what 消息体的what
	 * @param error 错误对象
	 * @param oldData 旧的数据
	 */
	protected void onFail(int what, ResponseError error,Object oldData){
	};
}
