/*
 * Static entry points that build a Request or EncryRequest, run it through an executor, and return
 * the body as bytes or as a String. Every path goes through sendRequest, which executes the
 * request, converts the Response with HttpUtil.toByteArray, and closes the executor in a finally
 * block. Any failure comes back as null instead of an exception. Strings are decoded from the
 * bytes with the platform default charset.
 */
package com.elvevik.fenvolin.net;

import android.content.Context;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;

import java.util.Map;

public class HttpHelper {
    private static final ILogger logger = LoggerFactory.getLogger("request"); 
    /**
     * Private so the class cannot be instantiated; it is used only through its static methods.
     */
    private HttpHelper() {
        
    }
    
    /**
     * Leaves the request method at the Request default and runs it on a new HttpExecutor.
     */
    public static String doGet(Context context, String url, Map<String, String> params) {
        byte[] data = sendGet(context, url, params);
        return (data == null ? null : new String(data));
    }
    
    public static String doPost(Context context, String url, Map<String, String> params) {
        byte[] data = sendPost(context, url, params);
        return (data == null ? null : new String(data));
    }
    
    public static String doEncryPost(Context context, String url, Map<String, String> params) {
    	return doEncryPost(context, url, params, null);
    	
    }
    
    /**
     * Builds a POST with the encryption flag set and runs it on a new EncryHttpExecutor. The
     * attachment may be null, which is what the three-argument overload passes.
     */
    public static String doEncryPost(Context context, String url, Map<String, String> params, Map<String, byte[]> attachment) {
    	EncryRequest request = new EncryRequest(url);
    	request.setRequestMethod(Request.METHOD_POST);
    	request.setShouldEncrypt(true);
    	request.setParams(params);
    	request.setAttchment(attachment);
    	byte[] data = sendRequest(context, request, new EncryHttpExecutor());
    	String response = data == null ? null : new String(data);
    	logger.d("response\uff1a" + response);
    	return response;
    	
    	
    }
    
    public static String doGet(Context context, String url) {
        return doGet(context, url, null);
    }
    
    public static String doPost(Context context, String url) {        
        return doPost(context, url, null);
    }
    
    public static byte[] sendGet(Context context, String url) {
        return sendGet(context, url, null);
    }
    
    public static byte[] sendPost(Context context, String url) {
        return sendPost(context, url, null);
    }
    
    public static String doRequest(Context context, Request request, IRequesterExecutor requestExecutor) {
        byte[] data = sendRequest(context, request, requestExecutor);
        String response =  data == null ? null : new String(data);
        logger.d("response\uff1a" + response);
        return response;
    }
    
    
    /**
     * A null params map is passed on as is; the url-only overloads rely on this.
     */
    private static byte[] sendGet(Context context, String url, Map<String, String> params) {
        Request request = new Request(url);
        request.setParams(params);
        return sendRequest(context, request, new HttpExecutor());
    }
    
    /**
     * 有错误就返回null
     */
    public static String sendGet(Context context, String url, 
    		Map<String, String> params, Map<String, String> header) {
    	Request request = new Request(url);
        request.setParams(params);
        request.addHeader(header);
        byte[] data = sendRequest(context, request, new HttpExecutor());
        return data == null ? null : new String(data);    	
    }
    
    private static byte[] sendPost(Context context, String url, Map<String, String> params) {
        Request request = new Request(url);
        request.setRequestMethod(Request.METHOD_POST);
        request.setParams(params);
        return sendRequest(context, request, new HttpExecutor());
    }
    
    /**
     * Returns null for a missing executor, a null response, or any exception from execute or
     * toByteArray, which is logged. The executor is closed whenever it is non-null.
     */
    public static byte[] sendRequest(Context context, Request request, IRequesterExecutor requestExecutor) {
        Response response = null;
        byte[] data = null;
        try {
            if (requestExecutor == null) {
                logger.e("can't find httpexecutor");
                return data;
            }

            response = requestExecutor.execute(context, request);
            
            if (response == null) {
                return data;
            }
            
            // The conversion runs inside the try, so the finally close comes only after the
            // content stream has been read.
            return HttpUtil.toByteArray(response);
        } catch (Exception e) {
            logger.e("request url[" + request.getUrl() + "] error", e);
        } finally {
            if (requestExecutor != null) {
                requestExecutor.close();
            }
        }
        
        return data;
    }
}
