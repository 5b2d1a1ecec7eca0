package com.zalrovik.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UTM JSON 工具类。
 */
public final class UtmJsonUtils {

    private UtmJsonUtils() {
        // 工具类不允许实例化
        throw new UnsupportedOperationException("Utility class, cannot be instantiated");
    }

    /**
     * 创建紧凑 JSON（仅 channel + referrer 两个字段）。
     *
     * @param channel  渠道号，null 映射为空字符串
     * @param referrer 原始 referrer
     * @return JSON 字符串
     */
    public static String createJsonString(String channel, String referrer) {
        try {
            JSONObject json = new JSONObject();
            // A null channel becomes "" so the key is always present; JSONObject.put with a null
            // value removes the key instead.
            json.put("channel", channel != null ? channel : "");
            json.put("referrer", referrer);
            return json.toString();
        } catch (JSONException e) {
            // 兜底返回空对象
            e.printStackTrace();
            // On failure callers still get parseable JSON, never null.
            return "{}";
        }
    }
}
