/*
 * Static helpers that log login, sign_up and purchase events to Firebase Analytics; the purchase
 * event carries item id, name, currency and the revenue parsed as a double.
 */
package com.zalrovik.sdk;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase Analytics 的登录、注册、支付事件。
 */
public class FirebaseTrackingApi {

    public static void trackLogin(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent("login", new Bundle());
    }

    public static void trackRegister(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent("sign_up", new Bundle());
    }

    public static void trackPay(Context context, String productId, String itemName, String revenue, String currency) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", productId);
        bundle.putString("item_name", itemName);
        // revenue must be a decimal string such as '4.99'; null or non-numeric text throws here,
        // before the event is logged.
        bundle.putDouble("value", Double.parseDouble(revenue));
        bundle.putString("currency", currency);
        FirebaseAnalytics.getInstance(context).logEvent("purchase", bundle);
    }
}
