/*
 * Builds the parameter map for an encrypted POST. In the default JSON format, getRequestParams
 * wraps the common header map and the request's own parameters into one {"header":...,"body":...}
 * string and encrypts it when the encryption flag is on. It posts the result as a single edata
 * field next to any Base64 attachments, and EncryHttpExecutor then URL-encodes this map as the
 * body.
 */
package com.elvevik.fenvolin.net;

import android.text.TextUtils;

import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.fenvolin.util.Base64;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EncryRequest extends Request {
	
	private static final int REQUEST_FORMAT_KEYVALUE = 1;
	private static final int REQUEST_FORMAT_JSON = 2;
	
	private int mType = REQUEST_FORMAT_JSON;
	private boolean isNeedCommonParams = true;
	private Map<String,byte[]> attachment = null;
	
	public EncryRequest(String url,int requestMethod){
		super(url,requestMethod);
	}
	
	/**
	 * Only this constructor turns encryption on; the two-argument form leaves the flag as the
	 * superclass sets it.
	 */
	public EncryRequest(String url){
		this(url, METHOD_POST);
		setShouldEncrypt(true);
	}
	
	public boolean isNeedCommonParams() {
		return isNeedCommonParams;
	}

	public void setNeedCommonParams(boolean isNeedCommonParams) {
		this.isNeedCommonParams = isNeedCommonParams;
	}
	
	public int getRequestFormatType(){
		return mType;
	}
	
	public void setRequestFormatType(int type){
		mType = type;
	}
	
	public void setAttchment(Map<String,byte[]> map){
		attachment = map;
	}
	
	@Override
	public Map<String, String> getRequestParams() {
		Map<String,String> oriParams = super.getRequestParams();
		Map<String,String> requestParams = new HashMap<String, String>();
		
		if(oriParams != null && oriParams.size() > 0){
			requestParams.putAll(oriParams);
		}
		// With any format value other than the two constants, the copied parameters are returned
		// unchanged and unlogged.
		if(getRequestFormatType() == REQUEST_FORMAT_KEYVALUE){
			logger.d("reqeust[post]:"+getUrl());
		}else if(getRequestFormatType() == REQUEST_FORMAT_JSON){
			Map<String,String> header = null;
			
			if(isNeedCommonParams()){
				header = getCommonHeader();
			}
			String headerData = parsePostDataToJson(header);
			String bodyData = parsePostDataToJson(getParamMap());
			// The JSON is joined by concatenation, so a conversion that throws shows up as the
			// text null, e.g. {"header":null,"body":{...}}.
			String headerJson = "\"header\":"+headerData;
			String bodyJson = "\"body\":"+bodyData;
			
			String postData = "{"+headerJson+","+bodyJson+"}";
			logger.d("reqeust[post]:"+getUrl()+" postData:["+postData+"]");
			// Clearing drops the copied parameters, so in JSON format the plain values travel only
			// inside body.
			requestParams.clear();
			
			if(!TextUtils.isEmpty(postData) && isShouldEncrypt()){
				//加密处理
				postData = encyptPostData(postData);
			}
			
			if(!TextUtils.isEmpty(postData)){
				requestParams.put("edata", postData);
			}
			
			// Attachments go under their own keys as Base64 text, so an attachment keyed edata
			// would replace the payload.
			if(attachment != null && attachment.size() > 0){
				Set<String> keys =  attachment.keySet();
				Iterator<String> keyIterator  = keys.iterator();
				while(keyIterator.hasNext()){
					String key = keyIterator.next();
					byte[] data = attachment.get(key);
					String value = Base64.encode(data);
					requestParams.put(key, value);
				}
			}
		}
		
		return requestParams;
	}
	
	private String encyptPostData(String postData){
		String ret = postData;
		try{
			// If encryption throws, the plaintext JSON is returned and sent as edata.
			ret = HttpUtil.encryptAES(postData.getBytes(), "YOUR_AES_KEY");
		}catch(Exception e){
			logger.e("encrypt post data error",e);
		}
		return ret;
	}
	
	private String parsePostDataToJson(Map<String,String> postData){
		String postJSONData = null;
		try{
			postJSONData = HttpUtil.parseParamsToJson(postData);
		}catch(Exception e){
			logger.e("conver to json error",e);
		}
		return postJSONData;
	}

	/**
	 * 返回公共Header，请求参数中同名的值会覆盖公共值
	 * @return
	 */
	private Map<String,String> getCommonHeader(){
		// Only keys already in the common header take same-named parameter values; other
		// parameters are not added. For example, common {token:a, ver:1} with params {ver:2, q:x}
		// gives {token:a, ver:2}.
		Map<String,String> retHeaders = HttpUtil.getCommonHeader(AppUtil.getAppContext());
		Map<String,String> paramsMap = getParamMap();
		if(paramsMap != null){
			Set<String> keys = retHeaders.keySet();
			Iterator<String> iterator = keys.iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				if(paramsMap.containsKey(key)){
					retHeaders.put(key, paramsMap.get(key));
				}
				
			}
		}
		return retHeaders;
	}

}
