/*
 * Keeps in-memory caches of Play Billing product details, purchases and per-SKU flags, and writes
 * purchase, order-state and subscription-state records through InventoryDBOperator. Callers
 * register SkuProduct flags and feed product details and purchases in through the update methods.
 * Queries then read the caches first and fall back to the database for purchases. The writer
 * methods share one lock, while readers use the concurrent maps without locking. Order tokens move
 * through states 0, 1 and 3, and findMissingOrders and findOwnedOrders read those back as token
 * lists.
 */
package com.brineria.android.billinghelper;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.brineria.android.billinghelper.database.InventoryDBOperator;
import com.brineria.android.billinghelper.database.SkuSubscriptionBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton holding product details, purchases and SKU flags in memory. Purchases,
 * order states and subscription states are also written through dbOperator, so initialize must run
 * before any method that reaches it.
 */
public class SkuInventory {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile SkuInventory sInstance = null;

    /**
     * Null until initialize runs. update, updateSubscriptions and the find methods dereference it,
     * and getAllDetails returns null while it is unset.
     */
    private InventoryDBOperator dbOperator;

    /**
     * Product details keyed by product id; a later update for the same id replaces the entry.
     */
    private Map<String, ProductDetails> detailCaches = new ConcurrentHashMap<String, ProductDetails>();
    /**
     * Purchases keyed by purchase token, bounded by the whole-map clear in update(Purchase).
     */
    private Map<String, Purchase> purchaseCaches = new ConcurrentHashMap<String, Purchase>();

    /**
     * Flags keyed by SKU; SKUs that were never registered fall back to the defaults in
     * isConsumable and isSubscription.
     */
    private Map<String, SkuProduct> skuProductCaches = new ConcurrentHashMap<String, SkuProduct>();

    /**
     * Serializes the writer methods, so each cache change and its database writes happen as one
     * step with respect to other writers.
     */
    private final Object mLock = new Object();

    private SkuInventory() {
    }

    public static SkuInventory getInstance() {
        if (sInstance == null) {
            synchronized (SkuInventory.class) {
                if (sInstance == null) {
                    sInstance = new SkuInventory();
                }
            }
        }
        return sInstance;
    }

    /**
     * Each call builds a new operator, which opens or creates the database file under the
     * activity's files directory right away.
     */
    public void initialize(Activity mainActivity) {
        dbOperator = new InventoryDBOperator(mainActivity);
    }

    /**
     * Returns null until initialize has run, even when details are cached; after that, a new list
     * of the cached details in no fixed order.
     */
    public List<ProductDetails> getAllDetails() {
        if (this.dbOperator == null)
            return null;
        List<ProductDetails> results = new ArrayList<ProductDetails>();
        for (ProductDetails detail : this.detailCaches.values()) {
            if (detail == null) continue;
            results.add(detail);
        }
        return results;
    }

    public void updateSkuProduct(SkuProduct skuProduct) {
        if (skuProduct == null || TextUtils.isEmpty(skuProduct.getSku()))
            return;
        this.skuProductCaches.put(skuProduct.getSku(), skuProduct);
    }

    /**
     * Unregistered SKUs count as consumable, so isNonConsumablePurchased returns false for them.
     */
    public boolean isConsumable(String sku) {
        if (this.skuProductCaches.containsKey(sku)) {
            SkuProduct skuProduct = this.skuProductCaches.get(sku);
            if (skuProduct == null) {
                return true;
            } else {
                return skuProduct.IsConsumable();
            }
        } else {
            return true;
        }
    }

    /**
     * Unregistered SKUs count as not being subscriptions, which is the opposite default from
     * isConsumable.
     */
    public boolean isSubscription(String sku) {
        if (this.skuProductCaches.containsKey(sku)) {
            SkuProduct skuProduct = this.skuProductCaches.get(sku);
            if (skuProduct == null) {
                return true;
            } else {
                return skuProduct.IsSubscription();
            }
        } else {
            return false;
        }
    }

