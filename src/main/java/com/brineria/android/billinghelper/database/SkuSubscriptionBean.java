/*
 * Holds one stored subscription row, as read by InventoryDBOperator.findSubscriptionDetailBySku,
 * and converts it to a SubscriptionDetail. Values are set once in the constructor and only read
 * afterwards.
 */
package com.brineria.android.billinghelper.database;

import com.brineria.gameworks_payment_java.payment.SubscriptionDetail;

public class SkuSubscriptionBean {
    private String sku;
    private int state;
    private String token;
    private boolean autoRenewing;
    private long expiryTime;
    private long purchaseDate;

    public SkuSubscriptionBean(
            String pSku,
            String pToken,
            int pState,
            long pExpiryTime,
            long pPurchaseDate,
            boolean pAutoRenewing) {
        sku = pSku;
        token = pToken;
        state = pState;
        expiryTime = pExpiryTime;
        purchaseDate = pPurchaseDate;
        autoRenewing = pAutoRenewing;
    }

    public String getSku() {
        return this.sku;
    }

    public int getState() {
        return this.state;
    }

    public String getToken() {
        return this.token;
    }

    public boolean isAutoRenewing() {
        return this.autoRenewing;
    }

    public long getExpiryTime() {
        return this.expiryTime;
    }

    public long getPurchaseDate() {
        return this.purchaseDate;
    }

    /**
     * The argument goes to the SubscriptionDetail constructor, while updateSku receives the stored
     * SKU; expiry time and the auto-renew flag are not passed on.
     */
    public SubscriptionDetail convertTo(String sku) {
        SubscriptionDetail detail = new SubscriptionDetail(sku);
        detail.updateSku(this.sku);
        detail.updatePurchaseTicks(this.purchaseDate);
        detail.updateState(this.state);
        detail.updateTransactionId(this.token);
        return detail;
    }
}
