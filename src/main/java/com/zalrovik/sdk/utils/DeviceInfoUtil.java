/*
 * Static helpers read device and app facts from Build, PackageManager and Settings.Secure and keep
 * no state. getDeviceInfoJson combines the manufacturer, model and OS version getters into one
 * JSON string, and the version-code methods chain down to getVersionCode(Context, String).
 */
package com.zalrovik.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

public class DeviceInfoUtil {

    /**
     * 获取包含设备信息的JSON字符串
     * @return 设备信息的JSON字符串
     */
    public static String getDeviceInfoJson() {
        try {
            // JSONObject.put declares JSONException; any exception gives "{}" instead, so callers
            // always get a JSON object string.
            JSONObject json = new JSONObject();
            // The manufacturer goes under the key "Device" while the others use lower-case keys,
            // e.g. {"Device":"maker","model":"Model_X","osVersion":"13"}.
            json.put("Device", getManufacturer());
            json.put("model", getModel());
            json.put("osVersion", getOsVersion());
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "{}"; // 返回空JSON对象
        }
    }

    /**
     * 获取设备厂商名称
     * @return 厂商名称
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER != null ? Build.MANUFACTURER : "Unknown";
    }

    /**
     * 获取设备型号
     * @return 设备型号
     */
    public static String getModel() {
        // Example: a model "Model X 5" becomes "Model_X_5".
        String model = Build.MODEL != null ? Build.MODEL : "Unknown";
        // 空格替换为下划线
        return model.replace(" ", "_");
    }

    /**
     * 获取Android系统版本
     * @return Android系统版本
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "Unknown";
    }


    /**
     * 获取指定包名应用的版本号
     * @param context 上下文
     * @param packageName 应用包名
     * @return 版本号，失败返回0
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            // versionCode is the int field; getLongVersionCode relies on this path only below
            // Android 9.
            return context.getPackageManager()
                    .getPackageInfo(packageName, 0)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown package name yields 0.
            return 0;
        }
    }

    /**
     * 获取当前应用的版本号（适配Android 9.0+）
     * @param context 上下文
     * @return 版本号，失败返回0
     */
    public static long getLongVersionCode(Context context) {
        // From Android 9 the long value also carries the major version in its upper 32 bits;
        // earlier releases fall back to the int code widened to long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0)
                        .getLongVersionCode();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return 0;
            }
        } else {
            return getVersionCode(context);
        }
    }

    /**
     * 获取当前应用的版本号
     * @return 版本号
     */
    public static int getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    /**
     * 获取当前Android系统ID
     * @return 系统ID
     */
    public static String getAndroid(Context context) {
        // Returns the raw Settings value, unlike DeviceIdManager.getAndroidId, which turns empty
        // and filtered values into null.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }
}
