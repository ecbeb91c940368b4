/*
 * Holds everything one HTTP call needs: the target url, GET or POST, headers, connection
 * properties, query or form parameters, a raw post body and how many attempts to make. UrlExecutor
 * reads these values when it builds and sends the connection. Headers and connection properties
 * both end up as request properties on the HttpURLConnection. For POST, the parameter map takes
 * precedence over the raw post data. The getters return the live maps, so changes made through
 * them alter the request itself.
 */
package com.elvevik.fenvolin.net;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class Request {

	/**
	 * Same logger tag as UrlExecutor's, so both classes log to one channel.
	 */
	protected static final ILogger logger = LoggerFactory.getLogger("request");

	public static final String GZIP_TYPE = "gzipType";

	public static final String GZIP_TYPE_YES = "1";

	public static final String GZIP_TYPE_NO = "0";

	public static final String ENCRY_TYPE = "encryType";

	public static final String ENCRY_TYPE_YES = "1";

	public static final String ENCRY_TYPE_NO = "0";

	public static final String ACCEPT_ENCODING = "Accept-Encoding";

	public static final String CONTENT_ENCODING = "Content-Encoding";

	public static final String DEFAULT_ENCODING = "elvevik-zip";

	public static final int TIMEOUT = 20000;

	/**
	 * execute dispatches on these exact values; any other method value makes it return null
	 * without opening a connection.
	 */
	public final static int METHOD_GET = 0;

	public final static int METHOD_POST = 1;

	private Map<String, String> mHeaderMap;

	private int mRequestMethod = METHOD_GET;

	private String mUrl;

	private Map<String, Object> mConnMap;

	private Map<String, String> mParamMap;

	private String mPostData;

	/**
	 * Number of attempts, not extra retries: the constructor sets 1, and a value of 0 or below
	 * means the executor's loop never runs and it returns null.
	 */
	private int mRetryTimes;

	/**
	 * Set to true by the constructor, while shouldEncrypt keeps Java's default of false.
	 */
	private boolean shouldUrlEncode;
	
	private boolean shouldEncrypt;

	public Request(String url, int requestMethod) {
		mHeaderMap = new HashMap<String, String>();
		mConnMap = new HashMap<String, Object>();
		// Stays null until setParams is called; the GET path then sends the bare url with no query
		// string.
		mParamMap = null;
		mPostData = null;
		mRetryTimes = 1;
		shouldUrlEncode = true;
		mUrl = url;
		mRequestMethod = requestMethod;
	}

	public Request(String url) {
		this(url, METHOD_GET);
	}

	/**
	 * 添加header信息
	 * 
	 * @param key
	 * @param value
	 */
	public void addHeader(String key, String value) {
		// A key that is already present has its earlier value replaced.
		mHeaderMap.put(key, value);
	}

	/**
	 * 添加header信息
	 * 
	 * @param headerInfo
	 */
	public void addHeader(Map<String, String> headerInfo) {
		// A null map is ignored rather than throwing.
		if (headerInfo != null) {
			mHeaderMap.putAll(headerInfo);
		}
	}

	public void removeHeader(String key) {
		mHeaderMap.remove(key);
	}

	public String getUrl() {
		return this.mUrl;
	}

	/**
	 * get requestMethod
	 * 
	 * @return
	 */
	public int getRequestMethod() {
		return mRequestMethod;
	}

	/**
	 * set requestMethod
	 * 
	 * @param requestMethod
	 */
	public void setRequestMethod(int requestMethod) {
		this.mRequestMethod = requestMethod;
	}

	/**
	 * Returns the live map; UrlExecutor applies these entries before the headers, so a header with
	 * the same key overrides the property.
	 */
	public Map<String, Object> getConnProperty() {
		return mConnMap;
	}

	public void addConnProperty(String key, Object value) {
		this.mConnMap.put(key, value);
	}

	/**
	 * get paramMap
	 * 
	 * @return
	 */
	public Map<String, String> getParamMap() {
		return mParamMap;
	}

	/**
	 * set params
	 * 
	 * @param params
	 */
	public void setParams(Map<String, String> params) {
		// Stores the caller's map itself, so later edits to that map change what gets sent.
		this.mParamMap = params;
	}

	/**
	 * Get HeaderInfo
	 * 
	 * @return
	 */
	public Map<String, String> getHeaderInfo() {
		return mHeaderMap;
	}

	/**
	 * get postData
	 * 
	 * @return
	 */
	public String getPostData() {
		return mPostData;
	}

	/**
	 * set postData
	 * 
	 * @param postData
	 */
	public void setPostData(String postData) {
		// Sent only when the parameter map produces an empty string on the POST path.
		this.mPostData = postData;
	}

	public int getRetryTimes() {
		return mRetryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.mRetryTimes = retryTimes;
	}

	/**
	 * 是否需要加密数据
	 * 
	 * @return
	 */
	public boolean isShouldEncrypt() {
		return shouldEncrypt;
	}

	/**
	 * 设置是否需要加密数据
	 * 
	 * @param shouldEncrypt
	 */
	public void setShouldEncrypt(boolean shouldEncrypt) {
		this.shouldEncrypt = shouldEncrypt;
	}
	
	/**
	 * Same value as getParamMap; the GET path reads parameters through this method.
	 */
	public Map<String, String> getRequestParams(){
		return getParamMap();
	}

	/**
	 * 请求参数是否需要url编码
	 * 
	 * @return
	 */
	public boolean isShouldUrlEncode() {
		return shouldUrlEncode;
	}

	/**
	 * 设置请求参数是否需要url编码
	 * 
	 * @param shouldUrlEncode
	 */
	public void setShouldUrlEncode(boolean shouldUrlEncode) {
		this.shouldUrlEncode = shouldUrlEncode;
	}

}
