/*
 * Loads SDK settings from two JSON files in the app's assets into static fields of AppInfoConfig
 * and AdjustEventConfig, and can update three URLs in AppInfoConfig from a per-package JSON
 * fetched over HTTP. getAessetsConfig reads SDKConfig.json, copies each key into its field, then
 * calls getAdjustConfig, which does the same for AdjustConfig.json. getSdkConfigByNetWork builds
 * its URLs from the cdn and backup_cdn values that getAessetsConfig sets, so it needs that call to
 * have run first.
 */
package com.zalrovik.sdk.utils;

import android.content.Context;

import com.zalrovik.sdk.config.AdjustEventConfig;
import com.zalrovik.sdk.config.AppInfoConfig;
import com.zalrovik.sdk.https.InitcdnsApiRequestUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

//assets配置信息
public class AessetsUtils {
    /**
     * Holds the context from the last getAessetsConfig call, which passes it on to
     * getAdjustConfig.
     */
    private static Context mContext;
    //从assets读取本地SDK配置
    public static void getAessetsConfig(Context context){
        mContext = context;
        try {
            // A missing asset or malformed JSON throws here or at parsing, before any field is
            // set, so the catch leaves every AppInfoConfig and AdjustEventConfig field unchanged.
            InputStream is = context.getAssets().open("SDKConfig.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(json);
            //解析host、cdn、gameCode
            AppInfoConfig.host = jsonObject.optString("host","");
            AppInfoConfig.cdn = jsonObject.optString("cdn","");
            AppInfoConfig.gameCode = jsonObject.optString("gameCode","");
            AppInfoConfig.lang = jsonObject.optString("lang","");
            AppInfoConfig.yf_login = jsonObject.optString("yf_login","");
            AppInfoConfig.yf_pay = jsonObject.optString("yf_pay","");
            // Of these fields, only the two backup addresses pass through IPDecoder.decodeIP; if
            // it throws, fields assigned above keep their new values, later ones stay as they
            // were, and the AdjustEventConfig load is skipped.
            AppInfoConfig.backup_host = IPDecoder.decodeIP(jsonObject.optString("backup_url",""));
            AppInfoConfig.backup_cdn = IPDecoder.decodeIP(jsonObject.optString("backup_cdn",""));
            AppInfoConfig.yf_appsmobile = jsonObject.optString("yf_appsmobile","");
            AppInfoConfig.yf_apps = jsonObject.optString("yf_apps","");
            AppInfoConfig.yf_server_url = jsonObject.optString("yf_server_url","");
            AppInfoConfig.yf_community_url = jsonObject.optString("yf_community_url","");
            AppInfoConfig.yf_complaint_url = jsonObject.optString("yf_complaint_url","");
            AppInfoConfig.pay_type = jsonObject.optString("pay_type","");
            AppInfoConfig.platform = jsonObject.optString("platform","");
            AppInfoConfig.static_server = jsonObject.optString("static_server","");
            AppInfoConfig.tracesdk = jsonObject.optString("tracesdk","");
            AppInfoConfig.ip_apps = jsonObject.optString("ip_apps","");
            AppInfoConfig.ip_appsmobile = jsonObject.optString("ip_appsmobile","");
            AppInfoConfig.ip_port = jsonObject.optString("ip_port","");
            AppInfoConfig.ip_login = jsonObject.optString("ip_login","");
            AppInfoConfig.ip_pay = jsonObject.optString("ip_pay","");
            AppInfoConfig.ip_tracesdk = jsonObject.optString("ip_tracesdk","");
            //拉取Adjust本地配置
            getAdjustConfig(mContext);
        }catch (Exception e){
            // Errors are only printed, so the caller gets no sign that the configuration failed to
            // load.
            e.printStackTrace();
        }
    }
    //拉网络配置方案
    private static void getSdkConfigByNetWork(Context context) {
        // The package name goes directly before "config.json" with no separator: for package
        // com.example.app the path ends in configs/com.example.appconfig.json.
        String gcfile = context.getPackageName();
        // cdn is used as a prefix with nothing added, so it must end in its own slash.
        String url = AppInfoConfig.cdn+"gc_file/NewPay2025H5/configs/"+gcfile+"config.json";
        String backup = AppInfoConfig.backup_cdn+"gc_file/NewPay2025H5/configs/"+gcfile+"config.json";
        // Each call builds its own OkHttpClient, so no connection pool is shared with other
        // requests.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)      // 连接超时60秒
                .readTimeout(60, TimeUnit.SECONDS)        // 读取超时60秒
                .writeTimeout(60, TimeUnit.SECONDS)       // 写入超时60秒
                .retryOnConnectionFailure(true)           // 失败重试
                .build();
        // Both the primary and the backup URL go to InitcdnsApiRequestUtil, whose result string
        // reaches onInitResult.
        InitcdnsApiRequestUtil.executeRequest(context,url, backup, client, new InitcdnsApiRequestUtil.InitCallback() {
            @Override
            public void onInitResult(String result) {
                LogUtils.logInfo("GET request completed, result is: " + (result != null ? result : "null"));
                // A null result leaves all three URLs at their asset values.
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // getString throws if any of the three keys is missing, and the
                        // assignments come only after all three reads, so a missing key means none
                        // of them is updated.
                        String serverUrl = json.getString("serverUrl");
                        String communityUrl = json.getString("communityUrl");
                        String complaintUrl = json.getString("complaintAndroidUrl");
                        // Blank or whitespace-only values are ignored, so the value from
                        // SDKConfig.json stays in place for that URL.
                        if (!serverUrl.isBlank()) {
                            AppInfoConfig.yf_server_url = serverUrl;
                        }
                        if (!communityUrl.isBlank()) {
                            AppInfoConfig.yf_community_url = communityUrl;
                        }
                        if (!complaintUrl.isBlank()) {
                            AppInfoConfig.yf_complaint_url = complaintUrl;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //从assets读取本地adjust配置
    public static void  getAdjustConfig(Context context){
        try {
            // Public, so it can run on its own; getAessetsConfig reaches it only after
            // SDKConfig.json has parsed and every AppInfoConfig field has been set.
            InputStream is = context.getAssets().open("AdjustConfig.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(json);
            // Each key goes to the AdjustEventConfig field of the same name, and a missing key
            // stores "".
            AdjustEventConfig.APP_TOKEN = jsonObject.optString("APP_TOKEN","");
            AdjustEventConfig.ADJUST_active_100 = jsonObject.optString("ADJUST_active_100","");
            AdjustEventConfig.ADJUST_active_50 = jsonObject.optString("ADJUST_active_50","");
            AdjustEventConfig.ADJUST_barrier_level = jsonObject.optString("ADJUST_barrier_level","");
            AdjustEventConfig.ADJUST_CALL_LOGIN_KEY = jsonObject.optString("ADJUST_CALL_LOGIN_KEY","");
            AdjustEventConfig.ADJUST_cdn_30 = jsonObject.optString("ADJUST_cdn_30","");
            AdjustEventConfig.ADJUST_cdn_5 = jsonObject.optString("ADJUST_cdn_5","");
            AdjustEventConfig.ADJUST_cdn_60 = jsonObject.optString("ADJUST_cdn_60","");
            AdjustEventConfig.ADJUST_cdn_failed = jsonObject.optString("ADJUST_cdn_failed","");
            AdjustEventConfig.ADJUST_cdn_finish = jsonObject.optString("ADJUST_cdn_finish","");
            AdjustEventConfig.ADJUST_chat = jsonObject.optString("ADJUST_chat","");
            AdjustEventConfig.ADJUST_consume_100 = jsonObject.optString("ADJUST_consume_100","");
            AdjustEventConfig.ADJUST_consume_1000 = jsonObject.optString("ADJUST_consume_1000","");
            AdjustEventConfig.ADJUST_consume_500 = jsonObject.optString("ADJUST_consume_500","");
            AdjustEventConfig.ADJUST_create_role = jsonObject.optString("ADJUST_create_role","");
            AdjustEventConfig.ADJUST_enter_game = jsonObject.optString("ADJUST_enter_game","");
            AdjustEventConfig.ADJUST_First_recharge = jsonObject.optString("ADJUST_First_recharge","");
            AdjustEventConfig.ADJUST_LOGIN_KEY = jsonObject.optString("ADJUST_LOGIN_KEY","");
            AdjustEventConfig.ADJUST_PAY_KEY = jsonObject.optString("ADJUST_PAY_KEY","");
            AdjustEventConfig.ADJUST_pull_version = jsonObject.optString("ADJUST_pull_version","");
            AdjustEventConfig.ADJUST_register = jsonObject.optString("ADJUST_register","");
            AdjustEventConfig.ADJUST_role_Level = jsonObject.optString("ADJUST_role_Level","");
            AdjustEventConfig.ADJUST_start_cdn = jsonObject.optString("ADJUST_start_cdn","");
            AdjustEventConfig.ADJUST_start_game = jsonObject.optString("ADJUST_start_game","");
            AdjustEventConfig.ADJUST_tutorial_complete = jsonObject.optString("ADJUST_tutorial_complete","");
            AdjustEventConfig.ADJUST_user_retention = jsonObject.optString("ADJUST_user_retention","");
            AdjustEventConfig.ADJUST_First_recharge_1 = jsonObject.optString("ADJUST_First_recharge_1","");
            AdjustEventConfig.ADJUST_2 = jsonObject.optString("ADJUST_2","");
            AdjustEventConfig.ADJUST_3 = jsonObject.optString("ADJUST_3","");
        }catch (Exception e){
            // Failure is only printed, so callers cannot tell a missing or malformed file from one
            // that loaded.
            e.printStackTrace();
        }
    }
}
