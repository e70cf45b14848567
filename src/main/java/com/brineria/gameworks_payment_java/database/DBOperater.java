package com.brineria.gameworks_payment_java.database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of the channel's orders, one row per cpOrder, with whether the game has completed
 * it. When the database could not be opened, every method returns null or does nothing.
 */
public class DBOperater extends SQLiteOpenHelper {

    private static final int DEFAULT_VERSION = 1;

    private static final String DEFAULT_NAME = "_gw_orders.db";

    public static final String TABLE_ORDERS = "orders";
    private static final String FIELD_CHANNEL = "channel";
    private static final String FIELD_PRODUCT_ID = "product_id";
    private static final String FIELD_CP_ORDER = "cp_order";
    private static final String FIELD_PRICE = "price";
    private static final String FIELD_CURRENCY = "currency";
    private static final String FIELD_CHANNEL_TRANS_NO = "channel_trans_no";
    private static final String FIELD_SKU = "sku";
    private static final String FIELD_JSON = "json";
    private static final String FIELD_SIGNATURE = "signature";
    private static final String FIELD_COMPLETE = "complete";

    private SQLiteDatabase mDB;

    private boolean hasPermission = false;

    public DBOperater(final Activity activity) {
        // The name is an absolute path, so the file lives in the app's files directory.
        super(activity, activity.getFilesDir().getPath() + "/" + DEFAULT_NAME, null, DEFAULT_VERSION, null);
        try {
            mDB = this.getWritableDatabase();
            hasPermission = true;
        } catch (Exception e) {
            hasPermission = false;
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String ordersCreate = String.format(
                "CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "[%s] VARCHAR NOT NULL , [%s] VARCHAR , [%s] VARCHAR , [%s] VARCHAR , [%s] VARCHAR , " +
                        "[%s] VARCHAR , [%s] VARCHAR , [%s] VARCHAR , [%s] VARCHAR , [%s] INTEGER NOT NULL DEFAULT 0);",
                TABLE_ORDERS,
                FIELD_CP_ORDER, FIELD_CHANNEL, FIELD_PRODUCT_ID, FIELD_PRICE, FIELD_CURRENCY,
                FIELD_CHANNEL_TRANS_NO, FIELD_SKU, FIELD_JSON, FIELD_SIGNATURE, FIELD_COMPLETE);
        db.execSQL(ordersCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Upsert keyed by cpOrder. The complete flag is not written here, so recording an order again
     * leaves a completed order completed.
     */
    public void notifyRawOrder(String channel, String productId, String cpOrder, String price, String currency,
                               String channelTransNo, String sku, String json, String signature) {
        if (mDB == null || !hasPermission) return;

        ContentValues value = new ContentValues();
        value.put(FIELD_CHANNEL, channel);
        value.put(FIELD_PRODUCT_ID, productId);
        value.put(FIELD_CP_ORDER, cpOrder);
        value.put(FIELD_PRICE, price);
        value.put(FIELD_CURRENCY, currency);
        value.put(FIELD_CHANNEL_TRANS_NO, channelTransNo);
        value.put(FIELD_SKU, sku);
        value.put(FIELD_JSON, json);
        value.put(FIELD_SIGNATURE, signature);

        Cursor cursor = mDB.query(
                TABLE_ORDERS,
                new String[]{"_id", FIELD_CP_ORDER},
                FIELD_CP_ORDER + "=?",
                new String[]{cpOrder}, null, null, null);
        final boolean canMove = cursor.moveToNext();
        cursor.close();

        if (canMove) {
            mDB.update(TABLE_ORDERS, value, FIELD_CP_ORDER + "=?", new String[]{cpOrder});
        } else {
            mDB.insert(TABLE_ORDERS, null, value);
        }
    }

    /**
     * The order recorded under cpOrder, or null if there is none.
     */
    public DBOrderDetailInfo findOrderDetailInfoByCpOrder(String cpOrder) {
        if (mDB == null || !hasPermission) return null;

        // Columns are read by position, so the projection order must not change.
        Cursor cursor = mDB.query(
                TABLE_ORDERS,
                new String[]{"_id", FIELD_PRODUCT_ID, FIELD_CHANNEL_TRANS_NO, FIELD_COMPLETE},
                FIELD_CP_ORDER + "=?",
                new String[]{cpOrder}, null, null, null);

        DBOrderDetailInfo info = null;
        if (cursor.moveToNext()) {
            info = new DBOrderDetailInfo();
            info.ProductId = cursor.getString(1);
            info.ChannelTransNo = cursor.getString(2);
            info.Complete = cursor.getInt(3) > 0;
        }
        cursor.close();
        return info;
    }

    /**
     * Marks the order recorded under cpOrder as completed; an unknown cpOrder changes nothing.
     */
    public void notifyMissingOrderComplete(String cpOrder) {
        if (mDB == null || !hasPermission) return;

        ContentValues value = new ContentValues();
        value.put(FIELD_COMPLETE, 1);
        mDB.update(TABLE_ORDERS, value, FIELD_CP_ORDER + "=?", new String[]{cpOrder});
    }
}
