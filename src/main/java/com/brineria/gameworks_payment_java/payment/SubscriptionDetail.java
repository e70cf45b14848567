/*
 * Mutable record of one subscription. The product id is fixed at construction, while SKU, purchase
 * time, state and transaction id are filled in through the update methods and read back through
 * getters. Until they are updated, the strings stay null and the numbers stay zero.
 */
package com.brineria.gameworks_payment_java.payment;

/**
 * A subscription as handed to the game's ISubscriptionCallback.
 */
public class SubscriptionDetail {
    private final String productId;
    private String sku;
    private long purchaseTicks;
    private int state;
    private String transactionId;

    public SubscriptionDetail(String productId) {
        this.productId = productId;
    }

    public void updateSku(String sku) {
        this.sku = sku;
    }

    public void updatePurchaseTicks(long purchaseTicks) {
        this.purchaseTicks = purchaseTicks;
    }

    public void updateState(int state) {
        this.state = state;
    }

    public void updateTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getProductId() {
        return productId;
    }

    public String getSku() {
        return sku;
    }

    public int getState() {
        return state;
    }

    public long getPurchaseTicks() {
        return purchaseTicks;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
