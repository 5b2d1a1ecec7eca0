/*
 * Resends every Google payment stored in PayResultDbHelper to the server through
 * CoreManager.callbackGooglePay, one request per stored result. Only a reply whose code is "1"
 * deletes that row. Failed requests, other codes and unreadable replies all leave the row stored,
 * so the next start call tries it again.
 */
package com.zalrovik.sdk;

import android.content.Context;

import com.zalrovik.sdk.bean.PayResult;
import com.zalrovik.sdk.dbhelper.PayResultDbHelper;
import com.zalrovik.sdk.utils.CoreManager;
import com.zalrovik.sdk.utils.LogUtils;

import org.json.JSONObject;

/**
 * 补单：把服务器还没确认的 Google 支付重新发给服务器，确认（code "1"）后删除。
 */
public class GoogleIabOrdersHandler {

    public static void start(Context context) {
        PayResultDbHelper payResultDbHelper = new PayResultDbHelper(context);
        // An empty table means no requests are sent.
        for (PayResult payResult : payResultDbHelper.getAllPayResults()) {
            CoreManager.getInstance().callbackGooglePay(context.getPackageName(), payResult.getSignature(),
                    payResult.getOriginalJson(), "", payResult.getUid(), payResult.getRoleId(),
                    new CoreManager.RequestResultListener() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                // Unparseable JSON lands in the catch below and, like any other
                                // code, keeps the row for a later retry.
                                if ("1".equals(new JSONObject(data).optString("code"))) {
                                    payResultDbHelper.deletePayResult(payResult);
                                    LogUtils.logInfo("repay confirmed: " + payResult.getCno());
                                }
                            } catch (Exception e) {
                                LogUtils.logError("repay answer unreadable: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // A network failure is only logged; the row stays stored.
                            LogUtils.logError("repay failed: " + e.getMessage());
                        }
                    });
        }
    }
}
