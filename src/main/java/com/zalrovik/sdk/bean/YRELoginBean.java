/*
 * Immutable holder for the four string values of a login result, set once in the constructor and
 * read through getters; values are kept as given, null included.
 */
package com.zalrovik.sdk.bean;

/**
 * 登录结果：账号、时间戳、站点代码、校验码。
 */
public class YRELoginBean {
    private final String uid;
    private final String t;
    private final String scd;
    private final String ck;

    public YRELoginBean(String uid, String t, String scd, String ck) {
        this.uid = uid;
        this.t = t;
        this.scd = scd;
        this.ck = ck;
    }

    public String getUid() {
        return uid;
    }

    public String getT() {
        return t;
    }

    public String getScd() {
        return scd;
    }

    public String getCk() {
        return ck;
    }
}
