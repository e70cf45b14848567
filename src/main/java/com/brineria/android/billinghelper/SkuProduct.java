/*
 * Immutable record of one SKU and whether it is consumable or a subscription;
 * SkuInventory.updateSkuProduct caches it by SKU to answer isConsumable and isSubscription.
 */
package com.brineria.android.billinghelper;

public class SkuProduct {
    private String sku;
    private boolean isConsumable;
    private boolean isSubscription;

    public SkuProduct(String sku, boolean pIsConsumable, boolean pIsSubscription) {
        this.sku = sku;
        isConsumable = pIsConsumable;
        isSubscription = pIsSubscription;
    }

    public String getSku() {
        return this.sku;
    }

    public boolean IsConsumable() {
        return this.isConsumable;
    }

    public boolean IsSubscription() {
        return this.isSubscription;
    }
}
