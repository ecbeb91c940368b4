package com.elvevik.fenvolin.request;

/**
 * 请求失败信息，错误码同Response.RESPONSE_STATUS_*
 */
public class ResponseError {
    private int mErrorCode;

    public ResponseError(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
