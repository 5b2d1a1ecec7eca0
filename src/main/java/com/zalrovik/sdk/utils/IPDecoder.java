/*
 * Decodes a Base64 string and reads the bytes as UTF-8 text, returning null instead of throwing
 * when decoding fails.
 */
package com.zalrovik.sdk.utils;

import android.util.Base64;
import android.util.Log;

/**
 * IP地址解码器 - 用于解码Base64编码的IP
 */
public class IPDecoder {
    
    private static final String TAG = "IPDecoder";
    
    /**
     * 解码IP地址
     * @param encodedIP 编码后的IP字符串
     * @return 解码后的IP字符串，解码失败返回null
     */
    public static String decodeIP(String encodedIP) {
        try {
            // 使用Base64解码
            byte[] decodedBytes = Base64.decode(encodedIP, Base64.DEFAULT);
            return new String(decodedBytes, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Failed to decode IP: " + e.getMessage());
            return null;
        }
    }
}
