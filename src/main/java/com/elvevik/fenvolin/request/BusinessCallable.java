package com.elvevik.fenvolin.request;

import android.content.Context;

import com.elvevik.fenvolin.cache.InterruptCallable;
import com.elvevik.fenvolin.net.EncryHttpExecutor;
import com.elvevik.fenvolin.net.EncryRequest;
import com.elvevik.fenvolin.net.HttpExecutor;
import com.elvevik.fenvolin.net.HttpUtil;
import com.elvevik.fenvolin.net.IRequesterExecutor;
import com.elvevik.fenvolin.net.Request;
import com.elvevik.fenvolin.net.Response;

/**
 * 执行网络请求：加密请求走EncryHttpExecutor，普通请求走HttpExecutor
 */
public class BusinessCallable extends InterruptCallable<Response.ResponseResult> {
    private Context mContext;
    private Request mRequest;

    public BusinessCallable(Context context, Request request) {
        mContext = context;
        mRequest = request;
    }

    @Override
    protected Response.ResponseResult doAction() {
        Response.ResponseResult result = new Response.ResponseResult();
        IRequesterExecutor executor = mRequest instanceof EncryRequest ? new EncryHttpExecutor()
                : new HttpExecutor();
        try {
            Response response = executor.execute(mContext, mRequest);
            if (response == null) {
                result.responseStatus = Response.RESPONSE_STATUS_OTHER;
            } else if (response.getResponseStatus() == Response.RESPONSE_STATUS_OK) {
                result.responseContent = new String(HttpUtil.toByteArray(response), "UTF-8");
                result.responseStatus = Response.RESPONSE_STATUS_OK;
            } else if (response.getResponseStatus() == Response.RESPONSE_STATUS_UNCONNECTION) {
                result.responseStatus = Response.RESPONSE_STATUS_UNCONNECTION;
            } else {
                result.responseStatus = Response.RESPONSE_STATUS_SERVERERROR;
            }
        } catch (Exception e) {
            result.responseStatus = Response.RESPONSE_STATUS_SERVERERROR;
        } finally {
            executor.close();
        }
        return result;
    }
}
