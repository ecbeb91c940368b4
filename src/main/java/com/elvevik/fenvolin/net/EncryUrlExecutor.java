/*
 * Sends GET and POST requests over HttpURLConnection and wraps the status, encoding headers and
 * body stream in a Response. execute picks the method. Each request method retries on exception up
 * to the request's retry count. Each attempt gets a connection from getURLConnection, which may
 * route through the mobile proxy and applies connection properties, then runs fillHeader, connects
 * and reads the status. The live connection sits in one field shared by the request methods and
 * close, so an instance handles one request at a time. close disconnects it, so it belongs after
 * the returned content stream has been read.
 */
package com.elvevik.fenvolin.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class EncryUrlExecutor implements IRequesterExecutor {

	/**
	 * Connection of the current attempt. It is replaced on every attempt and released by close,
	 * which also runs after each failed attempt.
	 */
	private HttpURLConnection connection;


	private static final ILogger logger = LoggerFactory.getLogger("request");

	/**
	 * Used as both the connect and the read timeout for every attempt, in milliseconds.
	 */
	public static final int TIMEOUT = 30000;
	/**
	 * Runs METHOD_GET and METHOD_POST; any other value returns null without touching the
	 * network.
	 */
	@Override
	public Response execute(Context context, Request request) {
		Response response = null;
		if (request.getRequestMethod() == Request.METHOD_GET) {
			response = doGetRequest(context, request);
		} else if (Request.METHOD_POST == request.getRequestMethod()) {
			response = doPostRequest(context, request);
		}
		return response;
	}

	/**
	 * Returns the first attempt that reaches a status code, whatever that code is; only exceptions
	 * lead to another attempt. With a retry count of zero or less the loop never runs and null is
	 * returned.
	 */
	private Response doGetRequest(Context context, Request request) {
		Response response = null;
		String url = request.getUrl();
		if (TextUtils.isEmpty(url)) {
			logger.e("do get request invaild\uff0crequest url is null\uff0cplease check");
			
			return null;
		}

		// Stays -1 when the exception came before getResponseCode, so the failure log then shows
		// -1.
		int responseCode = -1;

		for (int i = 0; i < request.getRetryTimes(); i++) {
			try {
				// each attempt starts from the bare url so the query is appended only once
				url = request.getUrl();
				long startTime = System.currentTimeMillis();
				if (request.getRequestParams() != null) {
					String param = HttpUtil.createGetParams(request.getRequestParams());
					if (!TextUtils.isEmpty(param)) {
						// For example, a parameter string "a=1" turns the request url into
						// "<url>?a=1".
						url += "?" + param;
					}
				}

				connection = getURLConnection(context, url, request.getConnProperty());

				connection.setRequestMethod("GET");
				connection.setReadTimeout(TIMEOUT);
				connection.setConnectTimeout(TIMEOUT);

				fillHeader(connection, request.getHeaderInfo());

				connection.connect();
				responseCode = connection.getResponseCode();

				// encoding
				String contentEncoding = connection.getContentEncoding();
				response = new Response();
				response.setContentEncoding(contentEncoding);
				response.setStatusCode(responseCode);
				
				// Looked up by exact, case-sensitive header name through getHeaderValue. Only a
				// non-empty value replaces whatever Response holds by default.
				String encryType = getHeaderValue(connection, Response.ENCRY_STATUS);
				if (!TextUtils.isEmpty(encryType)) {
					response.setEncryType(encryType);
				}
				
				String gzipType = getHeaderValue(connection, Response.GZIP_TYPE);
				// When the server sends no gzipType header, GZIP_TYPE_YES is kept as the default.
				response.setGzipType(Response.GZIP_TYPE_YES);
				if (!TextUtils.isEmpty(gzipType)) {
					response.setGzipType(gzipType);
				}
				
				
				// The content stream is attached only for 200 and is not read here. Other statuses
				// return a Response with a status but no content.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = connection.getInputStream();

					// The test is a case-insensitive substring match, so "x-gzip" also triggers
					// decompression.
					if (contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") != -1) {
						inputStream = new GZIPInputStream(inputStream);
					}

					response.setContent(inputStream);

				}

				long time = (System.currentTimeMillis() - startTime);
				// Logs only attempts over 10 seconds. The timing ends after the headers, because
				// the body is not read inside this method.
				if (time > 10 * 1000l) {
					logger.e("request url[" + url + "] too long\uff0ctime:" + (time / 1000) + "s");
				}

				return response;
			} catch (Exception e) {
				// Releases the failed connection before the next attempt. The log shows the
				// attempt number counting from 1.
				close();
				logger.e("request url error\uff0curl[" + url + "]\uff0cresponseCode[" + responseCode + "]\uff0ctryTime:" + (i + 1), e);
				HttpUtil.printConnectInfo(context);

			}
		}

		return null;
	}

	/**
	 * Same retry rules as the GET path. The body comes from the form parameters, with getPostData
	 * as a fallback. This path records the content length but does not read the encryption or gzip
	 * type headers.
	 */
	private Response doPostRequest(Context context, Request request) {
		Response response = null;
		String url = request.getUrl();
		int responseCode = -1;

		if (TextUtils.isEmpty(url)) {
			logger.e("do get request invaild\uff0crequest url is null\uff0cplease check");
			return null;
		}
		for (int i = 0; i < request.getRetryTimes(); i++) {
			try {

				long startTime = System.currentTimeMillis();

				// The url is reused unchanged on every attempt, since nothing is appended to it.
				connection = getURLConnection(context, url, request.getConnProperty());

				connection.setRequestMethod("POST"); // 以post方式提交表单，默认get方式
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setReadTimeout(TIMEOUT);
				connection.setConnectTimeout(TIMEOUT);

				fillHeader(connection, request.getHeaderInfo());

				// The body is written after connect through getOutputStream. The request is
				// complete only once getResponseCode runs after the write.
				connection.connect();

				// The raw post data is used only when the parameter map yields an empty string and
				// the raw data is non-empty.
				String postData = HttpUtil.createGetParams(request.getParamMap());
				if (TextUtils.isEmpty(postData) && !TextUtils.isEmpty(request.getPostData())) {
					postData = request.getPostData();
				}
				
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				out.write(postData.getBytes("UTF-8"));
				out.flush();
				out.close();

				responseCode = connection.getResponseCode();

				String contentEncoding = connection.getContentEncoding();

				response = new Response();
				response.setContentEncoding(contentEncoding);
				response.setStatusCode(responseCode);
				
				response.setContentLength(connection.getContentLength());

				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = connection.getInputStream();

					if (contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") != -1) {
						inputStream = new GZIPInputStream(inputStream);
					}
					response.setContent(inputStream);

				}

				long time = (System.currentTimeMillis() - startTime);
				if (time > 10 * 1000l) {
					logger.e("request url[" + url + "] too long\uff0ctime:" + (time / 1000) + "s");
				}

				return response;
			} catch (Exception e) {
				close();
				logger.e("request url error\uff0curl[" + url + "]\uff0cresponseCode[" + responseCode + "]\uff0ctryTime:" + (i + 1), e);
				HttpUtil.printConnectInfo(context);

			}

		}

		return null;
	}

	/**
	 * The proxy is used only when the active network is mobile and the system proxy has a
	 * non-empty host and a positive port. On Wi-Fi, for example, the connection is direct even if
	 * a proxy is set. Property values are turned into text by string concatenation, so a null
	 * value is sent as "null".
	 */
	private HttpURLConnection getURLConnection(Context context, String url, Map<String, Object> conProperty) throws Exception {
		ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		HttpURLConnection conn = null;
		NetworkInfo nInfo = cManager.getActiveNetworkInfo();
		String host = android.net.Proxy.getHost(context);
		int port = android.net.Proxy.getPort(context);
		boolean isProxy = false;
		// use the carrier proxy only on a mobile network
		if (nInfo != null && nInfo.getType() == ConnectivityManager.TYPE_MOBILE && !TextUtils.isEmpty(host) && port > 0) {
			isProxy = true;
		}

		if (isProxy) {
			java.net.Proxy p = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port));
			conn = (HttpURLConnection) new URL(url).openConnection(p);
		} else {
			conn = (HttpURLConnection) new URL(url).openConnection();
		}

		if (conn != null && conProperty != null && conProperty.size() > 0) {
			Set<String> keySet = conProperty.keySet();
			Iterator<String> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				conn.setRequestProperty(key,conProperty.get(key)+"");
			}

		}
		return conn;
	}

	/**
	 * Runs after getURLConnection, and setRequestProperty replaces an earlier value for the same
	 * key. So a header here overrides a connection property of the same name. Empty values are
	 * copied as well.
	 */
	private void fillHeader(HttpURLConnection conn, Map<String, String> headerMap) {
		Set<String> keySet = headerMap.keySet();
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			conn.setRequestProperty(key,headerMap.get(key));
		}

	}

	/**
	 * Returns the first value of the header whose key equals name exactly. It returns null when
	 * the header is absent or its value list is empty. The status line's null key never matches,
	 * because name is non-empty.
	 */
	private String getHeaderValue(HttpURLConnection connection, String name) {

        Map<String, List<String>> headers = connection.getHeaderFields();

        if (headers == null || TextUtils.isEmpty(name)) {
            return null;
        }

		String value =null;
		Set<String> keySet = headers.keySet();
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if(name.equals(key)){
				List<String> values=headers.get(key);
				if(values!=null&&values.size()>0){
					value=values.get(0);
					break;
				}

			}
		}

		return value;
	}


	/**
	 * Any disconnect exception is swallowed and the field is cleared, so close can run repeatedly,
	 * including after a failed attempt.
	 */
	@Override
	public void close() {
		try {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		} catch (Exception e) {
		}

	}

}
