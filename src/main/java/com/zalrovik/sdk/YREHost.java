/*
 * Holds the service endpoint URLs the SDK uses, built once by joining AppInfoConfig hosts and path
 * segments when the class is first loaded. Main URLs start with HOST, backup ones start with
 * BACKUP_HOST and use the matching ip_ path segment, and web pages start with CDN.
 */
package com.zalrovik.sdk;

import com.zalrovik.sdk.config.AppInfoConfig;

public class YREHost {

    /**
     * Static initializers run in textual order, so these bases must stay above the URLs built from
     * them; the URLs copy the values, so reassigning HOST later leaves them unchanged.
     */
    public static String HOST = AppInfoConfig.host;
    public static String BACKUP_HOST = AppInfoConfig.backup_host;
    public static String CDN = AppInfoConfig.cdn;
    public static String GC = AppInfoConfig.gameCode;
    public static String LANG = AppInfoConfig.lang;

    /**
     * 登录
     */
    public static String YF_LOGIN = HOST + AppInfoConfig.yf_login + "/login/v3/logininit";
    //android 登录页
    public static String YF_ANDROID_LOGIN = CDN + "gc_file/webLogin/loginAds/index.html?";
    //android 本地登录页
    public static String YF_ANDROID_LOCAL = CDN + "gc_file/auditLogin/index.html?";

    /**
     * 支付
     */
    public static String YF_PAY = HOST + AppInfoConfig.yf_pay + "/iapGc/" + AppInfoConfig.pay_type + "/init";
    //备份ip
    public static String YF_BACK_UP_PAY = BACKUP_HOST + AppInfoConfig.ip_pay + "/iapGc/" + AppInfoConfig.pay_type + "/init";
    //支付初始化
    public static String YF_PAY_CREATE_ORDER = HOST + AppInfoConfig.yf_pay + "/iapGc/" + AppInfoConfig.pay_type + "/inapp/init.do";
    //支付回调
    public static String YF_CALLBACK = HOST + AppInfoConfig.yf_pay + "/iapGc/" + AppInfoConfig.pay_type + "/callback";
    /**
     * 初始化
     */
    public static String YF_INIT = HOST + AppInfoConfig.yf_appsmobile + "/odc/initVersion.do";
    /**
     * Same path as YF_INIT on the backup host, with ip_appsmobile in place of yf_appsmobile.
     */
    public static String YF_BACKUP_INIT = BACKUP_HOST + AppInfoConfig.ip_appsmobile + "/odc/initVersion.do";
    /**
     * 感知
     */
    public static String YF_TRACK_EVENT = HOST + AppInfoConfig.tracesdk + "/trace/event.do";

    /**
     * Backup counterpart of YF_TRACK_EVENT, built from ip_tracesdk.
     */
    public static String YF_BACKUP_TRACK_EVENT = BACKUP_HOST + AppInfoConfig.ip_tracesdk + "/trace/event.do";
    /**
     * 上报角色信息
     */
    public static String YF_REPOST_ROLE = HOST + "role/log.do";
    /**
     * 渠道投放埋点
     */
    public static String YF_TRACK_ATTRIBUTION_EVENT = HOST + AppInfoConfig.tracesdk + "/trace/attribution.do";
    /**
     * 渠道投放缓存
     */
    public static String YF_REPOST_DELUSERCACHE = HOST + AppInfoConfig.yf_login + "/login/delUserCache.do";

    public static String YF_CHECK_IS_PAY_FRIST = HOST + AppInfoConfig.yf_apps + "/pay/payInfo.do";
    //社区
    public static String YF_Community = HOST + AppInfoConfig.yf_appsmobile + "/odc/chekOpenPage.do";

    /**
     * These three are taken whole from AppInfoConfig, with no HOST or CDN prefix.
     */
    public static String YF_SERVER_URL = AppInfoConfig.yf_server_url;
    public static String YF_COMMUNITY_URL = AppInfoConfig.yf_community_url;
    public static String YF_COMPLAINT_URL = AppInfoConfig.yf_complaint_url;
    /**
     * Ends with '?' so callers can append a query string directly.
     */
    public static String YF_AIHELP_URL = CDN + "customer_service/index.html?";

    public static String INTERNAL_PACKAGE = "";

}