    /**
     * True only for a registered non-consumable whose first found purchase (cache first, then
     * database) is in PURCHASED state; a pending purchase gives false.
     */
    public boolean isNonConsumablePurchased(String sku) {
        boolean isNonConsumable = !this.isConsumable(sku);
        if (isNonConsumable) {
            Purchase purchase = this.findPurchaseDetailWithSkuFirstOrDefault(sku);
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    public void update(Purchase purchase) {
        synchronized (mLock) {
            if (purchase == null)
                return;
            // Once the cache holds more than 32 purchases it is emptied before the insert. With 33
            // entries, the next update leaves only the new one, so the cache never exceeds 33 and
            // older tokens are served from the database by findPurchaseDetail.
            if (this.purchaseCaches.size() > 32) {
                this.purchaseCaches.clear();
            }
            this.purchaseCaches.put(purchase.getPurchaseToken(), purchase);
            // The JSON and signature are stored by token, so findPurchaseDetail can still rebuild
            // the purchase after the clear above drops it from memory.
            dbOperator.updatePurchaseResult(purchase);
            // order states: 3 = purchased and acknowledged, 1 = purchased, 0 = anything else
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                // The purchase time is stored as the state date; findMissingOrders later picks
                // tokens below state 3 whose date falls within the last three days.
                dbOperator.setOrderState(purchase.getPurchaseToken(), 3, purchase.getPurchaseTime());
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                dbOperator.setOrderState(purchase.getPurchaseToken(), 1, purchase.getPurchaseTime());
            } else {
                dbOperator.setOrderState(purchase.getPurchaseToken(), 0, purchase.getPurchaseTime());
            }
        }
    }

    /**
     * Writes one subscription row per cached SUBS product. Products found among the active
     * purchases get their token, state 1 if auto-renewing or 2 if not, expiry 0 and the purchase
     * time. All other products are reset to token "0", state 0 and zero times.
     */
    public void updateSubscriptions(List<Purchase> activeSubscriptions) {

        synchronized (mLock) {

            if (activeSubscriptions == null)
                return;

            List<ProductDetails> allDetails = this.getAllDetails();

            HashMap<String, Purchase> activatedSubscriptions = new HashMap<String, Purchase>();

            for (Purchase purchase : activeSubscriptions) {
                if (purchase == null)
                    continue;
                // A purchase may cover several products; when two purchases name the same product,
                // the later one in the list wins.
                for (String sku : purchase.getProducts()) {
                    activatedSubscriptions.put(sku, purchase);
                }
            }

            // Only cached details are visited, so an active purchase for a product whose details
            // were never loaded writes no row.
            for (ProductDetails detail : allDetails) {
                if (!detail.getProductType().equals(BillingClient.ProductType.SUBS))
                    continue;
                if (activatedSubscriptions.containsKey(detail.getProductId())) {
                    Purchase purchase = activatedSubscriptions.get(detail.getProductId());
                    if (purchase != null) {
                        dbOperator.setSubscriptionState(detail.getProductId(), purchase.getPurchaseToken(), purchase.isAutoRenewing() ? 1 : 2, 0, purchase.getPurchaseTime(), purchase.isAutoRenewing());
                    }
                } else {
                    dbOperator.setSubscriptionState(detail.getProductId(), "0", 0, 0, 0, false);
                }
            }
        }
    }

    /**
     * Tokens below state 3 dated within the last three days; null when the database is
     * unavailable.
     */
    public String[] findMissingOrders() {
        return dbOperator.findMissingOrders();
    }

    /**
     * Tokens at state 3; null when the database is unavailable.
     */
    public String[] findOwnedOrders() {
        return dbOperator.findOwnedOrders();
    }

    /**
     * Goes straight to the database without touching purchaseCaches; a state lower than the stored
     * one is kept at the stored value.
     */
    public void updateOrderToken(String token, int purchaseState, long date) {
        synchronized (mLock) {
            this.dbOperator.setOrderState(token, purchaseState, date);
        }
    }

    /**
     * Checks the memory cache by token, then the database, which also covers purchases dropped by
     * the cache clear in update.
     */
    public Purchase findPurchaseDetail(String token) {
        Purchase cached = this.purchaseCaches.get(token);
        if (cached != null) {
            return cached;
        }
        return this.dbOperator.findPurchaseDetailByToken(token);
    }

    public Purchase findPurchaseDetailWithSkuFirstOrDefault(String sku) {
        // 0. find in memory cache first
        Purchase targetPurchase = null;
        for (Purchase purchase : this.purchaseCaches.values()) {
            // find sku matched purchase
            for (String purchaseSku : purchase.getProducts()) {
                if (purchaseSku.equals(sku)) {
                    targetPurchase = purchase;
                    // The break only leaves the inner loop, so when several cached purchases
                    // contain the SKU, the last one in the map's iteration order is returned.
                    break;
                }
            }
        }
        // 1. find in db if no cached
        if (targetPurchase == null) {
            List<Purchase> all = dbOperator.findPurchaseDetailBySku(sku);
            if (all != null && all.size() > 0) {
                // The database fallback takes the first row that the query returns for the SKU.
                targetPurchase = all.get(0);
            }
        }
        return targetPurchase;
    }

    /**
     * Entries are keyed by product id and replace earlier details for the same id; null entries
     * are skipped.
     */
    public void update(List<ProductDetails> skuDetailsList) {
        synchronized (mLock) {
            for (ProductDetails details : skuDetailsList) {
                if (details == null) continue;
                String sku = details.getProductId();
                this.detailCaches.put(sku, details);
            }
        }
    }

    public ProductDetails getSkuDetail(String sku) {
        if (this.detailCaches.containsKey(sku)) {
            return this.detailCaches.get(sku);
        } else {
            return null;
        }
    }

    /**
     * Reads the stored row for each cached SUBS product. Products with no stored row are left out,
     * so the list can be shorter than the number of cached subscriptions.
     */
    public List<SkuSubscriptionBean> findSkuSubscriptionDetails() {
        List<ProductDetails> all = this.getAllDetails();
        List<SkuSubscriptionBean> results = new ArrayList<SkuSubscriptionBean>();
        for (ProductDetails detail : all) {
            if (!detail.getProductType().equals(BillingClient.ProductType.SUBS)) continue;
            SkuSubscriptionBean skuSubscriptionBean = dbOperator.findSubscriptionDetailBySku(detail.getProductId());
            if (skuSubscriptionBean != null) {
                results.add(skuSubscriptionBean);
            }
        }
        return results;
    }
}
