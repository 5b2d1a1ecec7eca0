/*
 * Immutable record of one Google purchase as stored in PayResultDbHelper. toContenValues maps
 * every field to its table column for insertion, and buildPayResultFromCursor reads a row back
 * from the cursor's current position. Both directions use the same ten columns, so a stored row
 * round-trips into the same field values.
 */
package com.zalrovik.sdk.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalrovik.sdk.dbhelper.PayResultDbHelper;
import com.zalrovik.sdk.utils.LogUtils;

/**
 * 一笔 Google 支付的结果，服务器确认之前保存在 PayResultDbHelper 里。
 */
public class PayResult {
    /**
     * The fields mirror the table columns; productId, gameCode, adref and missed have no getters
     * and leave this object only through toContenValues.
     */
    private final String productId;
    private final String uid;
    private final String roleId;
    private final String gameCode;
    private final String cno;
    private final String iabOrderId;
    private final String originalJson;
    private final String signature;
    private final String adref;
    private final String missed;

    /**
     * @param cno        服务器订单号
     * @param iabOrderId Google 订单号
     */
    public PayResult(Context context, String productId, String uid, String roleId, String gameCode, String cno,
                     String iabOrderId, String originalJson, String signature, String adref, String missed) {
        // The context argument is not stored; all ten strings are kept as given, nulls included.
        this.productId = productId;
        this.uid = uid;
        this.roleId = roleId;
        this.gameCode = gameCode;
        this.cno = cno;
        this.iabOrderId = iabOrderId;
        this.originalJson = originalJson;
        this.signature = signature;
        this.adref = adref;
        this.missed = missed;
    }

    public String getCno() {
        return cno;
    }

    public String getIabOrderId() {
        return iabOrderId;
    }

    public String getUid() {
        return uid;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public ContentValues toContenValues() {
        ContentValues values = new ContentValues();
        // Columns are named from PayResultDbHelper, so the order here does not matter; null
        // strings are put as SQL NULL.
        values.put(PayResultDbHelper.IAB_ORDER_ID, iabOrderId);
        values.put(PayResultDbHelper.IAB_PRODUCT_ID, productId);
        values.put(PayResultDbHelper.IAB_USER_ID, uid);
        values.put(PayResultDbHelper.IAB_ROLE_ID, roleId);
        values.put(PayResultDbHelper.IAB_ORIGINAL_JSON, originalJson);
        values.put(PayResultDbHelper.IAB_SIGNATURE, signature);
        values.put(PayResultDbHelper.IAB_GAME_ID, gameCode);
        values.put(PayResultDbHelper.IAB_CNO, cno);
        values.put(PayResultDbHelper.IAB_ADREF, adref);
        values.put(PayResultDbHelper.IAB_MISSED, missed);
        return values;
    }

    /**
     * 读不出的行返回 null
     */
    public static PayResult buildPayResultFromCursor(Context context, Cursor cursor) {
        // The cursor must already be positioned on a row; this method does not move it.
        try {
            // Arguments follow the constructor order, not the column order; IAB_ORDER_ID fills
            // iabOrderId, the sixth argument, after cno.
            return new PayResult(context,
                    cursor.getString(cursor.getColumnIndexOrThrow(PayResultDbHelper.IAB_PRODUCT_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(PayResultDbHelper.IAB_USER_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(PayResultDbHelper.IAB_ROLE_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(PayResultDbHelper.IAB_GAME_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(PayResultDbHelper.IAB_CNO)),
                    cursor.getString(cursor.getColumnIndexOrThrow(PayResultDbHelper.IAB_ORDER_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(PayResultDbHelper.IAB_ORIGINAL_JSON)),
                    cursor.getString(cursor.getColumnIndexOrThrow(PayResultDbHelper.IAB_SIGNATURE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(PayResultDbHelper.IAB_ADREF)),
                    cursor.getString(cursor.getColumnIndexOrThrow(PayResultDbHelper.IAB_MISSED)));
        } catch (Exception e) {
            // Example: a table without the adref column makes getColumnIndexOrThrow throw
            // IllegalArgumentException, which is logged here and turned into null.
            LogUtils.logError("unreadable pay result row: " + e.getMessage());
            return null;
        }
    }
}
