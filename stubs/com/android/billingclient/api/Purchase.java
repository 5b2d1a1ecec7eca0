/* Stand-in for Google Play Billing: a purchase, read from its original JSON as Play sends it. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    /**
     * Play puts the account id given to the billing flow into the purchase it delivers.
     */
    Purchase withObfuscatedAccountId(String accountId) {
        try {
            return new Purchase(new JSONObject(originalJson).put("obfuscatedAccountId", accountId).toString(), signature);
        } catch (JSONException e) {
            return this;
        }
    }

    public String getOrderId() {
        return parsedJson.optString("orderId");
    }

    public String getPurchaseToken() {
        return parsedJson.optString("purchaseToken");
    }

    /**
     * Play's JSON state 0 is purchased and 4 is pending.
     */
    public int getPurchaseState() {
        return parsedJson.optInt("purchaseState", 0) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
