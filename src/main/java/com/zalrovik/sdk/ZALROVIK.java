/*
 * Singleton facade the game calls. init defers to CoreManager; login and pay store the caller's
 * callback and then start YRELoginActivity or YREPayActivity, and the getters return that stored
 * callback. Only the latest callback is kept, so a second login or pay started before the first
 * finishes replaces the earlier listener. trackEvent forwards to Adjust only when a token is
 * mapped, and it always reports to the backend.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalrovik.sdk.bean.YRELoginBean;
import com.zalrovik.sdk.utils.CoreManager;
import com.zalrovik.sdk.utils.LogUtils;

/**
 * SDK 对外入口：初始化、登录、支付、埋点、投诉。
 */
public class ZALROVIK {

    /**
     * Created lazily under the class lock and kept for the whole process, along with the latest
     * login and pay callbacks.
     */
    private static ZALROVIK instance;

    private YFSDKLoginCallBack mLoginCallBack;

    private YFSDKPayCallBack mPayCallBack;

    private ZALROVIK() {
    }

    public static synchronized ZALROVIK getInstance() {
        if (instance == null) {
            instance = new ZALROVIK();
        }
        return instance;
    }

    public void init(Context context, YFSDKInitCallBack initCallBack) {
        CoreManager.getInstance().init(context, initCallBack);
    }

    public void login(Activity activity, YFSDKLoginCallBack loginCallBack) {
        mLoginCallBack = loginCallBack;
        activity.startActivity(new Intent(activity, YRELoginActivity.class));
    }

    public YFSDKLoginCallBack getYFSDKLoginCallBack() {
        return mLoginCallBack;
    }

    public void pay(Context context, String itemCode, String itemName, String passport, String serverCode,
                    String roleName, String roleId, String roleLevel, String token, YFSDKPayCallBack payCallBack) {
        // Any earlier pay callback is replaced before the pay screen opens.
        mPayCallBack = payCallBack;
        // 参数名与 YREPayActivity.getPayInfo 读取的一一对应
        Intent intent = new Intent(context, YREPayActivity.class);
        intent.putExtra("ic", itemCode);
        intent.putExtra("in", itemName);
        intent.putExtra("uid", passport);
        intent.putExtra("sc", serverCode);
        intent.putExtra("icd", roleName);
        intent.putExtra("ri", roleId);
        intent.putExtra("rl", roleLevel);
        intent.putExtra("tp", token);
        context.startActivity(intent);
    }

    public YFSDKPayCallBack getYFSDKPayCallBack() {
        return mPayCallBack;
    }

    /**
     * 事件名在 AdjustConfig.json 里有 token 时上报 Adjust，同时上报后台
     */
    public void trackEvent(Context context, String eventName) {
        String token = AdjustName.getStringKeyMap().get(eventName);
        if (!TextUtils.isEmpty(token)) {
            // Adjust receives the mapped token rather than the event name, while the backend
            // receives the event name itself.
            YREBaseEvent.getInstance().addEvent(token);
        } else {
            LogUtils.logInfo("no adjust token for event: " + eventName);
        }
        SDKTrackEvent.trackGamaeEvent(context, eventName);
    }

    public void openComplaint(Activity activity) {
        CoreManager.getInstance().openComplaint(activity);
    }

    public interface YFSDKInitCallBack {
        void onInitResult(boolean success);
    }

    public interface YFSDKLoginCallBack {
        void onLoginSuccess(YRELoginBean loginBean);

        void onLoginError();
    }

    public interface YFSDKPayCallBack {
        void onPayFinished();

        /**
         * By default onPaySuccess just calls onPayFinished, so implementers need only that one
         * method unless they want to tell success apart.
         */
        default void onPaySuccess() {
            onPayFinished();
        }
    }
}
