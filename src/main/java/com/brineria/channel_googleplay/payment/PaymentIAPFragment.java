/*
 * Holds the Google Play billing state that PaymentController works through: the product list, the
 * prices loaded for it, the owned non-consumables and a readiness flag. BindChannel turns the
 * configured items into SkuProduct entries and starts an inventory query. InventoryCallback then
 * fills the price map, marks billing ready, shows in-app messaging once, and returns the price
 * table as JSON to the most recently set callback. purchaseProduct starts a purchase whose
 * PurchaseListener reports the result to the game, records the raw order, sends it to the server
 * when a price is known, and finishes the purchase. The lifecycle overrides only delegate to
 * Fragment.
 */
package com.brineria.channel_googleplay.payment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.brineria.android.billinghelper.IapCheckout;
import com.brineria.android.billinghelper.SkuProduct;
import com.brineria.channel_googleplay.ChannelSDKConst;
import com.brineria.channel_googleplay.ChannelSDK_googleplay;
import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.gameworks_payment_java.payment.GProductPrice;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PaymentIAPFragment extends Fragment {

    public final static String FragmentTag = "GooglePaymentIAPFragment";

    private IapCheckout billing;
    private InventoryCallback mInventoryCallback;
    private PaymentController parentController;
    private String mProductID;
    /**
     * Set true in BindChannel as soon as the channel reports billing available, before any
     * inventory has loaded, and set true again in onLoaded. Only BindChannel sets it to false.
     */
    private boolean isIAPReady = false;
    private String mVkey = "";

    /**
     * Keyed by product ID. For a subscription, every pricing phase overwrites the same key, so
     * only the last phase of the last offer remains.
     */
    Map<String, GProductPrice> productPriceMap = new HashMap<>();
    /**
     * Filled by PaymentController.RequestNonConsumablesTable with productID mapped to "true"; this
     * class never reads it.
     */
    Map<String, String> nonConsumables = new HashMap<>();
    /**
     * Appended to on each BindChannel call and never cleared. requestPriceTable reuses it for
     * later queries.
     */
    List<SkuProduct> skuProducts = new ArrayList<>();

    /**
     * One shared instance serves both the first query and every requestPriceTable call. A new
     * price request replaces any earlier pending callback, and each later load reports to
     * whichever callback was set last.
     */
    private InventoryCallback m_InventoryCallback = new InventoryCallback();

    public boolean isIAPConnected() {
        return isIAPReady;
    }

    private Activity getCurrentActivity() {
        return parentController.getActivity();
    }

    /**
     * The parent must be stored first, because the callbacks and getCurrentActivity read it. With
     * billing unavailable, the fragment stays not-ready and no query starts. A null billing object
     * leaves the flag true but starts no query.
     */
    public void BindChannel(PaymentController parent) {
        parentController = parent;
        if (!((ChannelSDK_googleplay) parent.getGameCenter()).isBillingAvaliable()) {
            isIAPReady = false;
            GLog.LogError("BindChannel on PaymentIAPFragment...fail, isBillingAvaliable = false");
            return;
        }
        isIAPReady = true;
        GLog.LogError("BindChannel on PaymentIAPFragment...");
        billing = parentController.getBilling();
        if (billing == null) {
            GLog.LogError("BindChannel on PaymentIAPFragment...fail, billing is null");
            return;
        }

        // get start to query
        for (AppIapConfig.ProductType type : parentController.getIapConfig().Items.values()) {
            // Each configured item becomes one product entry carrying its SKU and its consumable
            // and subscription flags.
            SkuProduct skuProduct = new SkuProduct(type.SKU, type.IsConsumable(), type.IsSubscription());
            skuProducts.add(skuProduct);
        }
        billing.queryInventoryDetails(skuProducts, m_InventoryCallback);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private Map<String, GProductPrice> getProductPriceMap() {
        return productPriceMap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A null SKU is rejected first, so products missing from the config fail with "4000" even when
     * billing is up. mProductID is kept because PurchaseListener.onError reports failures against
     * it.
     */
    public void purchaseProduct(final String productID, String sku, boolean isConsumable) {
        if (sku == null) {
            GLog.LogError("[IAP]Error, SKU IS NULL" + productID);
            parentController.SendPurchaseFailed(productID, "4000");
            return;
        }

        if (!isIAPConnected()) {
            GLog.LogError("[IAP]IAP NOT CONNECTED. assets目录未制作gpc.bin配置文件或系统不支持google play服务");
            parentController.SendPurchaseFailed(productID, "4000");
            return;
        }

        mProductID = productID;

        purchase(sku);
    }

    private String getPriceTable() {
        return Utility.JsonSerialize(productPriceMap, false);
    }

    private void purchase(final String sku) {
        parentController.getBilling().purchaseSku(sku,  new PurchaseListener());
    }

    /**
     * Turns price micros into a two-decimal string. Example: 1990000 divided by 1000000 is
     * 1.990000, formatted "1.99". 1234567 becomes 1.234567, formatted "1.23". DecimalFormat uses
     * the default locale's symbols, so the separator can be a comma.
     */
    private String convFloat(long value) {
        BigDecimal priceMicros = new BigDecimal(value);
        BigDecimal priceUnits = new BigDecimal(1000000);

        DecimalFormat df = new DecimalFormat(  "0.00" );
        BigDecimal priceDividedTo = priceMicros.divide(priceUnits, 6, RoundingMode.HALF_EVEN);

        return df.format( priceDividedTo.doubleValue() );
    }

    /**
     * Returns without calling onGetPriceEvent when not connected or when billing is null.
     */
    public void requestPriceTable(final INetworkEventCallback onGetPriceEvent) {
        if(!isIAPConnected()) return;

        IapCheckout billing = parentController.getBilling();
        if (billing == null) {
            GLog.LogError("BindChannel on PaymentIAPFragment...fail, billing is null");
            return;
        }

        m_InventoryCallback.setInventoryEvent(onGetPriceEvent);
        billing.queryInventoryDetails(skuProducts,  m_InventoryCallback);
    }

    private class InventoryCallback implements IapCheckout.InventoryListener {

        INetworkEventCallback onGetPriceEventCallback = null;

        public InventoryCallback() {

        }

        public InventoryCallback(INetworkEventCallback onGetPriceEvent) {
            onGetPriceEventCallback = onGetPriceEvent;
        }

        public void setInventoryEvent(INetworkEventCallback onGetPriceEvent) {
            onGetPriceEventCallback = onGetPriceEvent;
        }

        @Override
        public void onLoaded(List<ProductDetails> productDetailsList) {
            GLog.Log("[IAP]InventoryCallback Purchases LOADED");
            isIAPReady = true;
            for (ProductDetails productDetails : productDetailsList) {
                if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    GProductPrice productPrice = new GProductPrice();
                    productPrice.ProductID = parentController.getIapConfig().findProductIDBySKU(productDetails.getProductId());
                    productPrice.LocalizedPrice = "" + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    productPrice.Price = convFloat(productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                    productPrice.CurrencyType = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    productPriceMap.put(productPrice.ProductID, productPrice);
                }else if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                    if(subscriptionOfferDetails != null) {
                        for (ProductDetails.SubscriptionOfferDetails offerDetails:subscriptionOfferDetails){
                            // The phase index restarts at 0 for each offer, so setSubscriptions
                            // gets the phase position within that offer.
                            int phaseIndex = 0;
                            ProductDetails.PricingPhases pricingPhases = offerDetails.getPricingPhases();
                            List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                            for (ProductDetails.PricingPhase pricingPhase: pricingPhaseList) {
                                GProductPrice productPrice = new GProductPrice();
                                productPrice.ProductID = parentController.getIapConfig().findProductIDBySKU(productDetails.getProductId());
                                productPrice.LocalizedPrice = "" + pricingPhase.getFormattedPrice();
                                productPrice.Price = convFloat(pricingPhase.getPriceAmountMicros());
                                productPrice.CurrencyType = pricingPhase.getPriceCurrencyCode();
                                productPrice.setSubscriptions("", pricingPhase.getFormattedPrice(), pricingPhase.getBillingCycleCount(), pricingPhase.getBillingPeriod(), phaseIndex, true);
                                productPriceMap.put(productPrice.ProductID, productPrice);
                                phaseIndex++;
                            }
                        }
                    }
                }
            }


            // In-app messaging is shown only after the first load on this fragment instance, not
            // after later price refreshes.
            if(!isInAppMessaging) {
                isInAppMessaging = true;
                billing.showInAppMessaging();
            }

            // The first load, started from BindChannel, has no callback yet because the default
            // constructor was used, so it only logs. Later loads report the full serialized price
            // map.
            if (onGetPriceEventCallback != null) {
                GLog.Log("[IAP]Google Play IAP System Ready.");
                onGetPriceEventCallback.OnSuccess(new HashMap<String, String>() {
                    {
                        put("result", getPriceTable());
                    }
                });
            } else {
                GLog.LogError("[IAP]Google Play IAP System : onGetPriceEventCallback is empty.");
            }
        }
    }

    private boolean isInAppMessaging = false;

    private class PurchaseListener implements IapCheckout.PurchaseRequestListener {

        /**
         * A purchase not in the PURCHASED state, such as a pending one, goes to onError. Otherwise
         * the steps run in order: report the request, send the server event only when a price is
         * known, record the raw order, finish with the config's consumable flag, and report
         * processed with "9000".
         */
        private void onSuccess(Purchase purchase) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                onError(BillingClient.BillingResponseCode.ERROR, purchase.getProducts().get(0));
                return;
            }
            String purchaseID = parentController.getIapConfig().findProductIDBySKU(purchase.getProducts().get(0));

            boolean isConsumable = parentController.getIapConfig().findSKUByProductID(purchaseID).IsConsumable();

            // A product whose price never loaded is still reported, kept and finished, with an empty price.
            GProductPrice productPrice = getProductPriceMap().get(purchaseID);
            String price = productPrice != null ? productPrice.Price : "";
            parentController.SendRequestPurchase(purchase.getPurchaseToken(), purchaseID, price, ChannelSDKConst.ChannelName);

            if (productPrice != null) {
                parentController.getPaymentNetwork().SendRespToServer(productPrice, purchase, new INetworkEventCallback() {
                    @Override
                    public void OnSuccess(Map<String, String> args) {
                        GLog.Log(String.format("Sending %s to Analystics", purchaseID));
                    }

                    @Override
                    public void OnFail(Map<String, String> args) {

                    }
                });
            }
            GLog.Log(String.format("sending results to game client %s", purchaseID));
            parentController.getDBOperater().notifyRawOrder(ChannelSDKConst.ChannelName, purchaseID,
                    purchase.getPurchaseToken(),
                    price,
                    productPrice != null ? productPrice.CurrencyType : "",
                    purchase.getPurchaseToken(),
                    purchase.getProducts().get(0), // Skus first as it has only one
                    purchase.getOriginalJson(),
                    purchase.getSignature());

            billing.finishPurchase(purchase.getPurchaseToken(), isConsumable);

            parentController.SendProcessPurchase(purchaseID, "9000", purchase.getPurchaseToken());
        }

        /**
         * The sku text is only passed in and is not used. The failure names the product from the
         * last purchaseProduct call, always with "4000".
         */
        private void onError(int requestCode, String sku) {
            GLog.LogWarning(String.format(Locale.getDefault(), "purchase error, %d", requestCode));

            parentController.SendPurchaseFailed(mProductID, "4000");
        }

        @Override
        public void onResponse(int resCode, String sku, String token) {
            if (resCode == BillingClient.BillingResponseCode.OK) {
                Purchase purchaseDetail = parentController.getBilling().getPurchaseDetail(token);
                if (purchaseDetail != null) {
                    onSuccess(purchaseDetail);
                } else {
                    onError(BillingClient.BillingResponseCode.ERROR,
                            "purchase detail not found with token:" + token);
                }
            } else if (resCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                GLog.Log("ITEM ALREADY OWNED! sku:" + sku);
                Purchase purchaseDetail = parentController.getBilling().getPurchaseDetail(token);
                if (purchaseDetail != null) {
                    onSuccess(purchaseDetail);
                } else {
                    onError(BillingClient.BillingResponseCode.ERROR,
                            "purchase detail not found with token:" + token);
                }
            } else {
                onError(BillingClient.BillingResponseCode.ERROR,
                        "purchase fail with sku:" + sku);
            }
        }
    }
}
