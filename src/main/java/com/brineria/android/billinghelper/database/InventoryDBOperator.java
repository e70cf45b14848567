/*
 * Stores billing data in an SQLite file in the activity's files directory, using three tables.
 * purchases holds each purchase's JSON and signature by token, states holds an order state and
 * date per token, and subscriptions holds one state row per SKU. The database is opened once in
 * the constructor. If that fails, every query returns an empty list, null or false, and every
 * write returns without effect. Writes look up the key first, then either update the matching rows
 * or insert a new one.
 */
package com.brineria.android.billinghelper.database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InventoryDBOperator extends SQLiteOpenHelper {

    /**
     * Schema version passed to SQLiteOpenHelper; onUpgrade does nothing, so raising it alters no
     * table.
     */
    private static final int DEFAULT_VERSION = 1;

    private static final String DEFAULT_NAME = "_gpc_inventory.db";

    /**
     * Table names; the column names below are shared between tables, for example token and sku
     * appear in more than one.
     */
    public static final String TABLE_PURCHASES_DETAIL = "purchases";
    private static final String FIELD_TOKEN = "token";
    private static final String FIELD_SKU = "sku";
    private static final String FIELD_JSON = "json";
    private static final String FIELD_SIGNATURE = "signature";

    public static final String TABLE_PENDING_STATES = "states";
    private static final String FIELD_STATE = "state";
    private static final String FIELD_DATE = "date";

    public static final String TABLE_SUBSCRIPTIONS = "subscriptions";
    private static final String FIELD_AUTO_RENEWING = "auto_renewing";
    private static final String FIELD_EXPIRY_TIME = "expiry_time";
    private static final String FIELD_PURCHASE_TIME = "purchase_time";

    /**
     * Opened once by access and reused by every query; null if opening failed.
     */
    private SQLiteDatabase mDB;

    /**
     * True only once the writable database has opened; every public method checks it together with
     * mDB.
     */
    private boolean hasPermission = false;

    private boolean isInitialized = false;

    public InventoryDBOperator(final Activity activity) {
        // An absolute path is passed rather than a bare name, so the file lives under
        // getFilesDir() instead of the default databases directory.
        super(activity, activity.getFilesDir().getPath() + "/" + DEFAULT_NAME, null, DEFAULT_VERSION, null);
        this.access();
    }

    /**
     * Opening runs onCreate when the file is new. Any failure is printed and leaves the operator
     * unusable instead of throwing to the caller.
     */
    private void access() {
        if (isInitialized) return;
        try {
            mDB = this.getWritableDatabase();
            isInitialized = true;
            hasPermission = true;
        } catch (Exception e) {
            hasPermission = false;
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All three tables use IF NOT EXISTS and none puts a UNIQUE constraint on token or sku, so
        // keeping one row per key depends on the query-then-update writes below.
        final String pendingPurchaseCreate = String.format(
                "CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "[%s] VARCHAR NOT NULL , [%s] VARCHAR NOT NULL , [%s] VARCHAR NOT NULL , [%s] VARCHAR NOT NULL); ",
                TABLE_PURCHASES_DETAIL,
                FIELD_TOKEN, FIELD_SKU, FIELD_JSON, FIELD_SIGNATURE);
        db.execSQL(pendingPurchaseCreate);
        // In states only token is NOT NULL; state and date are plain integers.
        final String pendingStatesCreate = String.format(
                "CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "[%s] VARCHAR NOT NULL , [%s] INTEGER ,[%s] INTEGER);",
                TABLE_PENDING_STATES, FIELD_TOKEN, FIELD_STATE, FIELD_DATE);
        db.execSQL(pendingStatesCreate);
        // auto_renewing is stored as 0 or 1 because SQLite has no boolean type.
        final String subscriptionsCreate = String.format(
                "CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "[%s] VARCHAR NOT NULL , [%s] VARCHAR NOT NULL , [%s] INTEGER ,[%s] INTEGER ,[%s] INTEGER ,[%s] INTEGER);",
                TABLE_SUBSCRIPTIONS, FIELD_SKU, FIELD_TOKEN, FIELD_STATE, FIELD_EXPIRY_TIME, FIELD_PURCHASE_TIME, FIELD_AUTO_RENEWING);
        db.execSQL(subscriptionsCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Rebuilds Purchase objects from the stored JSON and signature (columns 3 and 4). A parse or
     * query failure ends the scan and returns the purchases read so far.
     */
    public List<Purchase> findPurchaseDetailBySku(String sku) {
        List<Purchase> result = new ArrayList<Purchase>();
        if (mDB == null || !hasPermission) return result;

        try {
            Cursor c = mDB.query(
                    TABLE_PURCHASES_DETAIL,
                    new String[]{"_id", FIELD_TOKEN, FIELD_SKU, FIELD_JSON, FIELD_SIGNATURE},
                    FIELD_SKU + "=?",
                    new String[]{sku}, null, null, null);
            while (c.moveToNext()) {
                final String json = c.getString(3);
                final String signature = c.getString(4);
                final Purchase purchase = new Purchase(json, signature);
                result.add(purchase);
            }
            c.close();
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Returns the first row for the token, or null when there is none or the stored JSON fails to
     * parse.
     */
    public Purchase findPurchaseDetailByToken(String token) {
        if (mDB == null || !hasPermission) return null;

        Cursor c = mDB.query(
                TABLE_PURCHASES_DETAIL,
                new String[]{"_id", FIELD_TOKEN, FIELD_SKU, FIELD_JSON, FIELD_SIGNATURE},
                FIELD_TOKEN + "=?",
                new String[]{token}, null, null, null);

        Purchase result = null;

        try {
            if (c.moveToNext()) {
                final String json = c.getString(3);
                final String signature = c.getString(4);
                result = new Purchase(json, signature);
            }
        } catch (Exception e) {

        }

        c.close();

        return result;
    }

    /**
     * Column indexes follow the projection: 1 sku, 2 token, 3 state, 4 expiry, 5 purchase time and
     * 6 auto_renewing, where any value above 0 reads as true.
     */
    public SkuSubscriptionBean findSubscriptionDetailBySku(String sku) {
        if (mDB == null || !hasPermission) return null;

        Cursor c = mDB.query(
                TABLE_SUBSCRIPTIONS,
                new String[]{"_id", FIELD_SKU, FIELD_TOKEN, FIELD_STATE, FIELD_EXPIRY_TIME, FIELD_PURCHASE_TIME, FIELD_AUTO_RENEWING},
                FIELD_SKU + "=?",
                new String[]{sku}, null, null, null);

        SkuSubscriptionBean subscriptionBean = null;

        try {

            if (c.moveToNext()) {
                subscriptionBean = new SkuSubscriptionBean(c.getString(1), c.getString(2), c.getInt(3), c.getLong(4), c.getLong(5), c.getInt(6) > 0);
            }

            c.close();
        } catch (Exception e) {

        }

        return subscriptionBean;
    }

    /**
     * Finds orders not yet at state 3 whose stored date is no older than three days, counted in
     * epoch milliseconds back from now. For example, a token at state 1 dated two days ago is
     * returned and one dated four days ago is not; any exception gives null.
     */
    public String[] findMissingOrders() {
        try {
            if (mDB == null || !hasPermission) return null;

            Date now = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);
            calendar.add(Calendar.DATE, -3); // 3 days ago

            long dateForSearch = calendar.getTime().getTime();

            // Both bounds are bound as strings; the INTEGER affinity of the state and date columns
            // makes SQLite compare them as numbers.
            Cursor cursor = mDB.query(
                    TABLE_PENDING_STATES,
                    new String[]{"_id", FIELD_TOKEN, FIELD_STATE, FIELD_DATE},
                    FIELD_STATE + " < ? AND " + FIELD_DATE + ">=?",
                    new String[]{Integer.toString(3), Long.toString(dateForSearch)}, null, null, null);

            List<String> list = new ArrayList<String>();
            while (cursor.moveToNext()) {
                list.add(cursor.getString(1));
            }

            cursor.close();

            return list.toArray(new String[list.size()]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike findMissingOrders, this catches nothing, so query errors reach the caller.
     */
    public String[] findOwnedOrders() {
        if (mDB == null || !hasPermission) return null;

        Cursor cursor = mDB.query(
                TABLE_PENDING_STATES,
                new String[]{"_id", FIELD_TOKEN, FIELD_STATE, FIELD_DATE},
                FIELD_STATE + "=?",
                new String[]{Integer.toString(3)}, null, null, null);

        List<String> list = new ArrayList<String>();
        while (cursor.moveToNext()) {
            list.add(cursor.getString(1));
        }

        cursor.close();

        return list.toArray(new String[list.size()]);
    }

    /**
     * States 1, 2 and 3 count as active. updateSubscriptions writes 1 for auto-renewing, 2
     * otherwise and 0 for absent products, so a reset row reads false. Only the first matching row
     * is checked.
     */
    public boolean isSubscriptionActivated(String sku) {
        if (mDB == null || !hasPermission) return false;

        Cursor cursor = mDB.query(
                TABLE_SUBSCRIPTIONS,
                new String[]{"_id", FIELD_SKU, FIELD_TOKEN, FIELD_STATE, FIELD_EXPIRY_TIME, FIELD_PURCHASE_TIME, FIELD_AUTO_RENEWING},
                FIELD_SKU + "=?",
                new String[]{sku}, null, null, null);
        boolean result = false;
        if (cursor.moveToNext()) {
            final int state = cursor.getInt(3);

            if (state == 1
                    || state == 2
                    || state == 3) {
                result = true;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Upserts the row for the SKU, replacing every column including the token; expireTime is
     * stored exactly as given.
     */
    public void setSubscriptionState(
            String sku,
            String token,
            int status,
            long expireTime,
            long purchaseTime,
            boolean isAutoRenewing) {
        if (mDB == null || !hasPermission) return;
        Cursor cursor = mDB.query(
                TABLE_SUBSCRIPTIONS,
                new String[]{"_id", FIELD_SKU, FIELD_TOKEN, FIELD_STATE, FIELD_EXPIRY_TIME, FIELD_PURCHASE_TIME, FIELD_AUTO_RENEWING},
                FIELD_SKU + "=?",
                new String[]{sku}, null, null, null);
        final boolean canMove = cursor.moveToNext();
        ContentValues value = new ContentValues();
        value.put(FIELD_SKU, sku);
        value.put(FIELD_TOKEN, token);
        value.put(FIELD_STATE, status);
        value.put(FIELD_EXPIRY_TIME, expireTime);
        value.put(FIELD_PURCHASE_TIME, purchaseTime);
        value.put(FIELD_AUTO_RENEWING, isAutoRenewing ? 1 : 0);
        // The cursor only shows whether a row exists, so it is closed before the write.
        cursor.close();
        if (canMove) {
            mDB.update(TABLE_SUBSCRIPTIONS, value, FIELD_SKU + "=?", new String[]{sku});
        } else {
            mDB.insert(TABLE_SUBSCRIPTIONS, null, value);
        }
    }

    public void setOrderState(String token, int state, long stateDate) {
        if (mDB == null || !hasPermission) return;

        boolean canMove = false;
        Cursor cursor = mDB.query(
                TABLE_PENDING_STATES,
                new String[]{"_id", FIELD_TOKEN, FIELD_STATE, FIELD_DATE},
                FIELD_TOKEN + "=?",
                new String[]{token}, null, null, null);
        // -1 stands for no stored row, so any incoming state, including 0, is written as given.
        int existState = -1;
        if (cursor.moveToNext()) {
            canMove = true;
            existState = cursor.getInt(2);
        }

        // an order's state never goes backwards
        if (state < existState) {
            // For example, stored 3 and incoming 1 keeps 3, while the date is still replaced by
            // stateDate.
            state = existState;
        }

        ContentValues value = new ContentValues();
        value.put(FIELD_TOKEN, token);
        value.put(FIELD_STATE, state);
        value.put(FIELD_DATE, stateDate);

        cursor.close();
        if (canMove) {
            mDB.update(TABLE_PENDING_STATES, value, FIELD_TOKEN + "=?", new String[]{token});
        } else {
            mDB.insert(TABLE_PENDING_STATES, null, value);
        }
    }

    /**
     * Only the purchase's first product id goes into the sku column, so findPurchaseDetailBySku
     * matches a multi-product purchase only by that product.
     */
    public void updatePurchaseResult(Purchase result) {
        if (mDB == null || !hasPermission) return;
        String sku = result.getProducts().get(0);
        String purchaseToken = result.getPurchaseToken();
        String json = result.getOriginalJson();
        String signature = result.getSignature();

        ContentValues value = new ContentValues();
        value.put(FIELD_TOKEN, purchaseToken);
        value.put(FIELD_SKU, sku);
        value.put(FIELD_JSON, json);
        value.put(FIELD_SIGNATURE, signature);

        Cursor cursor = mDB.query(
                TABLE_PURCHASES_DETAIL,
                new String[]{"_id", FIELD_TOKEN},
                FIELD_TOKEN + "=?",
                new String[]{purchaseToken}, null, null, null);

        // An existing row for the token is overwritten with the latest JSON and signature,
        // replacing the earlier record.
        final boolean canMove = cursor.moveToNext();
        cursor.close();

        if (canMove) {
            mDB.update(TABLE_PURCHASES_DETAIL, value, FIELD_TOKEN + "=?", new String[]{purchaseToken});
        } else {
            mDB.insert(TABLE_PURCHASES_DETAIL, null, value);
        }
    }
}
