/*
 * Wraps a BillingClient for one Activity to load product details, start purchases and then consume
 * or acknowledge them, keeping every result in the shared SkuInventory singleton. Each client call
 * is deferred through whenReady, and the callback receives a state code that only some callers
 * check. purchaseSkuAsync looks up product details in SkuInventory, so queryInventoryDetails must
 * have stored them first or the purchase is answered with ITEM_UNAVAILABLE. Purchase outcomes
 * arrive in purchasesUpdatedListener, which uses inPurchasingAction and procSku to tell a flow
 * started here from other updates. Callers then pass the returned token to finishPurchase.
 */
package com.brineria.android.billinghelper;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.brineria.android.billinghelper.database.SkuSubscriptionBean;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one client and the state of one purchase at a time: each new purchase overwrites procSku
 * and m_PurchaseRequestListener, so starting a second purchase before the first reply redirects
 * that reply to the newer listener.
 */
public class IapCheckout {

    /**
     * Held only while queryInventoryDetails and purchaseSku schedule their whenReady callbacks;
     * the callbacks themselves run later, outside the lock.
     */
    private final Object mLock = new Object();

    /**
     * Set to true after the first successful details query and never reset in this class;
     * queryInventoryDetails uses it to answer from SkuInventory, and purchaseSkuAsync checks it
     * before a purchase.
     */
    private boolean isSkuDetailCached = false;

    /**
     * True only between a successful launch of the billing flow and the next
     * purchasesUpdatedListener call; that callback uses it to decide whether an update answers the
     * pending purchase or is a background update.
     */
    private boolean inPurchasingAction = false;

    private BillingClient billingClient;
    private Activity m_Activity;
    /**
     * SKU of the most recently launched flow; in-purchase updates compare it with the first
     * product of each purchase to pick the token to return.
     */
    private String procSku;
    /**
     * Listener of the purchase being processed; assigned in purchaseSkuAsync and set to null on
     * some early exits, but not after an update has been delivered.
     */
    private PurchaseRequestListener m_PurchaseRequestListener;

