/*
 * Callbacks through which a channel's payment controller reports price tables, failures, restores,
 * missing orders and purchase steps to the game; BasePaymentController's Send methods call all of
 * them except OnPriceGetCallback.
 */
package com.brineria.gameworks_payment_java;

/**
 * The game's callback for payment results.
 */
public interface IPaymentCallback {
    void OnPriceGetCallback(String priceTable);

    void OnPurchaseFailedCallback(String productId, String code);

    void OnRestoreCallback(String json);

    void OnMissingOrderCallback(String[] productIds, String[] cpOrders);

    void OnRequestPurchaseCallback(String token, String productId, String price, String channel);

    void OnProcessPurchaseCallback(String productId, String code, String token);
}
