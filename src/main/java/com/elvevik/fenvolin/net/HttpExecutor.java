/*
 * Sends GET and POST requests as Apache HttpClient request objects executed by HttpManager, and
 * converts the reply into a Response. execute picks the method. Each method retries on exception
 * up to the request's retry count. It builds a request with fixed default headers, lays the
 * request's own headers over them with fillHeader, and returns the first reply that has both a
 * status line and an entity. A 200 reply carries the entity stream, wrapped in GZIPInputStream
 * when Content-Encoding mentions gzip. Other statuses abort the request and carry no content.
 * close does nothing; cleanup happens through abort.
 */
package com.elvevik.fenvolin.net;

import android.content.Context;
import android.text.TextUtils;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;

public class HttpExecutor implements IRequesterExecutor {

	/**
	 * Protected so subclasses log to the same "request" logger.
	 */
	protected static final ILogger logger = LoggerFactory.getLogger("request");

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
	 * A missing status line or entity returns null at once, with no further attempt. Only
	 * exceptions lead to a retry, and an empty retry count returns null.
	 */
	public Response doGetRequest(Context context, Request request) {
		String url = request.getUrl();
		if (TextUtils.isEmpty(url)) {
			logger.e("do get request invaild\uff0crequest url is null\uff0cplease check");
			return null;
		}

		HttpGet httpGet = null;
		int responseCode = -1;

		for (int i = 0; i < request.getRetryTimes(); i++) {
			try {
                    // each attempt starts from the bare url so the query is appended only once
                    url = request.getUrl();
                    long time = System.currentTimeMillis();
                    if (request.getRequestParams() != null) {
                        String param = HttpUtil.createGetParams(request.getRequestParams());
                        if (!TextUtils.isEmpty(param)) {
                            url += "?" + param;
                            url = url.replaceAll("\\?&", "?");
                        }
                    }

                    logger.d("reqeust[get]:" + url);
                    httpGet = createHttpGet(url);
                    fillHeader(httpGet, request.getHeaderInfo());

                    // Any exception thrown here goes to the catch below and on to the next
                    // attempt.
                    HttpResponse response = HttpManager.execute(context, httpGet);

                    StatusLine status = response.getStatusLine();
                    if (status == null) {
                        httpGet.abort();
                        logger.e("StatusLine is null\uff0curl[" + url + "]");
                        return null;
                    }

                    HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        httpGet.abort();
                        logger.e("HttpEntity is null\uff0curl[" + url + "]");
                        return null;
                    }

                    responseCode = status.getStatusCode();

                    // encoding
                    String contentEncoding = null;
                    Header firstHeader = entity.getContentEncoding();
                    if (firstHeader != null) {
                        contentEncoding = firstHeader.getValue();
                    }

                    Response resp = new Response();
                    resp.setStatusCode(responseCode);
                    resp.setContentEncoding(contentEncoding);
                    resp.setContentLength(entity.getContentLength());

                    // Only a 200 keeps the entity stream. Any other status is recorded through
                    // setResponseStatus as well, and the request is aborted so its connection is
                    // released without reading a body.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream is = entity.getContent();
                        if (contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") != -1) {
                            is = new GZIPInputStream(is);
                        }
                        resp.setContent(is);
                    } else {
                        resp.setResponseStatus(responseCode);
                        httpGet.abort();
                    }

                    long elapse = (System.currentTimeMillis() - time);
                    if (elapse > 10 * 1000l) {
                        logger.e("request url[" + url + "] too long\uff0ctime:" + (elapse / 1000) + "s");
                    }
                    return resp;
			} catch (Exception e) {
				// This close is the empty override, so the actual cleanup is the abort below.
				close();
				logger.e("request url error\uff0curl[" + url + "]\uff0cresponseCode[" + responseCode + "]\uff0ctryTime:" + (i + 1), e);
				HttpUtil.printConnectInfo(context);
				if (httpGet != null) {
					httpGet.abort();
				}
				e.printStackTrace();
			}
		}

		return null;
	}

    /**
     * Chooses the body in this order: explicit post data first, then the request parameters. The
     * parameters are form-encoded or joined raw depending on isShouldUrlEncode. Parameters with
     * empty values are dropped either way.
     */
    public Response doPostRequest(Context context, Request request) {
		String url = request.getUrl();
		if (TextUtils.isEmpty(url)) {
			logger.e("do post request invaild\uff0crequest url is null\uff0cplease check");
			return null;
		}

		HttpPost httpPost = null;
		int responseCode = -1;

		for (int i = 0; i < request.getRetryTimes(); i++) {
			try {
                    long time = System.currentTimeMillis();
                    httpPost = createHttpPost(request);
                    fillHeader(httpPost, request.getHeaderInfo());

                    String postData = request.getPostData();
                    if (TextUtils.isEmpty(postData) && request.getRequestParams() != null) {
                        List<NameValuePair> formparams = getPostParams(request.getRequestParams());
                        if (request.isShouldUrlEncode()) {
                        	// Form encoding, so for example {"q":"a b"} becomes "q=a+b".
                        	postData = URLEncodedUtils.format(formparams, "UTF-8");	
                        } else {
                        	// Joined without escaping, so {"q":"a b"} becomes "q=a b".
                        	postData = getPostParamsNoneEncode(request.getRequestParams());
                        }
                        
                    }

                    // When no body text results, no entity is attached and the POST goes out
                    // without a body.
                    if (!TextUtils.isEmpty(postData)) {
                        StringEntity postEntity = new StringEntity(postData, "UTF-8");
                        // This content type is set even when the body is raw text or explicit post
                        // data.
                        postEntity.setContentType("application/x-www-form-urlencoded");
                        httpPost.setEntity(postEntity);
                    }

                    logger.d("reqeust[post]:" + url + " postData:[" + postData + "]");
                    HttpResponse response = HttpManager.execute(context, httpPost);

                    StatusLine status = response.getStatusLine();
                    if (status == null) {
                        httpPost.abort();
                        logger.e("StatusLine is null\uff0curl[" + url + "]");
                        return null;
                    }

                    HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        httpPost.abort();
                        logger.e("HttpEntity is null\uff0curl[" + url + "]");
                        return null;
                    }

                    Response resp = new Response();
                    // encoding
                    String contentEncoding = null;
                    Header firstHeader = entity.getContentEncoding();
                    if (firstHeader != null) {
                        contentEncoding = firstHeader.getValue();
                    }

                    responseCode = status.getStatusCode();
                    resp.setStatusCode(responseCode);
                    resp.setContentEncoding(contentEncoding);

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream is = entity.getContent();
                        if (contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") != -1) {
                            is = new GZIPInputStream(is);
                        }
                        resp.setContent(is);
                    } else {
                        // Unlike the GET path, a non-200 status is not passed to setResponseStatus
                        // here; the request is only aborted.
                        httpPost.abort();
                    }

                    long elapse = (System.currentTimeMillis() - time);
                    if (elapse > 10 * 1000l) {
                        logger.e("request url[" + url + "] too long\uff0ctime:" + (elapse / 1000) + "s");
                    }

                    return resp;
			} catch (Exception e) {
				close();
				logger.e("request url error\uff0curl[" + url + "]\uff0cresponseCode[" + responseCode + "]\uff0ctryTime:" + (i + 1), e);
				HttpUtil.printConnectInfo(context);
				if (httpPost != null) {
					httpPost.abort();
				}
				e.printStackTrace();
			}

		}

		return null;
	}

	/**
	 * Skips null or empty values. setHeader replaces any header of the same name, so these values
	 * override the defaults set by createHttpGet and createHttpPost.
	 */
	protected void fillHeader(AbstractHttpMessage request, Map<String, String> headerMap) {
		Set<String> keySet = headerMap.keySet();
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = headerMap.get(key);
			if (!TextUtils.isEmpty(value)) {
				request.setHeader(key, value);
			}

		}
	}

	/**
	 * Pairs follow the map's iteration order. Entries with null or empty values are left out.
	 */
	protected List<NameValuePair> getPostParams(Map<String, String> postParams) {
	    List<NameValuePair> params = new ArrayList<NameValuePair>();

		Set<String> keySet = postParams.keySet();
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = postParams.get(key);
			if (!TextUtils.isEmpty(value)) {
				params.add(new BasicNameValuePair(key, value));
			}
		}
		return params;
	}

	/**
	 * For example, {a:"1", b:"", c:"3"} gives "a=1&c=3", in map iteration order. The separator is
	 * added only when the buffer already has text, so a skipped first entry leaves no leading "&".
	 */
	private String getPostParamsNoneEncode(Map<String, String> postParams) {
		StringBuffer sbf = new StringBuffer();
		Set<String> keySet = postParams.keySet();
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = postParams.get(key);
			if (!TextUtils.isEmpty(value)) {
				if (sbf.length() > 0) {
					sbf.append("&");
				}
				sbf.append(key + "=" + value);
			}
		}
		return sbf.toString();
		
	}

	/**
	 * Nothing to release here; each request is aborted inside the request methods.
	 */
	@Override
	public void close() {

	}

	/**
	 * Default headers for every GET. fillHeader can later replace any of them with a request
	 * header of the same name.
	 */
	private HttpGet createHttpGet(String url) {
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("Accept-Encoding", "elvevik-zip");
		httpGet.setHeader("Content-Encoding", "elvevik-zip");
		httpGet.setHeader("Accept", "*/*");
		httpGet.setHeader("Accept-Language", "en-us");
		return httpGet;
	}

	/**
	 * Uses the request url unchanged; unlike GET, no query string is appended.
	 */
	protected HttpPost createHttpPost(Request request) {
		HttpPost httpPost = new HttpPost(request.getUrl());
		httpPost.setHeader("Accept-Encoding", "elvevik-zip");
        httpPost.setHeader("Content-Encoding", "elvevik-zip");
		httpPost.setHeader("Accept", "*/*");
		httpPost.setHeader("Accept-Language", "en-us");
		return httpPost;
	}
}
