/*
 * Holds the state shared by every channel's payment controller: the owning channel, the game's
 * payment callback and a lazily opened order store. It also declares the store-specific purchase,
 * restore, price-table and missing-order operations that subclasses supply. Initalize must run
 * before results can reach the game, because each Send method checks the callback and silently
 * drops the result while it is null. The subclass's getActivity() also feeds the order store, so
 * it must return a live activity before getDBOperater is first called.
 */
package com.brineria.gameworks_payment_java.payment;

import android.app.Activity;
import android.content.Intent;

import com.brineria.gameworks_payment_java.BaseGameCenterChannel2;
import com.brineria.gameworks_payment_java.IPaymentCallback;
import com.brineria.gameworks_payment_java.database.DBOperater;

/**
 * Base of a channel's payment controller. The Send methods hand results to the game's callback
 * given to Initalize; without one they do nothing.
 */
public abstract class BasePaymentController {
    private final BaseGameCenterChannel2 mGameCenter;
    /**
     * Null until Initalize; passing null later turns every Send method back into a no-op.
     */
    private IPaymentCallback mCallback;
    private DBOperater mDBOperater;

    public BasePaymentController(BaseGameCenterChannel2 gamecenter) {
        mGameCenter = gamecenter;
    }

    public BaseGameCenterChannel2 getGameCenter() {
        return mGameCenter;
    }

    public void Initalize(IPaymentCallback pGameCallback) {
        mCallback = pGameCallback;
    }

    /**
     * The order store, opened from getActivity() on first use.
     */
    public DBOperater getDBOperater() {
        // Opened once and then reused; a DBOperater whose database failed to open is still cached,
        // so later calls get the same inert store rather than a new attempt.
        if (mDBOperater == null) {
            mDBOperater = new DBOperater(getActivity());
        }
        return mDBOperater;
    }

    public void SendPurchaseFailed(String productId, String code) {
        if (mCallback != null) {
            mCallback.OnPurchaseFailedCallback(productId, code);
        }
    }

    public void SendRestore(String json) {
        if (mCallback != null) {
            mCallback.OnRestoreCallback(json);
        }
    }

    public void SendMissingOrder(String[] productIds, String[] cpOrders) {
        if (mCallback != null) {
            mCallback.OnMissingOrderCallback(productIds, cpOrders);
        }
    }

    public void SendRequestPurchase(String token, String productId, String price, String channel) {
        if (mCallback != null) {
            mCallback.OnRequestPurchaseCallback(token, productId, price, channel);
        }
    }

    public void SendProcessPurchase(String productId, String code, String token) {
        if (mCallback != null) {
            mCallback.OnProcessPurchaseCallback(productId, code, token);
        }
    }

    public abstract Activity getActivity();

    public abstract void SetEnvironment();

    public abstract void PurchaseItem(String purchaseID, String itemName, String itemDesc, boolean isConsumable);

    public abstract void RestorePurchase();

    public abstract void RequestMissingOrders();

    public abstract String getCurrentPurchaseID();

    public abstract String GetFakeDeviceCRC();

    public abstract void NotifyMissingOrderComplete(String productId, String cpOrderId);

    public abstract void GetPriceTable();

    /**
     * These protected hooks report to a handler passed with each call rather than to the game's
     * callback.
     */
    protected abstract void RequestPriceTable(INetworkEventCallback networkEventCallback);

    protected abstract void RequestNonConsumablesTable(INetworkEventCallback networkEventCallback);

    protected abstract void RequestMissingOrders(IMissingOrderEventHandler missingOrderEventHandler);

    public abstract void WxpayActivityonCreate(Activity activity, Intent intent);

    public abstract void WxpayActivityonNewIntent(Intent intent);

    public abstract void WxpayActivityonReq();

    public abstract void WxpayActivityononResp();
}