    /**
     * SkuInventory is initialized before the client is built. purchasesUpdatedListener is declared
     * further down, but instance field initializers run before the constructor body, so the
     * listener is already set when it is passed to the builder.
     */
    public IapCheckout(Activity activity) {
        SkuInventory.getInstance().initialize(activity);
        m_Activity = activity;
        billingClient = BillingClient.newBuilder(getActivity())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Reads only what SkuInventory has stored for this token and never queries the client, so the
     * answer reflects the last update or query that reached the inventory.
     */
    public Purchase getPurchaseDetail(final String token) {
        return SkuInventory.getInstance().findPurchaseDetail(token);
    }

    public void showInAppMessaging() {
        // The message request is made whatever state is passed to the callback.
        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int state) {
                InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
                        .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                        .build();
                billingClient.showInAppMessages(getActivity(), inAppMessageParams, new InAppMessageResponseListener() {
                    @Override
                    public void onInAppMessageResponse(@NonNull InAppMessageResult inAppMessageResult) {
                        // Only a subscription status update refreshes stored purchases through
                        // queryPurchases; every other result is ignored.
                        if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATE) {
                            queryPurchases();
                        }
                    }
                });
            }
        });
    }

    // 查询商店信息
    public void queryInventoryDetails(final List<SkuProduct> skus, final InventoryListener listener) {

        // The cached answer needs both a non-empty stored list and the flag. If the flag is set
        // but the list is empty, a new query is made.
        List<ProductDetails> productDetailsList = SkuInventory.getInstance().getAllDetails();
        if (productDetailsList != null && productDetailsList.size() > 0) {
            if (isSkuDetailCached) {
                if (listener != null) {
                    listener.onLoaded(productDetailsList);
                }
                return;
            }
        }
        // The lock covers only the scheduling; two calls can still both reach queryInAppsDetails.
        synchronized (mLock) {
            whenReady(new IConnectListener() {
                @Override
                public void onResponse(int state) {
                    if (state == BillingClient.BillingResponseCode.OK) {
                        queryInAppsDetails(skus, listener);
                    } else {
                        // On failure the listener is never called and the error is only logged.
                        Log.e("IapCheckout", handleError(state));
                    }
                }
            });
        }
    }

    // 查询商品详情
    private void queryInAppsDetails(List<SkuProduct> skuList, final InventoryListener listener) {

        // Entries that are null or have an empty SKU are skipped. Each kept product is registered
        // with SkuInventory before the query is sent, so it is known there even if the query
        // fails.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (SkuProduct product : skuList) {
            if (product == null || TextUtils.isEmpty(product.getSku())) {
                continue;
            }
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product.getSku())
                    .setProductType(product.IsSubscription() ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP)
                    .build());
            SkuInventory.getInstance().updateSkuProduct(product);
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Details are stored first, then a purchase refresh is started, then the flag
                    // is set, then the listener is called. Because queryPurchases is asynchronous,
                    // its results can reach SkuInventory after onLoaded has run.
                    syncInventory(list);
                    queryPurchases();
                    isSkuDetailCached = true;
                    if (listener != null) {
                        listener.onLoaded(list);
                    }
                } else {
                    // On a failed query the flag stays unchanged and the listener is not called.
                    Log.e("IapCheckout", handleError(billingResult.getResponseCode()));
                }
            }
        });
    }

    // 查询已购买
    public void queryPurchases() {
        // Same refresh without a completion callback.
        queryPurchases(null);
    }

    public void queryPurchases(final IConnectListener listener) {
        try {
            // Both queries are issued whatever the state is. The listener is called right after
            // they are sent, before either result arrives, so it cannot assume SkuInventory is
            // refreshed.
            whenReady(new IConnectListener() {
                @Override
                public void onResponse(int state) {
                    //查询已购买的物品
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // Results that are not OK are dropped, so stored one-time
                                        // purchases are left unchanged.
                                        if (list == null) {
                                            return;
                                        }
                                        for (Purchase purchase : list) {
                                            GLog.Log("queryPurchases: refresh " + purchase.toString());
                                            SkuInventory.getInstance().update(purchase);
                                        }
                                    }
                                }
                            });

                    // 查询订阅产品
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        if (list != null && list.isEmpty() == false) {
                                            for (Purchase purchase : list) {
                                                GLog.Log("queryPurchases: refresh subscription " + purchase.toString());
                                                SkuInventory.getInstance().update(purchase);
                                            }
                                        }

                                        // Unlike the loop above, this receives the whole list even
                                        // when it is empty, so an OK answer with no subscriptions
                                        // still reaches updateSubscriptions.
                                        SkuInventory.getInstance().updateSubscriptions(list);
                                    }
                                }
                            });

                    if (listener != null) {
                        listener.onResponse(state);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void syncInventory(List<ProductDetails> productDetailsList) {
        SkuInventory.getInstance().update(productDetailsList);
    }

    //购买商品
    public void purchaseSku(final String sku, final PurchaseRequestListener listener) {
        // If the connection state is not OK, the pending flag is cleared and the listener gets
        // that state with the SKU and an empty token; purchaseSkuAsync is never reached.
        synchronized (mLock) {
            whenReady(new IConnectListener() {
                @Override
                public void onResponse(int state) {
                    if (state == BillingClient.BillingResponseCode.OK) {
                        purchaseSkuAsync(sku, listener);
                    } else {
                        inPurchasingAction = false;
                        if (listener != null) {
                            listener.onResponse(state, sku, "");
                        }
                    }
                }
            });
        }
    }

    //展示图形界面的购买页面
    private void purchaseSkuAsync(final String sku, PurchaseRequestListener listener) {

        // Asks the client whether the feature named by this literal is supported; only a
        // FEATURE_NOT_SUPPORTED answer changes the flow.
        BillingResult featureSupport = billingClient.isFeatureSupported("fff");
        if (featureSupport.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            // This branch replies and returns only when a listener from an earlier request is
            // still stored; otherwise the flow continues. The toast is posted through
            // runOnUiThread because Toast must be shown from the main thread.
            if (m_PurchaseRequestListener != null) {
                Log.e("IapCheckout", "FEATURE_NOT_SUPPORTED");
                m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, sku, "");
                m_PurchaseRequestListener = null;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), "Your Android device might have an older version of the Google Play Store app that doesn't support certain products types,", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
        }
        // Cleared again here so that an early return below leaves no purchase marked as in
        // progress.
        inPurchasingAction = false;

        // Same pattern as the feature check: with no stored listener, an uncached state does not
        // stop the flow here, and the SKU lookup below decides.
        if (isSkuDetailCached == false) {
            if (m_PurchaseRequestListener != null) {
                Log.e("IapCheckout", "sku details not cached");
                m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, sku, "");
                m_PurchaseRequestListener = null;
                return;
            }
        }
        // From here on the caller's listener receives every reply for this purchase, including the
        // one from purchasesUpdatedListener.
        m_PurchaseRequestListener = listener;
        final ProductDetails skuDetail = SkuInventory.getInstance().getSkuDetail(sku);
        // A SKU with no stored details gets ITEM_UNAVAILABLE with an empty token, and the listener
        // is cleared.
        if (null == skuDetail) {
            if (m_PurchaseRequestListener != null) {
                m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, sku, "");
            }
            m_PurchaseRequestListener = null;
            return;
        }

        // Applies only to SKUs that are neither consumable nor subscriptions. An acknowledged
        // purchase already stored is reported as ITEM_ALREADY_OWNED with its token, and no flow is
        // launched. An unacknowledged one falls through.
        if (SkuInventory.getInstance().isConsumable(sku) == false && SkuInventory.getInstance().isSubscription(sku) == false) {//当前非消耗品
            Purchase purchase = SkuInventory.getInstance().findPurchaseDetailWithSkuFirstOrDefault(sku);
            if (purchase != null && purchase.isAcknowledged()) {
                Log.w("IapCheckout", "already owned: sku=" + sku);
                String token = purchase.getPurchaseToken();
                if (m_PurchaseRequestListener != null) {
                    m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, sku, token);
                }
                return;
            }
        }
        //检查未完成订单
        requestMissingOrders(new MissingOrdersRequestListener() {
            @Override
            public void onResponse(String[] missingOrders) {
                Log.d("IapCheckout", "check whether miss orders last time:" + Utility.JsonSerialize(missingOrders, false));
                boolean missingOrder = false;
                String orderId = "";
                // The first token whose stored purchase is PURCHASED is reported with OK as if
                // just bought, and no flow is launched. For example, with tokens a (pending) and b
                // (purchased), the reply is OK with b. The token is not compared with sku, so it
                // can belong to another product.
                for (String token : missingOrders) {
                    Purchase detail = SkuInventory.getInstance().findPurchaseDetail(token);
                    if (null != detail && detail.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {//完成订单后的未确认订单，
                        orderId = token;
                        missingOrder = true;
                        break;
                    }
                }
                if (missingOrder) {
                    Log.w("IapCheckout", "find order missing:" + orderId + "; sku=" + sku);
                    if (m_PurchaseRequestListener != null) {
                        m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.OK, sku, orderId);
                    }
                } else {
                    Log.d("IapCheckout", "start purchasing with sku:" + sku);
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetail).build());
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                    // Both are set before the launch so that purchasesUpdatedListener already sees
                    // them when the result arrives.
                    procSku = sku;
                    inPurchasingAction = true;
                    // This synchronous code only tells whether the purchase screen opened; the
                    // purchase outcome comes later through purchasesUpdatedListener.
                    int response = billingClient.launchBillingFlow(getActivity(), billingFlowParams).getResponseCode();
                    if (response == BillingClient.BillingResponseCode.OK) {
                        Log.d("IapCheckout", "launching billing flow");
                    } else {
                        Log.e("IapCheckout", "launchBillingFlow fail:" + handleError(response));
                        if (m_PurchaseRequestListener != null) {
                            m_PurchaseRequestListener.onResponse(response, sku, "");
                        }
                        // Reset so that later updates are handled as background updates rather
                        // than as answers to this request.
                        inPurchasingAction = false;
                    }
                }
            }
        });
    }

    //获取订阅
    public void requestSkuSubscriptions(final SubscriptionRequestListener listener) {
        // The subscriptions come from what SkuInventory already holds, whatever the state is; no
        // new query is made.
        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int state) {
                List<SkuSubscriptionBean> beans = SkuInventory.getInstance().findSkuSubscriptionDetails();
                if (listener != null) {
                    listener.onResponse(beans);
                }
            }
        });
    }

    //获取已购
    public void requestOwnedOrders(final OwnedOrdersRequestListener listener) {
        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int state) {
                // The refresh is asynchronous, so the listener receives the owned orders stored
                // before it completes.
                queryPurchases();
                if (listener != null) {
                    listener.onResponse(SkuInventory.getInstance().findOwnedOrders());
                }
            }
        });
    }

    //获取待验证的订单
    public void requestMissingOrders(final MissingOrdersRequestListener listener) {
        // Passes SkuInventory's missing-order tokens through unchanged, whatever the state is.
        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int state) {
                if (listener != null) {
                    listener.onResponse(SkuInventory.getInstance().findMissingOrders());
                }
            }
        });
    }

    //消耗品以及未确认的一次性物品
    public void finishPurchase(final String token, final boolean isConsumable) {
        // A null or empty token returns at once and schedules nothing.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Log.d("IapCheckout", "finishPurchase");
        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int state) {
                Log.d("IapCheckout", "finishPurchase");
                // The caller's flag alone chooses between consuming and acknowledging;
                // SkuInventory's own consumable flag is not consulted here.
                if (isConsumable) {//消耗品
                    consumePurchaseAsync(token);
                } else {//非消耗品
                    acknowledgePurchaseAsync(token);
                }
            }
        });
    }

    /**
     * Receives every purchase update from the client. Purchases in an OK result are stored first,
     * then the result is answered to the pending request or handled as a background update.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        SkuInventory.getInstance().update(purchase);
                    }
                }
            }

            // Set only after a successful launch, so procSku is assigned whenever this branch
            // runs.
            if (inPurchasingAction) {//主动购买中
                String token = "";
                if (purchases != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        // The token comes from the last purchase whose first product equals
                        // procSku; if none matches, OK is reported with an empty token.
                        if (procSku.equals(purchase.getProducts().get(0))) {
                            token = purchase.getPurchaseToken();
                        }
                        SkuInventory.getInstance().update(purchase);
                    }
                    if (m_PurchaseRequestListener != null) {
                        m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, token);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    if (m_PurchaseRequestListener != null) {
                        m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, "");
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {//同类物品购买过程中
                    Log.d("IapCheckout", "purchases updating... last purchase not finished, refresh missing order");
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            token = purchase.getPurchaseToken();
                            SkuInventory.getInstance().update(purchase);
                            SkuInventory.getInstance().updateOrderToken(token, 3, purchase.getPurchaseTime());
                        }
                        if (m_PurchaseRequestListener != null) {
                            m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, token);
                        }
                    } else {//虽然可能已经持有，但可能被主动确认过了！
                        Purchase purchase = SkuInventory.getInstance().findPurchaseDetailWithSkuFirstOrDefault(procSku);
                        if (purchase != null && purchase.isAcknowledged()) {
                            token = purchase.getPurchaseToken();
                            if (m_PurchaseRequestListener != null) {
                                m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, token);
                            }
                        } else {
                            if (m_PurchaseRequestListener != null) {
                                m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.ERROR, procSku, "");
                            }
                        }

                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED && purchases != null) {//同类订单未完成
                    Log.d("IapCheckout", "purchases updating... last purchase not finished, refresh missing order");
                    for (Purchase purchase : purchases) {
                        token = purchase.getPurchaseToken();
                        SkuInventory.getInstance().updateOrderToken(token, 4, purchase.getPurchaseTime());
                    }
                    if (m_PurchaseRequestListener != null) {
                        m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, "");
                    }
                } else {
                    Log.d("IapCheckout", "purchases updating...exec purchasing actions got an error, code" + billingResult.getResponseCode());
                    if (m_PurchaseRequestListener != null) {
                        m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, "");
                    }
                }
                // Cleared after every in-purchase update, whatever the branch, so one launched
                // flow gets exactly one reply from here.
                inPurchasingAction = false;
            } else {//非主动购买所触发，可能是APP重新登录等
                Log.d("IapCheckout", "purchases updating...normal updates");
                // In background updates each non-consumable purchase is acknowledged automatically
                // through finishPurchase, while consumables are only recorded with code 2 and must
                // be finished by the caller.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        SkuInventory.getInstance().update(purchase);
                        // Only the first product of the purchase decides whether it is treated as
                        // consumable.
                        if (!SkuInventory.getInstance().isConsumable(purchase.getProducts().get(0))) {//非消耗品需要确认
                            finishPurchase(purchase.getPurchaseToken(), false);
                        } else {//消耗品只要update
                            SkuInventory.getInstance().updateOrderToken(purchase.getPurchaseToken(), 2, purchase.getPurchaseTime());
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {//同类物品购买过程中
                    Log.d("IapCheckout", "purchases updating... last purchase not finished, refresh missing order");
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            String purchaseToken = purchase.getPurchaseToken();
                            SkuInventory.getInstance().updateOrderToken(purchaseToken, 2, purchase.getPurchaseTime());
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {//同类订单未完成
                    Log.d("IapCheckout", "purchases updating... last purchase not finished, refresh missing order");
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            String purchaseToken = purchase.getPurchaseToken();
                            SkuInventory.getInstance().updateOrderToken(purchaseToken, 4, purchase.getPurchaseTime());
                        }
                    }
                }
            }
        }
    };

    /**
     * Works only for tokens already stored in SkuInventory; an unknown token does nothing and
     * nothing is reported. A successful consume records code 3, ITEM_NOT_OWNED records code 0, and
     * other results are only logged.
     */
    private void consumePurchaseAsync(String purchaseToken) {
        Log.d("IapCheckout", "consume updating...exec consuming actions");
        Purchase order = SkuInventory.getInstance().findPurchaseDetail(purchaseToken);
        if (null != order) {
            final long purchaseTime = order.getPurchaseTime();
            SkuInventory.getInstance().update(order);
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d("IapCheckout", "consume updating...update tokens:" + purchaseToken);
                        SkuInventory.getInstance().updateOrderToken(purchaseToken, 3, purchaseTime);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        SkuInventory.getInstance().updateOrderToken(purchaseToken, 0, purchaseTime);
                    } else {
                        Log.e("IapCheckout", "consume updating...fail");
                    }
                }
            };
            billingClient.consumeAsync(
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(order.getPurchaseToken())
                            .build(),
                    listener);
        }
    }

    /**
     * Also works only for stored tokens. An already acknowledged purchase is not sent again, and
     * only an OK answer records code 3; failures leave the stored state as it was.
     */
    private void acknowledgePurchaseAsync(final String purchaseToken) {            //确认
        Log.d("IapCheckout", "acknowledge updating...exec acknowledge actions");
        Purchase order = SkuInventory.getInstance().findPurchaseDetail(purchaseToken);
        if (null != order) {
            final long purchaseTime = order.getPurchaseTime();
            SkuInventory.getInstance().update(order);
            // Skipping acknowledged purchases avoids a repeated request for a purchase the client
            // already reports as acknowledged.
            if (!order.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(order.getPurchaseToken())
                                .build();
                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            SkuInventory.getInstance().updateOrderToken(purchaseToken, 3, purchaseTime);
                        }
                    }
                };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
            }
        }
    }

    //等待执行
    private void whenReady(final IConnectListener listener) {
        // Every client call in this class goes through here; ConnectAsyncTask is bound to this
        // client and hands the listener a state code.
        ConnectAsyncTask.With(billingClient)
                .whenReady(listener);
    }

    /**
     * Builds log text from a response code. Codes not in the switch, OK among them, give "unknown
     * error", so 42 gives "errCode:42 , unknown error".
     */
    private static String handleError(int errCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("errCode:").append(errCode).append(" , ");
        switch (errCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                sb.append("BILLING_UNAVAILABLE");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                sb.append("DEVELOPER_ERROR");
                break;
            case BillingClient.BillingResponseCode.ERROR:
                sb.append("ERROR");
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                sb.append("FEATURE_NOT_SUPPORTED");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                sb.append("ITEM_ALREADY_OWNED");
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                sb.append("ITEM_NOT_OWNED");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                sb.append("ITEM_UNAVAILABLE");
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                sb.append("SERVICE_DISCONNECTED");
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                sb.append("SERVICE_UNAVAILABLE");
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                sb.append("USER_CANCELED");
                break;
            default:
                sb.append("unknown error");
                break;
        }
        return sb.toString();
    }

    private Activity getActivity() {
        return m_Activity;
    }

    /**
     * responseCode is a BillingResponseCode value; purchaseToken is empty whenever no purchase is
     * involved, as on cancel or error.
     */
    public interface PurchaseRequestListener {

        void onResponse(int responseCode, final String sku, String purchaseToken);
    }

    public interface InventoryListener {
        void onLoaded(List<ProductDetails> productDetailsList);
    }

    public interface SubscriptionRequestListener {
        void onResponse(List<SkuSubscriptionBean> beans);
    }

    /**
     * Receives purchase tokens, which purchaseSkuAsync looks up in SkuInventory one by one.
     */
    public interface MissingOrdersRequestListener {
        void onResponse(String[] missingOrders);
    }

    public interface OwnedOrdersRequestListener {
        void onResponse(String[] ownedOrders);
    }
}
