/*
 * Encrypts request bytes by passing them to HttpUtil.encryptAES with a fixed key string.
 */
package com.elvevik.fenvolin.util;

import com.elvevik.fenvolin.net.HttpUtil;

/**
 * 请求数据加密，与EncryRequest相同
 */
public final class SafeUtil {

    private SafeUtil() {
    }

    public static String doEncryptRequestData(byte[] data) throws Exception {
        return HttpUtil.encryptAES(data, "YOUR_AES_KEY");
    }
}
