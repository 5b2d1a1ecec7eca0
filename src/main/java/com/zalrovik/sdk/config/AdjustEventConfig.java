/*
 * Mutable static strings holding one app token and one event token per tracked event, all starting
 * empty. Being public and non-final, they can be reassigned at any time, and readers see the last
 * value written. Any slot read before loading returns an empty string.
 */
package com.zalrovik.sdk.config;

/**
 * AdjustConfig.json 的内容：应用 token 与每个事件名对应的事件 token，由 AessetsUtils 填入。
 */
public class AdjustEventConfig {
    public static String APP_TOKEN = "";
    public static String ADJUST_active_100 = "";
    public static String ADJUST_active_50 = "";
    public static String ADJUST_barrier_level = "";
    public static String ADJUST_CALL_LOGIN_KEY = "";
    public static String ADJUST_cdn_30 = "";
    public static String ADJUST_cdn_5 = "";
    public static String ADJUST_cdn_60 = "";
    public static String ADJUST_cdn_failed = "";
    public static String ADJUST_cdn_finish = "";
    public static String ADJUST_chat = "";
    public static String ADJUST_consume_100 = "";
    public static String ADJUST_consume_1000 = "";
    public static String ADJUST_consume_500 = "";
    public static String ADJUST_create_role = "";
    public static String ADJUST_enter_game = "";
    public static String ADJUST_First_recharge = "";
    public static String ADJUST_LOGIN_KEY = "";
    public static String ADJUST_PAY_KEY = "";
    public static String ADJUST_pull_version = "";
    public static String ADJUST_register = "";
    public static String ADJUST_role_Level = "";
    public static String ADJUST_start_cdn = "";
    public static String ADJUST_start_game = "";
    public static String ADJUST_tutorial_complete = "";
    public static String ADJUST_user_retention = "";
    public static String ADJUST_First_recharge_1 = "";
    public static String ADJUST_2 = "";
    public static String ADJUST_3 = "";
}
