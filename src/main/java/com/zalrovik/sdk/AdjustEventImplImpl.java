/*
 * Event library backed by the Adjust SDK. Construction loads the stored Adjust adid, starts
 * Adjust, then requests the current adid and the attribution. The attribution callback copies each
 * attribution field into SharedPreferencesSingleton and, 1.5 s later on the main thread, calls
 * SDKTrackEvent.activate. Each tracked event first calls getInstance().sendDMA(), and activity
 * pause and resume are forwarded to Adjust for session tracking.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.zalrovik.sdk.bean.YREAdBean;
import com.zalrovik.sdk.config.AdjustEventConfig;
import com.zalrovik.sdk.utils.LogUtils;

public class AdjustEventImplImpl extends YREBaseEvent {

    private Application mApplication;

    /**
     * Set during init and read in the attribution callback to log how long attribution took.
     */
    private long startTime;

    public AdjustEventImplImpl(Application application) {
        init(application);
    }

    private void init(Application application) {
        this.mApplication = application;
        // Seeds YREAdBean with the adid saved by an earlier run, or an empty string on first
        // launch, before Adjust reports a fresh one.
        YREAdBean.setAdid(getAdInfo(application));
        // Uses the app token from AdjustEventConfig and the production environment.
        AdjustConfig config = new AdjustConfig(application, AdjustEventConfig.APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {

            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                LogUtils.logInfo("AdjustEventImplImpl onAttributionChanged:"+attribution);
            }
        });
        Adjust.initSdk(config);
        getGoogleAdId(application);
        getInstance().sendDMA();
        // The timer starts after init and the adid and sendDMA calls, so the measured time covers
        // only the attribution request onward.
        startTime = System.nanoTime();
        Adjust.getAttribution(new OnAttributionReadListener() {
            @Override
            public void onAttributionRead(AdjustAttribution attribution) {
                long endTime = System.nanoTime();
                // Nanoseconds to seconds; for example a 1_500_000_000 ns gap logs 1.5.
                double executionTime = (endTime - startTime) / 1_000_000_000.0;

                Log.d("TimeMeasurement", "程序运行耗时: " + executionTime + " 秒");

                // Log and store the attribution fields
                LogUtils.logInfo("onAttributionRead creative:" + attribution.creative);
                LogUtils.logInfo("onAttributionRead trackerToken:" + attribution.trackerToken);
                LogUtils.logInfo("onAttributionRead network:" + attribution.network);
                LogUtils.logInfo("onAttributionRead trackerName:" + attribution.trackerName);
                LogUtils.logInfo("onAttributionRead campaign:" + attribution.campaign);
                LogUtils.logInfo("onAttributionRead adgroup:" + attribution.adgroup);
                LogUtils.logInfo("onAttributionRead costCurrency:" + attribution.costCurrency);
                LogUtils.logInfo("onAttributionRead fbInstallReferrer:" + attribution.fbInstallReferrer);
                LogUtils.logInfo("onAttributionRead clickLabel:" + attribution.clickLabel);
                LogUtils.logInfo("onAttributionRead costType:" + attribution.costType);
                LogUtils.logInfo("onAttributionRead costAmount:" + attribution.costAmount);

                // Each field is stored under its own name; costAmount is turned into a string, so
                // a null amount is saved as "null".
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("creative", attribution.creative);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("trackerToken", attribution.trackerToken);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("network", attribution.network);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("trackerName", attribution.trackerName);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("campaign", attribution.campaign);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("adgroup", attribution.adgroup);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("costCurrency", attribution.costCurrency);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("fbInstallReferrer", attribution.fbInstallReferrer);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("clickLabel", attribution.clickLabel);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("costType", attribution.costType);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("costAmount", attribution.costAmount + "");

                // Delay the call
                Handler handler = new Handler(Looper.getMainLooper());
                // Activation is deferred 1500 ms on the main looper, after the attribution values
                // above have been saved.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SDKTrackEvent.activate(mApplication);
                    }
                }, 1500); // 延迟1.5秒

            }
        });

    }

    private final OnAttributionChangedListener onAttributionChangedListener = new OnAttributionChangedListener() {
        @Override
        public void onAttributionChanged(final AdjustAttribution attribution) {
            Log.e("adjust", "onAttributionChanged:" + attribution);
        }
    };


    /**
     * Reads the Adjust adid asynchronously; only a non-empty value is saved to AdInfo (through
     * mApplication, not the argument) and pushed into YREAdBean.
     */
    public void getGoogleAdId(final Application application) {
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                if (!TextUtils.isEmpty(adid)) {
                    Log.e("AdjustEventImplImpl", "onAttributionChanged.adid:" + adid);
                    saveAdInfo(mApplication, adid);
                    YREAdBean.setAdid(adid);
                }
            }
        });

    }


    /**
     * Writes under the AdInfo file and adid key that getAdInfo and GJavascriptInterface.getGAID
     * read; apply commits in the background.
     */
    public void saveAdInfo(Context context, String adid) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("AdInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("adid", adid);
        editor.apply();
    }

    public String getAdInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("AdInfo", Context.MODE_PRIVATE);
        // An empty string when nothing has been saved yet.
        String adid = sharedPreferences.getString("adid", "");
        Log.e("AdjustEventImplImpl", "onAttributionChanged.sp.adid:" + adid);
        return adid;
    }


    /**
     * Calls getInstance().sendDMA() before each event, then tracks type as the Adjust event token
     * with cid as the action callback parameter.
     */
    @Override
    void addEvent(String type, String cid) {
        super.addEvent(type, cid);
        getInstance().sendDMA();
        AdjustEvent adjustEvent = new AdjustEvent(type);
        adjustEvent.addCallbackParameter("action", cid);
        Adjust.trackEvent(adjustEvent);

    }

    /**
     * Same as the two-argument form without the action parameter.
     */
    @Override
    void addEvent(String type) {
        super.addEvent(type);
        LogUtils.logInfo("AdjustEventImplImpl eventName:" + type);
        getInstance().sendDMA();
        AdjustEvent adjustEvent = new AdjustEvent(type);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Called from BaseApplication's lifecycle callbacks; Adjust.onPause and Adjust.onResume bound
     * its sessions.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        Adjust.onPause();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        Adjust.onResume();
    }
}
