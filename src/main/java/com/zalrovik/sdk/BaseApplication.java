/*
 * Abstract Application that sets up logging, configuration, the subclass's event library and
 * several startup services in onCreate. The event library from getBaseEventLib receives every
 * activity resume and pause through BaseLifecycleCallbacks, and the advertising ID from
 * DeviceIdManager is stored in YREAdBean.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.zalrovik.sdk.bean.YREAdBean;
import com.zalrovik.sdk.crash.CrashHandler;
import com.zalrovik.sdk.referrer.InstallReferrerUtil;
import com.zalrovik.sdk.utils.AessetsUtils;
import com.zalrovik.sdk.utils.DeviceIdManager;
import com.zalrovik.sdk.utils.LogUtils;

public abstract class BaseApplication extends Application {

    private InstallReferrerUtil referrerUtil;

    private YREBaseEvent mBaseEventLib;

    private Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.setLogEnabled(true);
        // Both config loads run before getBaseEventLib, so a subclass building its event library
        // there can rely on them having run.
        AessetsUtils.getAessetsConfig(this);

        AessetsUtils.getAdjustConfig(this);

        // Assigned before the lifecycle callbacks are registered, so the resume and pause handlers
        // see this instance; a null return would make them throw.
        mBaseEventLib = getBaseEventLib();
        mContext = this;
        registerActivityLifecycleCallbacks(new BaseLifecycleCallbacks());
        GoogleIabOrdersHandler.start(getBaseContext());


        DeviceIdManager.getInstance(this).getDeviceId(new DeviceIdManager.DeviceIdCallback() {

            @Override
            public void onDeviceIdReceived(String deviceId, String credentialsId) {
                // This method is called when the device ID is received
                LogUtils.logInfo("=================== onAdvertisingIdReceived Advertising ID:" + deviceId);
                // Stored separately from the Adjust adid that YREAdBean.setAdid receives in
                // AdjustEventImplImpl.
                YREAdBean.setGoogleAdId(deviceId);
            }
        });


        referrerUtil = new InstallReferrerUtil(this);
        // A successful referrer is ignored here; only the unavailable and failed cases are logged.
        referrerUtil.fetchInstallReferrer(new InstallReferrerUtil.ReferrerCallback() {
            @Override
            public void onReferrerSuccess(String referrer) {
            }

            @Override
            public void onReferrerUnavailable(String message) {
                LogUtils.logInfo("Referrer unavailable: " + message);
            }

            @Override
            public void onReferrerFailed(String errorMessage) {
                LogUtils.logInfo("Referrer failed: " + errorMessage);
            }
        });
        CrashHandler.getInstance(this).init();
    }

    public static String getUtmSource(String queryString) {
        try {
            // A bare query string gets a "?" prefix so Uri.parse reads it as a query, e.g.
            // "utm_source=ads&x=1" becomes "?utm_source=ads&x=1" and yields "ads"; a string
            // starting with http is parsed as is.
            String url = queryString.startsWith("http") ? queryString : "?" + queryString;
            Uri uri = Uri.parse(url);
            String utmSource = uri.getQueryParameter("utm_source");
            // A missing parameter yields "Not found"; any exception, including one from a null
            // argument, yields "Error parsing query string".
            return utmSource != null ? utmSource : "Not found";
        } catch (Exception e) {
            e.printStackTrace();
            return "Error parsing query string";
        }
    }


    /**
     * Hands pause and resume on to the event library, so it can track sessions.
     */
    private final class BaseLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mBaseEventLib.onActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            mBaseEventLib.onActivityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * 重载这个方法来初始化自定义BaseEventLib库
     *
     * @return 自定义BaseEventLib
     */
    protected abstract YREBaseEvent getBaseEventLib();

}
