// Stand-in for Google Play Billing's BillingClient: does the store's work against PlayStoreStandIn
// and delivers every result to its listener on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here; the library's builder keeps it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub; in the library it turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds with OK on the main looper. The library's connection can fail or be lost
     * later.
     */
    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers OK for every feature, unlike the library, which reports what the device's Play Store
     * supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = PlayStoreStandIn.catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /**
     * The flow is always launched (OK); its outcome goes to the PurchasesUpdatedListener: bought
     * only if the store was told the next flow is paid, refused while an in-app product is owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        boolean paid = PlayStoreStandIn.nextFlowPaid;
        PlayStoreStandIn.nextFlowPaid = false;
        int code;
        List<Purchase> purchases = null;
        if (ProductType.INAPP.equals(details.getProductType()) && isOwned(details.getProductId())) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (!paid) {
            code = BillingResponseCode.USER_CANCELED;
        } else {
            code = BillingResponseCode.OK;
            purchases = new ArrayList<>();
            purchases.add(PlayStoreStandIn.buyOutsideApp(details.getProductId()));
        }
        final List<Purchase> delivered = purchases;
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(code), delivered));
        // The library can return an error result here instead, for example when the client is not
        // connected.
        return new BillingResult(BillingResponseCode.OK);
    }

    private static boolean isOwned(String productId) {
        for (Purchase purchase : PlayStoreStandIn.owned) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : PlayStoreStandIn.owned) {
            ProductDetails details = PlayStoreStandIn.catalogue.get(purchase.getProducts().get(0));
            if (details != null && details.getProductType().equals(params.productType)) {
                found.add(purchase);
            }
        }
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = finish(params.purchaseToken, false);
        post(() -> listener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = finish(params.purchaseToken, true);
        post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    /** Removes (consume) or marks acknowledged the owned purchase with this token. */
    private static int finish(String token, boolean acknowledge) {
        Integer failure = PlayStoreStandIn.nextFinishFailure;
        if (failure != null) {
            PlayStoreStandIn.nextFinishFailure = null;
            return failure;
        }
        List<Purchase> owned = PlayStoreStandIn.owned;
        for (int i = 0; i < owned.size(); i++) {
            Purchase p = owned.get(i);
            if (p.getPurchaseToken().equals(token)) {
                if (acknowledge) {
                    owned.set(i, Purchase.create(token, p.getProducts().get(0), p.getPurchaseTime(), true, p.isAutoRenewing()));
                } else {
                    owned.remove(i);
                }
                return BillingResponseCode.OK;
            }
        }
        return BillingResponseCode.ITEM_NOT_OWNED;
    }

    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        int code = PlayStoreStandIn.nextInAppMessage;
        PlayStoreStandIn.nextInAppMessage = InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED;
        post(() -> listener.onInAppMessageResponse(new InAppMessageResult(code)));
        return new BillingResult(BillingResponseCode.OK);
    }
}
