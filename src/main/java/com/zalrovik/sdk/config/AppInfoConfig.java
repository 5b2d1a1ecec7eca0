/*
 * Public mutable static strings for host, CDN, game code, language and service URL settings,
 * together with their backup and IP-based alternatives; each starts as an empty string.
 */
package com.zalrovik.sdk.config;

/**
 * SDKConfig.json 的内容，由 AessetsUtils 填入，YREHost 首次使用时读取。
 */
public class AppInfoConfig {
    public static String host = "";
    public static String cdn = "";
    public static String gameCode = "";
    public static String lang = "";
    public static String yf_login = "";
    public static String yf_pay = "";
    public static String backup_host = "";
    public static String backup_cdn = "";
    public static String yf_appsmobile = "";
    public static String yf_apps = "";
    public static String yf_server_url = "";
    public static String yf_community_url = "";
    public static String yf_complaint_url = "";
    public static String pay_type = "";
    public static String platform = "";
    public static String static_server = "";
    public static String tracesdk = "";
    public static String ip_apps = "";
    public static String ip_appsmobile = "";
    public static String ip_port = "";
    public static String ip_login = "";
    public static String ip_pay = "";
    public static String ip_tracesdk = "";
}
