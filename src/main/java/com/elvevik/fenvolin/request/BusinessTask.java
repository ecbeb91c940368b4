package com.elvevik.fenvolin.request;

import android.content.Context;

import com.elvevik.fenvolin.cache.InterruptExceuteTask;
import com.elvevik.fenvolin.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 业务请求任务：执行完成后解析返回的JSON并回调
 */
public class BusinessTask extends InterruptExceuteTask<Response.ResponseResult> {
    private IResponseHandle mHandle;

    public BusinessTask(Context context, String taskName, String tag, BusinessCallable callable,
            IResponseHandle handle) {
        super(context, taskName, tag, callable);
        mHandle = handle;
    }

    @Override
    public int getTaskType() {
        return TASKTYPE_BUSINESS;
    }

    @Override
    protected void done() {
        if (isCancelled()) {
            return;
        }
        Response.ResponseResult result;
        try {
            result = get();
        } catch (Exception e) {
            logger.e("business task error", e);
            mHandle.onFail(new ResponseError(Response.RESPONSE_STATUS_OTHER));
            return;
        }
        if (result.responseStatus != Response.RESPONSE_STATUS_OK) {
            mHandle.onFail(new ResponseError(result.responseStatus));
            return;
        }
        Object parsed;
        try {
            Object data = mHandle.isResponseJsonArray() ? new JSONArray(result.responseContent)
                    : new JSONObject(result.responseContent);
            parsed = mHandle.parseResponse(data);
        } catch (Exception e) {
            logger.e("parse response error", e);
            mHandle.onFail(new ResponseError(Response.RESPONSE_STATUS_OTHER));
            return;
        }
        mHandle.onSuccess(parsed);
    }

    public interface IResponseHandle {
        Object parseResponse(Object response) throws Exception;

        boolean isResponseJsonArray();

        boolean shouldEncry();

        void onSuccess(Object response);

        void onFail(ResponseError error);
    }
}
