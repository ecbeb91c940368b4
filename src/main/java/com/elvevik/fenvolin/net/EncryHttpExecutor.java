/*
 * Sends a POST whose headers declare the encryption flag and the custom zip encoding, and wraps
 * the reply in a Response. Each attempt builds a fresh HttpPost through createHttpPost, fills its
 * headers and body from the Request, and executes it through HttpManager. The encryption and gzip
 * markers are read with getHeaderValue. Only an exception leads to another attempt; any received
 * reply, even a non-200 one, ends the loop. When the server reports failed decryption, the whole
 * call restarts with encryption off.
 */
package com.elvevik.fenvolin.net;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;

/**
 * 加密网络框架访问
 * 
 *
 */
public class EncryHttpExecutor extends HttpExecutor{
   
	public EncryHttpExecutor(){}
	
    @Override
    public Response doPostRequest(Context context, Request request){
    	
        String url = request.getUrl();
        if(TextUtils.isEmpty(url)){
            logger.e("do post request invaild，request url is null，please check");
            return null;
        }
        Response serResponse = null;
        HttpPost httpPost = null;
        // Stays -1 in the log messages when the failure happens before a status line is read.
        int statusCode = -1;
        
        // If getRetryTimes() is zero or negative the loop never runs and null is returned.
        for (int i = 0; i < request.getRetryTimes(); i++) {
			try {
				long time = System.currentTimeMillis();
				
				httpPost = createHttpPost(request);
				fillHeader(httpPost,request.getHeaderInfo());
				String postData = request.getPostData();
				Map<String,String> params = request.getRequestParams();
				
				// An explicit post body wins; otherwise the parameter map is URL-encoded as UTF-8
				// form data. For an EncryRequest, that map is the edata field plus any Base64
				// attachments.
				if(TextUtils.isEmpty(postData) && params != null){
					List<NameValuePair> nameValuePair = getPostParams(params);
					postData = URLEncodedUtils.format(nameValuePair, "UTF-8");
				}
				
				if(!TextUtils.isEmpty(postData)){
					StringEntity strEntity = new StringEntity(postData,"UTF-8");
					strEntity.setContentType("application/x-www-form-urlencoded");
					httpPost.setEntity(strEntity);
				}

    	        HttpResponse httpResponse = HttpManager.execute(context,httpPost);
    	        StatusLine statusLine = httpResponse.getStatusLine();
    			// A missing status line, or a missing entity below, aborts and returns null at
    			// once without using the remaining attempts.
    			if(statusLine == null){
    				httpPost.abort();
    				logger.e("StatusLine is null，url["+url+"]");
    				return null;
    			}
    		
    			HttpEntity httpEntity = httpResponse.getEntity();
    			
    			if(httpEntity == null) {
    				httpPost.abort();
    				logger.e("HttpEntity is null，url["+url+"]");
    				return null;
    			}

                serResponse = new Response();

				String encryType = getHeaderValue(httpResponse, Response.ENCRY_STATUS);
		
                if(!TextUtils.isEmpty(encryType)){
                    serResponse.setEncryType(encryType);
                }
                
                //服务端解密失败时，不加密重新发送一次
                if (Response.ENCRY_FAIL.equals(serResponse.getEncryType())) {
                	logger.e("server decrypt fail，try to send again by express，url:"+request.getUrl());
                	httpPost.abort();
                	// Turning the flag off changes the header createHttpPost sets and, for an
                	// EncryRequest, whether edata is encrypted. The recursive call starts a new
                	// retry count.
                	request.setShouldEncrypt(false);
                	return doPostRequest(context, request);
                }
                
                String gzipType = getHeaderValue(httpResponse, Response.GZIP_TYPE);
                if(!TextUtils.isEmpty(gzipType)){
                    serResponse.setGzipType(gzipType);
                }else{
                    // A reply without the gzip header is marked GZIP_TYPE_YES.
                    serResponse.setGzipType(Response.GZIP_TYPE_YES);
                }
                                
                String contentEncoding = null;
                Header contentEncodingHeader = httpEntity.getContentEncoding();
                if(contentEncodingHeader != null){
                    contentEncoding = contentEncodingHeader.getValue();
                }
                
                statusCode = statusLine.getStatusCode();
                
                serResponse.setStatusCode(statusCode);
                serResponse.setContentEncoding(contentEncoding);
                // Only a 200 hands the entity stream to the Response. Any other code is recorded
                // as the response status, the connection is aborted, and the Response is returned
                // without a retry.
                if(statusCode == HttpURLConnection.HTTP_OK){
                    serResponse.setContent(httpEntity.getContent());
                }else{
                    serResponse.setResponseStatus(statusCode);
                    httpPost.abort();
                }
                
                // The time covers the whole attempt; over 10000 ms it is only logged, and the
                // response is still returned.
                time = System.currentTimeMillis() - time;
        		//超过10秒显示超时
        		if(time > 10000) {
        			logger.e("request url["+url+"] too long，time:"+(time/1000)+"s");
        		}
        		return serResponse;
			} catch (UnknownHostException e) {
				close();
				logger.e("request url error，url["+url+"]，responseCode["+statusCode+"]，tryTime:"+(i+1),e);
				HttpUtil.printConnectInfo(context);
				if (httpPost != null) {
					httpPost.abort();
				}
				e.printStackTrace();
				// Each failed attempt replaces serResponse, so after the last one the caller gets
				// UNCONNECTION for an unknown host or SERVERERROR for any other exception.
				serResponse = new Response();
				serResponse.setResponseStatus(Response.RESPONSE_STATUS_UNCONNECTION);
			} catch (Exception e) {
				close();
				logger.e("request url error，url["+url+"]，responseCode["+statusCode+"]，tryTime:"+(i+1),e);
				HttpUtil.printConnectInfo(context);
				if (httpPost != null) {
					httpPost.abort();
				}
				e.printStackTrace();
				serResponse = new Response();
				serResponse.setResponseStatus(Response.RESPONSE_STATUS_SERVERERROR);
			}
		}
        return serResponse;
    }
    
	@Override
	protected HttpPost createHttpPost(Request request) {
		HttpPost httpPost = new HttpPost(request.getUrl());
		httpPost.setHeader("Accept", "*/*");
		httpPost.setHeader("Accept-Encoding", "elvevik-zip");
		httpPost.setHeader("Content-Encoding", "elvevik-zip");
		httpPost.setHeader("Accept-Language", "en-us");
		if(request.isShouldEncrypt()){
			httpPost.setHeader(Request.ENCRY_TYPE, Request.ENCRY_TYPE_YES);
		}else{
			httpPost.setHeader(Request.ENCRY_TYPE, Request.ENCRY_TYPE_NO);
		}
		// The request always declares GZIP_TYPE_NO, while Accept-Encoding still lists the custom
		// zip encoding.
		httpPost.setHeader(Request.GZIP_TYPE, Request.GZIP_TYPE_NO);
		return httpPost;
	}


    private String getHeaderValue(HttpResponse response, String key){
        
        // Matches names case-insensitively and returns the first match; null when the key is empty
        // or no header has it.
        Header[] headers = response.getAllHeaders();
        if(headers != null && !TextUtils.isEmpty(key)){
            for(int i = 0;i < headers.length; i++){
                if(headers[i].getName().equalsIgnoreCase(key)){
                    return headers[i].getValue();
                }
            }
        }
        return null;
    }
    
}
