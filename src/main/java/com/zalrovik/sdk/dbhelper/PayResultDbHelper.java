/*
 * Keeps payment results in a local SQLite table so they survive restarts. Rows are written from
 * PayResult.toContenValues and read back through PayResult.buildPayResultFromCursor. Rows are
 * identified by cno_id, with order_id as the fallback: an insert needs at least one of them,
 * exists looks rows up by cno, and a delete matches cno first and order id second. Most methods
 * open the writable database and close it before returning, so each call stands on its own and
 * callers hold no connection between calls.
 */
package com.zalrovik.sdk.dbhelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zalrovik.sdk.bean.PayResult;
import com.zalrovik.sdk.utils.LogUtils;

import java.util.ArrayList;

public class PayResultDbHelper extends SQLiteOpenHelper {
    private static final String R2_IAB_RESULT_DB = "r2_iabs_result_db";
    /**
     * At version 2, onUpgrade adds the adref and missed columns, which onCreate already includes
     * for fresh installs.
     */
    private static final int R2_IAB_RESULT_DB_VERSION = 2;
    private static final String R2_IAB_RESULT_TABLE_NAME = "r2_iabs_results";
    public static final String IAB_ORDER_ID = "order_id";
    public static final String IAB_PRODUCT_ID = "product_id";
    public static final String IAB_USER_ID = "user_id";
    public static final String IAB_ROLE_ID = "role_id";
    public static final String IAB_ORIGINAL_JSON = "original_json";
    /**
     * Existing tables use this exact column spelling, so changing the string would stop reads and
     * writes from matching stored data.
     */
    public static final String IAB_SIGNATURE = "pruchase_signature";
    public static final String IAB_GAME_ID = "game_id";
    public static final String IAB_CNO = "cno_id";
    public static final String IAB_ADREF = "adref";
    public static final String IAB_MISSED = "missed";
    private Context ctx;

    public PayResultDbHelper(Context context) {
        super(context, R2_IAB_RESULT_DB, null, R2_IAB_RESULT_DB_VERSION);
        this.ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        LogUtils.logInfo("db onCreate() called");
        sqLiteDatabase.execSQL("create table if not exists " + R2_IAB_RESULT_TABLE_NAME +
                "(" + IAB_ORDER_ID + " varchar(512)," + IAB_PRODUCT_ID + " varchar(512)," + IAB_USER_ID + " varchar(512)," + IAB_ROLE_ID + " varchar(512)," + IAB_ORIGINAL_JSON + " varchar(1024)," + IAB_SIGNATURE + " varchar(1024),"
                + IAB_GAME_ID + " varchar(512)," + IAB_CNO + " varchar(512)," + IAB_ADREF + " varchar(512)," + IAB_MISSED + " varchar(512)" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        LogUtils.logInfo("db onUpgrade() called");
        // Runs for any old version, with no check of oldVersion, and assumes a version-1 table
        // that lacks both columns. A later version bump must not repeat these statements, because
        // SQLite rejects adding a column that already exists.
        sqLiteDatabase.execSQL("alter table " + R2_IAB_RESULT_TABLE_NAME + " add column " + IAB_ADREF + " varchar(512)");
        sqLiteDatabase.execSQL("alter table " + R2_IAB_RESULT_TABLE_NAME + " add column " + IAB_MISSED + " varchar(512)");
    }

    public boolean exists(String cno) {
        SQLiteDatabase rdb = getReadableDatabase();
        if (rdb == null) return false;
        Cursor c = rdb.query(R2_IAB_RESULT_TABLE_NAME, null, IAB_CNO+"=?", new String[] { cno }, null, null, null);
        // On a fresh cursor, moveToNext lands on the first row, so any row with a matching cno
        // returns true.
        if (c != null && c.moveToNext()) {
            LogUtils.logInfo("cno = " + cno + ", the pay is already in the db");
            return true;
        } else {
            LogUtils.logInfo("cno = " + cno + ", the pay is not in the db");
            return false;
        }
    }

    public ArrayList<PayResult> getAllPayResults() {
        ArrayList<PayResult> allPr = new ArrayList<PayResult>();
        SQLiteDatabase wdb = getWritableDatabase();
        if (wdb == null) return allPr;
        Cursor c = wdb.query(R2_IAB_RESULT_TABLE_NAME, null, null, null, null, null,
                null);
        if (c != null && c.moveToFirst()) {
            for (; !c.isAfterLast(); c.moveToNext()) {
                // Rows that PayResult can't rebuild come back as null and are skipped, so the list
                // can be shorter than the table.
                PayResult pr = PayResult.buildPayResultFromCursor(ctx, c);
                if (pr != null) {
                    allPr.add(pr);
                }
            }
        }
        if(c != null){
            try{
                c.close();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        try{
            wdb.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return allPr;
    }

    public long insertNewPayResult(PayResult newPr) {
        if(newPr == null) return -1;
        String cno = newPr.getCno();
        String orderId = newPr.getIabOrderId();
        // Either key alone is enough. For example, cno "" with order id "A" is inserted, while
        // both empty returns -1 without touching the database.
        if(TextUtils.isEmpty(cno) && TextUtils.isEmpty(orderId)) return -1;
        SQLiteDatabase wdb = getWritableDatabase();
        if (wdb == null) return -1;
        // SQLiteDatabase.insert returns the new row id, or -1 on failure; that value is passed to
        // the caller unchanged.
        long rRow = wdb.insert(R2_IAB_RESULT_TABLE_NAME, null,
                newPr.toContenValues());
        if (rRow > 0)
            LogUtils.logInfo("a new pay result is inserted to db successfully");
        try{
            wdb.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return rRow;
    }

    public long deletePayResult(PayResult newPr) {
        if(newPr == null) return 0;
        String cno = newPr.getCno();
        String orderId = newPr.getIabOrderId();
        SQLiteDatabase wdb = getWritableDatabase();
        if (wdb == null) return 0;
        long rRow = 0;
        try {
            // cno takes priority: if it is present, only cno is matched, even when an order id is
            // also set.
            if (!TextUtils.isEmpty(cno)) {
                rRow = wdb.delete(R2_IAB_RESULT_TABLE_NAME, IAB_CNO+"=?", new String[] { cno });
                if (rRow > 0)
                    LogUtils.logInfo("a pay result is deleted from db successfully");
            } else if (!TextUtils.isEmpty(orderId)) {
                rRow = wdb.delete(R2_IAB_RESULT_TABLE_NAME, IAB_ORDER_ID+"=?", new String[] { orderId });
                if (rRow > 0)
                    LogUtils.logInfo("a pay result is deleted from db successfully");
            } else {
                // With neither key, every row is removed, yet the method still returns 0 because
                // the boolean result is not used. A return of 0 therefore doesn't prove that
                // nothing was deleted.
                deleteAllPayResults();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            wdb.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return rRow;
    }

    public boolean deleteAllPayResults() {
        SQLiteDatabase wdb = getWritableDatabase();
        if (wdb == null) return false;
        int rRow = wdb.delete(R2_IAB_RESULT_TABLE_NAME, null, null);
        try{
            wdb.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        // True only when at least one row was removed; an already empty table gives false.
        if(rRow > 0) return true;
        return false;
    }

    public void closeDB() {
        // getWritableDatabase opens the database if it isn't open yet, and it is then closed at
        // once.
        SQLiteDatabase wdb = getWritableDatabase();
        if (wdb != null) {
            wdb.close();
        }
    }
}
