/*
 * Process-wide holder for two advertising identifiers that never returns null: both start empty,
 * and the setters turn null into an empty string.
 */
package com.zalrovik.sdk.bean;

/**
 * 广告标识：Google 广告 id（设备 id）与 Adjust adid。
 */
public class YREAdBean {
    private static String googleAdId = "";
    private static String adid = "";

    public static String getGoogleAdId() {
        return googleAdId;
    }

    public static void setGoogleAdId(String googleAdId) {
        YREAdBean.googleAdId = googleAdId == null ? "" : googleAdId;
    }

    public static String getAdid() {
        return adid;
    }

    public static void setAdid(String adid) {
        YREAdBean.adid = adid == null ? "" : adid;
    }
}
