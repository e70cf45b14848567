// Stand-in only (not in Google Play Billing): the Play Store's state on this device, held
// statically, with the controls the example and tests use to set it up and look at it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStoreStandIn {

    static final Map<String, ProductDetails> catalogue = new HashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static boolean nextFlowPaid;
    static int nextInAppMessage;
    /** Code the next consume or acknowledge answers without changing anything; null for none. */
    static Integer nextFinishFailure;

    private PlayStoreStandIn() {
    }

    public static void reset() {
        catalogue.clear();
        owned.clear();
        nextFlowPaid = false;
        nextInAppMessage = InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED;
        nextFinishFailure = null;
    }

    public static void addInAppProduct(String productId, long priceAmountMicros, String currencyCode, String formattedPrice) {
        catalogue.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, currencyCode), null));
    }

    public static void addSubscription(String productId, ProductDetails.PricingPhase... phases) {
        ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(
                new ProductDetails.PricingPhases(Arrays.asList(phases)));
        catalogue.put(productId, new ProductDetails(productId, BillingClient.ProductType.SUBS, null,
                Collections.singletonList(offer)));
    }

    public static void setNextFlowPaid(boolean paid) {
        nextFlowPaid = paid;
    }

    public static void setNextInAppMessage(int responseCode) {
        nextInAppMessage = responseCode;
    }

    public static void failNextFinish(int responseCode) {
        nextFinishFailure = responseCode;
    }

    /** An owned purchase as if bought earlier or elsewhere; no listener is told. The product must be in the catalogue. */
    public static Purchase buyOutsideApp(String productId) {
        boolean subs = BillingClient.ProductType.SUBS.equals(catalogue.get(productId).getProductType());
        Purchase purchase = Purchase.create(UUID.randomUUID().toString(), productId, System.currentTimeMillis(), false, subs);
        owned.add(purchase);
        return purchase;
    }

    public static List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned);
    }
}
