/*
 * Carries the result of one HTTP call back from UrlExecutor: the HTTP status code, the
 * Content-Encoding, and, for a 200 reply, the body stream, already wrapped for gzip when the
 * server declared it. Content length is filled in only on the POST path. The gzip and encryption
 * markers and the response status default to "0", "0" and RESPONSE_STATUS_OK and change only
 * through their setters. ResponseResult is a separate plain holder that pairs a body string with
 * one of the RESPONSE_STATUS codes.
 */
package com.elvevik.fenvolin.net;

import java.io.InputStream;

public class Response {

	public static final String GZIP_TYPE = "gzipType";

	public static final String GZIP_TYPE_YES = "1";

	public static final String GZIP_TYPE_NO = "0";

	public static final String ENCRY_STATUS = "encryStatus";

	public static final String ENCRY_STATUS_YES = "1";

	public static final String ENCRY_STATUS_NO = "0";

	/**
	 * A third value for encryType beyond yes and no.
	 */
	public static final String ENCRY_FAIL = "-1";

	/**
	 * These codes are separate from the HTTP code kept in mStatusCode; UrlExecutor never sets
	 * them, so mResponseStatus stays OK unless a caller changes it.
	 */
	public static final int RESPONSE_STATUS_OK = 1000;

	public static final int RESPONSE_STATUS_SERVERERROR = 1001;

	public static final int RESPONSE_STATUS_UNCONNECTION = 1002;

	public static final int RESPONSE_STATUS_OTHER = 1003;

	/**
	 * Null unless the HTTP code was 200; it is the connection's own stream, wrapped in a
	 * GZIPInputStream when the encoding mentions gzip.
	 */
	private InputStream mContent;

	private int mStatusCode;

	private String mContentEncoding;

	/**
	 * Left at 0 by the GET path; on POST it holds HttpURLConnection.getContentLength, which is -1
	 * when the length is unknown.
	 */
	private long mContentLength;
	
	private int mResponseStatus = RESPONSE_STATUS_OK;
	
	private String encryType = ENCRY_STATUS_NO;
	
	private String gzipType = GZIP_TYPE_NO;

	public void setContent(InputStream in) {
		this.mContent = in;
	}

	public InputStream getContent() {
		return this.mContent;
	}

	public void setStatusCode(int status) {
		this.mStatusCode = status;
	}

	public int getStatusCode() {
		return this.mStatusCode;
	}

	public String getContentEncoding() {
		return this.mContentEncoding;
	}

	public void setContentEncoding(String encoding) {
		this.mContentEncoding = encoding;
	}

	public long getContentLength() {
		return this.mContentLength;
	}

	public void setContentLength(long contentLength) {
		this.mContentLength = contentLength;
	}

	public Response() {

	}

	/**
	 * Sets only the body; the status code and encoding keep their defaults until their setters are
	 * called.
	 */
	public Response(InputStream in) {
		this.mContent = in;
	}

	/**
	 * 请求响应的数据是否已经加密
	 * 
	 * @return
	 */
	public String getEncryType() {
		return encryType;
	}

	/**
	 * 设置请求响应的数据是否已经加密
	 * 
	 */
	public void setEncryType(String encryType) {
		this.encryType = encryType;
	}

	/**
	 * 请求响应的数据是否已经压缩
	 * 
	 * @return
	 */
	public String getGzipType() {
		return gzipType;
	}

	/**
	 * 设置请求响应的数据是否已经压缩
	 * 
	 */
	public void setGzipType(String gzipType) {
		this.gzipType = gzipType;
	}

	public int getResponseStatus() {
		return mResponseStatus;
	}

	/**
	 * 设置请求响应状态
	 * 
	 */
	public void setResponseStatus(int responseStatus) {
		this.mResponseStatus = responseStatus;
	}

	
	public static final class ResponseResult {
		/**
		 * 响应内容
		 */
		public String responseContent;
		/**
		 * 请求响应状态 {@link Response#RESPONSE_STATUS_OK},
		 * {@link Response#RESPONSE_STATUS_UNCONNECTION},
		 * {@link Response#RESPONSE_STATUS_SERVERERROR},
		 * {@link Response#RESPONSE_STATUS_OTHER}
		 */
		public int responseStatus;
	}
}
