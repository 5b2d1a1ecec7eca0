/*
 * String keys shared across the SDK: parameter names for server, account and role data, failure
 * tags, and event types passed to reporting calls. For example, APPERROR tags the crash reports
 * sent by CrashHandler, so changing a value changes what is sent, not only what is compiled.
 */
package com.zalrovik.sdk.constant;

public class Constant {

    /**
     * 服务器分区的code
     */
    public static final String SERVERCODE = "servercode";

    /**
     * 服务器分区的名字
     */
    public static final String SERVERNAME = "servername";

    /**
     * 账号
     */
    public static final String PASSPORT = "passport";

    /**
     * 角色级别
     */
    public static final String ROLELEVEL = "rolelevel";

    /**
     * 角色的名字
     */
    public static final String ROLENAME = "rolename";

    /**
     * 角色id
     */
    public static final String ROLEID = "roleid";


    /**
     * 初始化失败
     */
    public static final String INITFAIL = "initfail";


    /**
     * 登录失败
     */
    public static final String LOGINFAIL = "loginfail";

    /**
     * 创建订单失败
     */
    public static final String CREATEORDERFAIL = "createorderfail";

    /**
     * 支付回调失败
     */
    public static final String PAYCALLBACKFAIL = "paycallbackfail";
    public static final String REPAY = "repay";

    /**
     * App崩溃上报
     */
    public static final String APPERROR = "apperror";

    /**
     * 广告id 参数名称
     */
    public static final String ADVERTISING_ID = "ADVERTISING_ID";
}
