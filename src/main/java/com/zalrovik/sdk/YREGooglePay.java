/*
 * Wraps the Google Play Billing client for one-off in-app purchases. A caller registers a
 * GPPurchasesListener through startBilling, which first consumes any purchases Play still reports
 * as owned, then looks up the product and opens the Play purchase sheet. Every billing call goes
 * through executeServiceRequest, which runs the call at once when the client is ready, or connects
 * first and polls while a connection is already in progress. Completed purchases arrive in
 * mPurchasesUpdatedListener and are consumed; the consume callback hands each purchase to
 * onSuccess, while errors reach onFailed through showTips. One shared instance holds the client,
 * handler, activity and current listener.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalrovik.sdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class YREGooglePay {

    private static final String TAG = "YREGooglePay";

    private GPPurchasesListener mGPPchasesListener;

    private BillingClient mBillingClient;

    private boolean mIsServiceConnected;
    private Handler mHandler;
    private String mSignature;
    private String mSignedData;
    private Runnable mQueryToExecute;

    /**
     * Listener for the current purchase, replaced by each startBilling call; both success and
     * failure results go to it.
     */
    private GPPurchasesListener mSpPurchasesListener;


    /**
     * Activity that launches every billing flow; held for the life of the shared instance.
     */
    private Activity mContext;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile YREGooglePay INSTANCE = null;
    private String mItemCode;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so construction must happen on
     * a thread that has one, normally the main thread; the polling callbacks later run there.
     * mPurchasesUpdatedListener is already assigned here because field initializers run before the
     * constructor body.
     */
    public YREGooglePay(Activity context) {
        mHandler = new Handler();
        mContext = context;
        mBillingClient = BillingClient
                .newBuilder(context)
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }


    /**
     * Only the first call's context is used: once INSTANCE exists, later calls return it and
     * ignore their argument.
     */
    public static YREGooglePay getInstance(Activity context) {
        if (null == INSTANCE) {
            synchronized (YREGooglePay.class) {
                if (null == INSTANCE) {
                    INSTANCE = new YREGooglePay(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Runs executeOnSuccess once the client is connected. For example, when startBilling is called
     * while disconnected, clear() finds the client not ready and starts a connection; the purchase
     * request that follows sees CONNECTING and re-checks every 300 ms until CONNECTED, then runs.
     * A failed setup reports its debug message through showTips, and the runnable is not run.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        if (mBillingClient.getConnectionState() ==
                BillingClient.ConnectionState.CONNECTED) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
        } else if (mBillingClient.getConnectionState() ==
                BillingClient.ConnectionState.CONNECTING) {

            // poll until the pending connection is established
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mBillingClient.getConnectionState()
                            == BillingClient.ConnectionState.CONNECTED){
                        executeOnSuccess.run();
                    } else {
                        // Reposts this same runnable for another check 300 ms later.
                        mHandler.postDelayed(this, 300);
                    }
                }
            }, 300);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    if (billingResult.getResponseCode() ==
                            BillingClient.BillingResponseCode.OK) {
                        if(executeOnSuccess != null){
                            executeOnSuccess.run();
                        }
                    } else {
                        showTips(billingResult.getDebugMessage());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    /**
     * Starts a purchase.
     *
     * @param productId item id
     * @param mOrderId  value passed as the obfuscated account id
     * @param listener  callback
     */
    public void startBilling(String productId,String mOrderId, GPPurchasesListener listener) {
        // Set before any request so results from the consume pass and purchase flow below reach
        // this caller.
        mSpPurchasesListener = listener;
        // Consumes owned purchases first so a consumable bought earlier can be bought again; both
        // requests are asynchronous, and the purchase lookup is issued without waiting for the
        // consumes to finish.
        clear();
        launchPurchaseFlow(productId,mOrderId);
    }

    /**
     * Queries the in-app purchases Play still reports as owned and consumes each one in the
     * PURCHASED state; an error or an empty result does nothing.
     */
    public void clear() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchasesAsync(
                        BillingClient.SkuType.INAPP,
                        (billingResult, list) -> {
                            if (billingResult.getResponseCode() ==
                                    BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                                consumeAsyncPurchases(list);
                            }
                        });
            }
        });
    }

    private void launchPurchaseFlow(String sku,String mOrderId) {
        executeServiceRequest(() -> {
            int responseCode = mBillingClient.isFeatureSupported("fff").getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(BillingClient.SkuType.INAPP)
                                .build());
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                mBillingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        (billingResult, productDetailsList) -> {
                            // check billingResult
                            // process returned productDetailsList
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && !productDetailsList.isEmpty()){
                                ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        new ArrayList<>();
                                // Only the first returned product is used; a single product was
                                // requested, so that entry is the one for sku.
                                productDetailsParamsList.add(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                .setProductDetails(productDetailsList.get(0))
                                                .build()
                                );
                                // On this path the account id is set even when mOrderId is empty,
                                // unlike the SKU path below, which omits it.
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setObfuscatedAccountId(mOrderId)
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                                mBillingClient.launchBillingFlow(mContext,billingFlowParams);
                            }else{
                                showTips(billingResult.getDebugMessage());
                            }
                        }
                );
            }else {
                List<String> skuList = new ArrayList<>();
                skuList.add(sku);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            // An OK result that carries no details, e.g. for an unknown sku, is
                            // reported as "Failure".
                            if(list == null || list.size() <= 0){
                                showTips("Failure");
                                return;
                            }
                            // One billing flow is launched per returned entry; only a single sku
                            // was requested.
                            for (SkuDetails skuDetails:list){
                                if(!TextUtils.isEmpty(mOrderId)){
                                    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .setObfuscatedAccountId(mOrderId)
                                            .build();
                                    mBillingClient.launchBillingFlow(mContext,purchaseParams);
                                }else {
                                    BillingFlowParams purchaseParams2 = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    mBillingClient.launchBillingFlow(mContext,purchaseParams2);
                                }

                            }
                        }else {
                            showTips("responseCode : " + billingResult.getResponseCode()
                                    + billingResult.getDebugMessage());
                        }
                    }
                });
            }
        });
    }



    /**
     * Consumes each PURCHASED entry in its own request, after passing its JSON and signature to
     * setReceipt; pending and other states are left as they are.
     */
    private void consumeAsyncPurchases(List<Purchase> list) {
        if(list == null  || list.isEmpty()){
            return;}
        for (Purchase purchase : list) {

            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    setReceipt(purchase.getOriginalJson(), purchase.getSignature());
                    consumeAsync(Collections.singletonList(purchase));
                    break;
                default:
                    break;
            }
        }
    }



    public void setReceipt(String originalJson, String signature) {
        HashMap<String, Object> params = new HashMap<>();
    }



    /**
     * Runs the request immediately when the client reports ready, and otherwise defers it until a
     * connection is made, so the request may run synchronously or later from a setup or handler
     * callback.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient != null && mBillingClient.isReady()) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }



    /**
     * Receives the results of launched flows. On OK, the returned purchases go to consumeAsync,
     * which filters them by state. Any other code is turned into a short message for onFailed:
     * ERROR passes the library's debug message, and an unlisted code such as -3 gives
     * "responseCode : -3" followed by three spaces and the debug message.
     */
    private final PurchasesUpdatedListener mPurchasesUpdatedListener = (billingResult, purchases) -> {
        if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.OK) {
            consumeAsync(purchases);
        } else {

            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            switch (responseCode) {
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    showTips("feature not supported");
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    showTips("item already owned");
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    showTips("item not owned");
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    showTips("billing unavailable");
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    showTips("developer unavailable");
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    showTips("item unavailable");
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    showTips("service unavailable");
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    showTips(debugMessage);
                    break;
                // A user cancel is reported through onFailed, like the errors above.
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    showTips("user canceled");
                    break;
                default:
                    showTips("responseCode : " + billingResult.getResponseCode()
                            + "   " + billingResult.getDebugMessage());
                    break;
            }

        }
    };


    /**
     * Each PURCHASED entry is consumed by its purchase token in a separate request; entries in
     * PENDING or any other state are skipped.
     */
    public void consumeAsync(List<Purchase> list) {
        for (Purchase purchase : list) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                executeServiceRequest(() -> {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    // The outcome reported depends on whether a listener is registered: with one,
                    // the consumed purchase goes to onSuccess; without one, the result is only
                    // logged, and showTips has no listener to call.
                    ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
                        if (mSpPurchasesListener != null) {
                            LogUtils.logInfo("Google Play consumeAsync Success");
                            mSpPurchasesListener.onSuccess(purchase);
                        } else {
                            LogUtils.logInfo("===Consumption failure====");
                            showTips("Google Play consumeAsync failed");
                        }
                    };
                    mBillingClient.consumeAsync(consumeParams, listener);
                });
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {

            }
        }
    }

    /**
     * Failure path for every error in this class; the message goes to onFailed only when a
     * listener is set, and is dropped otherwise.
     */
    private void showTips(String string) {
        if(mSpPurchasesListener != null){
            mSpPurchasesListener.onFailed(string);
        }

    }

    public GPPurchasesListener getPurchasesListener() {
        return mGPPchasesListener;
    }

    /**
     * Callback for one purchase: onSuccess receives each purchase once its consume call completes,
     * and onFailed receives a readable message.
     */
    public interface GPPurchasesListener {
        void onSuccess(Purchase result);
        void onFailed(String msg);
        void onCancel();

    }
}
