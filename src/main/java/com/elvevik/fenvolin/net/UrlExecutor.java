/*
 * Performs a Request over HttpURLConnection and turns the reply into a Response. execute picks the
 * GET or POST path by the request method. Each path loops up to getRetryTimes times: it opens a
 * connection through getURLConnection, which applies the system proxy on mobile networks and the
 * connection properties, calls fillHeader, sends the request, and returns on the first attempt
 * that throws nothing, whatever the HTTP status. The open connection is kept in a field so close
 * can disconnect it, so one instance handles one call at a time. Null comes back when the url is
 * empty, every attempt throws, or the method is unknown.
 */
package com.elvevik.fenvolin.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class UrlExecutor implements IRequesterExecutor {

	/**
	 * Applied in milliseconds to both connect and read; a third of it, 10000 ms, is the threshold
	 * for the slow-request log.
	 */
	public static final int TIMEOUT = 30000;

	private static final ILogger logger = LoggerFactory.getLogger("request");

	/**
	 * Shared by both request paths and close; a new call overwrites the previous connection
	 * without disconnecting it.
	 */
	private HttpURLConnection connection;

	private Response doGetRequest(Context context, Request requestBean) {
		Response response = null;
		StringBuilder urlBuilder = new StringBuilder();
		int responseCode = -1;
		String url = requestBean.getUrl();
		if (!TextUtils.isEmpty(url)) {
			// Only an exception leads to another attempt; a non-200 reply returns at once without
			// retrying.
			for (int i = 0; i < requestBean.getRetryTimes(); ++i) {
				try {
					long startTime = System.currentTimeMillis();
					// rebuild the full url on every attempt
					urlBuilder.setLength(0);
					urlBuilder.append(url);
					// The "?" is appended only when createGetParams returns a non-empty string.
					if (requestBean.getRequestParams() != null) {
						String params = HttpUtil.createGetParams(requestBean
								.getRequestParams());
						if (!TextUtils.isEmpty(params)) {
							urlBuilder.append("?").append(params);
						}
					}
					connection = getURLConnection(context,
							urlBuilder.toString(), requestBean.getConnProperty());
					connection.setRequestMethod("GET");
					connection.setReadTimeout(TIMEOUT);
					connection.setConnectTimeout(TIMEOUT);
					fillHeader(connection, requestBean.getHeaderInfo());
					connection.connect();
					responseCode = connection.getResponseCode();
					String contentEncoding = connection.getContentEncoding();
					response = new Response();
					response.setContentEncoding(contentEncoding);
					response.setStatusCode(responseCode);
					// Any other code returns a Response with null content, so callers must check
					// getStatusCode before reading the body.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = connection.getInputStream();
						// The check is a case-insensitive substring test, so "GZIP" and "x-gzip"
						// both trigger decompression.
						if (contentEncoding != null
								&& contentEncoding.toLowerCase().indexOf("gzip") != -1) {
							inputStream = new GZIPInputStream(inputStream);
						}
						response.setContent(inputStream);
					}

					long cost = System.currentTimeMillis() - startTime;
					// For example, a cost of 12500 ms exceeds 10000 and is logged as "12s",
					// because the integer division drops the fraction.
					if (cost > TIMEOUT / 3) {
						logger.e("request url[" + urlBuilder + "] too long，time:" + cost / 1000 + "s");
					}
					return response;
				} catch (Exception e) {
					// Disconnects the failed connection before the next attempt; the exception is
					// only logged, never rethrown.
					close();
					logger.e("request url error，url[" + urlBuilder
							+ "]，responseCode[" + responseCode + "]，tryTime:"
							+ (i + 1) + "", e);
					HttpUtil.printConnectInfo(context);
					continue;
				}
			}

		} else {
			logger.e("do get request invaild，request url is null，please check");
		}
		return null;
	}

	private Response doPostRequest(Context context, Request requestData) {
		Response response = null;
		int responseCode = -1;
		String url = requestData.getUrl();
		if (!TextUtils.isEmpty(url)) {
			for (int i = 0; i < requestData.getRetryTimes(); ++i) {
				try {
					long startTime = System.currentTimeMillis();
					connection = getURLConnection(context, url,
							requestData.getConnProperty());
					connection.setRequestMethod("POST");
					// Output must be enabled before getOutputStream can be used to write the body.
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					connection.setReadTimeout(TIMEOUT);
					connection.setConnectTimeout(TIMEOUT);
					fillHeader(connection, requestData.getHeaderInfo());
					connection.connect();
					// The parameter map is form-encoded with the same helper that builds GET query
					// strings; postData is used only when that result is empty.
					String params = HttpUtil.createGetParams(requestData
							.getParamMap());
					if (TextUtils.isEmpty(params)
							&& !TextUtils.isEmpty(requestData.getPostData())) {
						params = requestData.getPostData();
					}
					DataOutputStream dos = new DataOutputStream(
							connection.getOutputStream());
					dos.write(params.getBytes("UTF-8"));
					dos.flush();
					dos.close();
					responseCode = connection.getResponseCode();

					String contentEncoding = connection.getContentEncoding();
					response = new Response();
					response.setContentEncoding(contentEncoding);
					response.setStatusCode(responseCode);
					// Only this path records the length.
					response.setContentLength(connection.getContentLength());

					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = connection.getInputStream();
						if (contentEncoding != null
								&& contentEncoding.toLowerCase().indexOf("gzip") != -1) {
							inputStream = new GZIPInputStream(inputStream);
						}
						response.setContent(inputStream);
					}
					long cost = System.currentTimeMillis() - startTime;
					if (cost > TIMEOUT / 3) {
						logger.e("request url[" + url + "] too long，time:" + cost / 1000
								+ "s");
					}
					return response;
				} catch (Exception e) {
					close();
					logger.e("request url error，url[" + url + "]，responseCode["
							+ responseCode + "]，tryTime:" + (i + 1) + "", e);
					HttpUtil.printConnectInfo(context);
					continue;
				}
			}

		} else {
			logger.e("do get request invaild，request url is null，please check");
		}
		return null;
	}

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

	@Override
	public Response execute(Context context, Request requestBean) {
		Response response = null;
		// Any method value other than the two constants leaves response null.
		if (requestBean.getRequestMethod() == Request.METHOD_GET) {
			response = this.doGetRequest(context, requestBean);
		} else if (Request.METHOD_POST == requestBean.getRequestMethod()) {
			response = this.doPostRequest(context, requestBean);
		}
		return response;
	}

	private HttpURLConnection getURLConnection(Context context, String url,
			Map<String, Object> conProperty) throws Exception {
		boolean isNeedProxy = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netWorkInfo = connectivityManager.getActiveNetworkInfo();
		String proxyHost = Proxy.getHost(context);
		int proxyPort = Proxy.getPort(context);
		// The system proxy is used only on a mobile network and only when both host and port are
		// set.
		if (netWorkInfo != null && netWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE
				&& !TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
			isNeedProxy = true;
		}
		HttpURLConnection conn;
		if (isNeedProxy) {
			java.net.Proxy p = new java.net.Proxy(java.net.Proxy.Type.HTTP,
					new InetSocketAddress(proxyHost, proxyPort));
			conn = (HttpURLConnection) new URL(url).openConnection(p);
		} else {
			conn = (HttpURLConnection) new URL(url).openConnection();
		}
		// Each value is turned into text by string concatenation, so a null value is sent as the
		// text "null".
		if (conn != null && conProperty != null && conProperty.size() > 0) {
			Set<String> keySet = conProperty.keySet();
			Iterator<String> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				conn.setRequestProperty(key, "" + conProperty.get(key));
			}
		}
		return conn;
	}

	private void fillHeader(HttpURLConnection conn,
			Map<String, String> headerMap) {
		// headerMap must be non-null; Request creates it in its constructor. Because this runs
		// after getURLConnection, setRequestProperty replaces any connection property with the
		// same key.
		Set<String> keySet = headerMap.keySet();
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			conn.setRequestProperty(key, headerMap.get(key));
		}
	}
}
