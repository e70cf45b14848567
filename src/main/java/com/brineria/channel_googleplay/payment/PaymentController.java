/*
 * Runs Google Play in-app purchases for the game: Initalize adds a view-less PaymentIAPFragment to
 * the current activity and binds it back to this controller, which starts the first product query.
 * Purchases, price tables and restores then go to that fragment and to the IapCheckout and
 * AppIapConfig held by the game center, cast to ChannelSDK_googleplay. Results go back to the game
 * through the base class Send* methods or the stored IPaymentCallback. The fragment and network
 * fields are static, so all instances share them. Every method that reads the fragment needs
 * Initalize to have run first, since the field is null until then.
 */
package com.brineria.channel_googleplay.payment;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.brineria.android.billinghelper.IConnectListener;
import com.brineria.android.billinghelper.IapCheckout;
import com.brineria.android.billinghelper.database.SkuSubscriptionBean;
import com.brineria.channel_googleplay.ChannelSDK_googleplay;
import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.gameworks_payment_java.BaseGameCenterChannel2;
import com.brineria.gameworks_payment_java.IPaymentCallback;
import com.brineria.gameworks_payment_java.database.DBOrderDetailInfo;
import com.brineria.gameworks_payment_java.payment.BasePaymentController;
import com.brineria.gameworks_payment_java.payment.IMissingOrderEventHandler;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;
import com.brineria.gameworks_payment_java.payment.ISubscriptionCallback;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentController extends BasePaymentController {
    public static final String DEBUG_TAG = "PaymentController";
    /**
     * Static and assigned only in Initalize, so isIAPAvailable, PurchaseItem, RestorePurchase and
     * the price requests reach a null fragment if called before Initalize.
     */
    private static PaymentIAPFragment mPaymentIAPFragment = null;
    private static PaymentNetwork mPaymentNetwork = null;
    /**
     * Request code under which the immediate-update flow started in SetEnvironment reports its
     * result to the activity.
     */
    private final static int REQUEST_UPDATE = 72001;

    private boolean isInit = false;
    private IPaymentCallback mGameCallback;
    private String mCurrentPurchaseID;
    private Activity mActivity;

    public PaymentController(BaseGameCenterChannel2 gamecenter) {
        super(gamecenter);
    }

    /**
     * super.Initalize runs on every call, but the setup below runs once per instance because of
     * isInit. That flag belongs to the instance while the fragment field is static, so a second
     * controller instance would add a new fragment and replace the shared one.
     */
    @Override
    public void Initalize(IPaymentCallback pGameCallback) {
        super.Initalize(pGameCallback);
        if(isInit) return;
        else
            isInit = true;

        mGameCallback = pGameCallback;
        mPaymentNetwork = getPaymentNetwork();
        mActivity = getActivity();
        // The fragment is added by tag with no view. bindChannel is then called on the object
        // directly rather than through the fragment's lifecycle. That works because BindChannel
        // uses only the controller, not the fragment's own activity.
        mPaymentIAPFragment = new PaymentIAPFragment();
        FragmentManager fm = mActivity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(mPaymentIAPFragment, PaymentIAPFragment.FragmentTag);
        ft.commit();
        bindChannel();
    }
    public void bindChannel()
    {
        mPaymentIAPFragment.BindChannel(this);
    }
    /**
     * Created lazily and kept in a static field, so every controller shares the first
     * PaymentNetwork created.
     */
    public PaymentNetwork getPaymentNetwork() {
        if (mPaymentNetwork == null) {
            mPaymentNetwork = new PaymentNetwork(this);
        }
        return mPaymentNetwork;
    }

    public IapCheckout getBilling() {
        return ((ChannelSDK_googleplay) getGameCenter()).getBilling();
    }

    public AppIapConfig getIapConfig() {
        return ((ChannelSDK_googleplay) getGameCenter()).getIapConfig();
    }

    /**
     * Needs both checks: the channel must report billing as available, and the fragment's ready
     * flag must be set. BindChannel sets that flag, and the first inventory load sets it again.
     */
    public boolean isIAPAvailable() {
        if (!((ChannelSDK_googleplay) getGameCenter()).isBillingAvaliable()) {
            return false;
        }
        return mPaymentIAPFragment.isIAPConnected();
    }

    @Override
    public Activity getActivity() {
        return this.getGameCenter().getCurrentActivity();
    }

    /**
     * Asks Play for update info and starts a blocking immediate update only when an update exists
     * and that type is allowed. Only a success listener is attached, so a failed query does
     * nothing. A SendIntentException is printed and swallowed.
     */
    @Override
    public void SetEnvironment() {
        GLog.Log(DEBUG_TAG, "channel_googleplay::PaymentController::SetEnvironment()");
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getActivity());
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, getActivity(), PaymentController.REQUEST_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 购买道具
     *
     * @param purchaseID    商品ID
     * @param itemDesc      商品描述
     * @param isConsumable  是否是消耗品
     */
    @Override
    public void PurchaseItem(String purchaseID, String itemName, String itemDesc, boolean isConsumable) {
        // The ID is stored before the availability check, so the "4000" failure and later
        // getCurrentPurchaseID calls both refer to this request.
        mCurrentPurchaseID = purchaseID;
        if (!isIAPAvailable()) {
            GLog.LogError("[IAP]Error, Billing not available" + mCurrentPurchaseID);
            SendPurchaseFailed(mCurrentPurchaseID, "4000");
            return;
        }

        // 获取该商品的SKU码来购买
        // A product ID missing from the config passes a null SKU, which purchaseProduct reports as failed.
        AppIapConfig.ProductType product = getIapConfig().findSKUByProductID(purchaseID);
        mPaymentIAPFragment.purchaseProduct(purchaseID, product == null ? null : product.SKU, isConsumable);
    }

    /**
     * 恢复购买
     */
    @Override
    public void RestorePurchase() {
        // The game always gets exactly one restore reply. It is "{}" when billing is unavailable
        // or the owned-order query reports failure. Otherwise it is the JSON map built by
        // RequestNonConsumablesTable.
        if (!isIAPAvailable()) {
            GLog.LogError("[IAP]Error, Billing not available");
            SendRestore("{}");
            return;
        }
        RequestNonConsumablesTable(new INetworkEventCallback() {
            @Override
            public void OnSuccess(Map<String, String> args) {
                String priceTable = args.get("result");

                // 发送恢复结果
                SendRestore(priceTable);
            }

            @Override
            public void OnFail(Map<String, String> args) {
                SendRestore("{}");
            }
        });
    }

    /**
     * 获取订阅详情信息
     */
    public void GetSubscriptionDetails(final ISubscriptionCallback callback) {
        // Unlike the other entry points, this does not check isIAPAvailable. Purchases are queried
        // first, and subscription details are requested only on OK. Each bean is converted with
        // the product ID mapped from its SKU, and null beans are skipped. With a null callback,
        // nothing is reported, and on OK the subscription request is not made at all.
        getBilling().queryPurchases(new IConnectListener() {
            @Override
            public void onResponse(int resCode) {
                if (resCode == BillingClient.BillingResponseCode.OK) {
                    if (callback != null) {
                        getBilling().requestSkuSubscriptions(new IapCheckout.SubscriptionRequestListener() {
                            @Override
                            public void onResponse(List<SkuSubscriptionBean> gpDetails) {
                                List resDetails = new ArrayList<>();
                                if (gpDetails != null) {
                                    for (SkuSubscriptionBean gpDetail : gpDetails) {
                                        if (gpDetail != null) {
                                            resDetails.add(gpDetail.convertTo(getIapConfig().findProductIDBySKU(gpDetail.getSku())));
                                        }
                                    }
                                }
                                // Reports OK with the converted list even when the request gave
                                // null; in that case the list is empty.
                                callback.onResp(BillingClient.BillingResponseCode.OK, resDetails);
                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        callback.onResp(resCode, null);
                    }
                }
            }
        });
    }

    @Override
    public void RequestMissingOrders() {
        // Unlike restore, an unavailable billing service sends nothing to the game here.
        if (!isIAPAvailable()) {
            GLog.LogError("[IAP]Error, Billing not available");
            return;
        }
        // Forwards the parallel arrays of product IDs and purchase tokens built by
        // RequestMissingOrders straight to the game.
        RequestMissingOrders(new IMissingOrderEventHandler() {
            @Override
            public void onMissingProcess(String[] purchases, String[] cpOrders) {
                SendMissingOrder(purchases, cpOrders);
            }
        });
    }

    @Override
    public String getCurrentPurchaseID() {
        return mCurrentPurchaseID;
    }

    @Override
    public String GetFakeDeviceCRC() {
        return Utility.GetFakeDeviceCRC(this.getActivity());
    }

    @Override
    public void NotifyMissingOrderComplete(String productId, String cpOrderId) {
        // The product ID is ignored; the order is looked up only by the cp order ID.
        reportMissingOrderComplete(cpOrderId);
    }

    /**
     * Looks up the stored order and uses its ChannelTransNo as the purchase token to finish. The
     * consumable flag comes from the config entry for the order's ProductId. The database record
     * is marked complete only when an order was found. If the config has no entry for that
     * product, the lookup result is dereferenced and throws. The exception is caught and printed,
     * and the record stays unmarked.
     */
    private void reportMissingOrderComplete(String cpOrder) {
        DBOrderDetailInfo info = getDBOperater().findOrderDetailInfoByCpOrder(cpOrder);
        try {
            String purchaseID = info != null ? info.ChannelTransNo : "";
            if (!TextUtils.isEmpty(purchaseID)) {
                getBilling().finishPurchase(purchaseID, getIapConfig().findSKUByProductID(info.ProductId).IsConsumable());
            }
            if (info != null) {
                getDBOperater().notifyMissingOrderComplete(cpOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "{}" means nothing is cached. A successful load that itself returns "{}" therefore does not
     * stop later calls from querying again.
     */
    String _cachedpriceTable = "{}";

    /**
     * Serves the cached table after the first non-empty success; otherwise queries through the
     * fragment. Failures answer with "{}" and are not cached.
     */
    @Override
    public void GetPriceTable() {
        if (_cachedpriceTable.equals("{}")) {
            RequestPriceTable(new INetworkEventCallback() {
                @Override
                public void OnSuccess(Map<String, String> args) {
                    String priceTable = args.get("result");
                    _cachedpriceTable = priceTable;
                    mGameCallback.OnPriceGetCallback(_cachedpriceTable);
                }

                @Override
                public void OnFail(Map<String, String> args) {
                    mGameCallback.OnPriceGetCallback("{}");
                }
            });
        } else {
            mGameCallback.OnPriceGetCallback(_cachedpriceTable);
        }
    }

    /**
     * The fragment returns without calling either callback when it is not connected or has no
     * billing object. In that case GetPriceTable sends no reply to the game.
     */
    @Override
    protected void RequestPriceTable(INetworkEventCallback networkEventCallback) {
        mPaymentIAPFragment.requestPriceTable(networkEventCallback);
    }

    /**
     * Owned orders are filtered to purchases in the PURCHASED state. Each is judged only by its
     * first product. It counts only if that SKU maps to a configured product that is neither
     * consumable nor a subscription. Matches are written into the fragment's nonConsumables map,
     * which is never cleared, so entries from earlier restores stay.
     */
    @Override
    protected void RequestNonConsumablesTable(final INetworkEventCallback networkEventCallback) {
        if (mPaymentIAPFragment.isIAPConnected()) {
            getBilling().requestOwnedOrders(new IapCheckout.OwnedOrdersRequestListener() {
                @Override
                public void onResponse(String[] tokens) {
                    List<String> processedIAP = new ArrayList<>();
                    List<String> failedToProcess = new ArrayList<>();
                    for (String token : tokens) {
                        Purchase purchaseDetail = getBilling().getPurchaseDetail(token);
                        if (purchaseDetail != null && purchaseDetail.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            String sku = purchaseDetail.getProducts().get(0); // suppose only have one
                            String productID = getIapConfig().findProductIDBySKU(sku);

                            boolean isConsumable = getIapConfig().isSkuConsumable(sku);
                            boolean isSubscription = getIapConfig().isSkuSubscription(sku);

                            // only known non-consumable, non-subscription products are restored
                            if (!TextUtils.isEmpty(productID) && !isConsumable && !isSubscription) {
                                processedIAP.add(productID);
                                failedToProcess.add(token);

                                mPaymentIAPFragment.nonConsumables.put(productID, "true");
                            }
                        }
                    }

                    // The whole accumulated map is serialized, not just this call's matches.
                    // Example: owned tokens for a non-consumable SKU "a" and a consumable SKU "b"
                    // give {"<product of a>":"true"}. If a second call finds nothing, it still
                    // returns that entry.
                    final String priceTable = Utility.JsonSerialize(mPaymentIAPFragment.nonConsumables, false);
                    Map<String, String> param = new HashMap<String, String>() {
                        {
                            put("result", priceTable);
                        }
                    };
                    networkEventCallback.OnSuccess(param);
                }
            });
        } else {
            networkEventCallback.OnFail(new HashMap<String, String>() {
                {
                    put("result", "{}");
                }
            });
        }
    }

    /**
     * Keeps only PURCHASED tokens whose first SKU maps to a configured product. It builds two
     * arrays, where index i pairs a product ID with its purchase token, and the token array is
     * what the handler receives as cpOrders. Example: three tokens, one pending and one with an
     * unknown SKU, give arrays of length one.
     */
    @Override
    protected void RequestMissingOrders(final IMissingOrderEventHandler missingOrderEventHandler) {
        getBilling().requestMissingOrders(new IapCheckout.MissingOrdersRequestListener() {
            @Override
            public void onResponse(String[] tokens) {
                List<String> processedIAP = new ArrayList<>();
                List<String> failedToProcess = new ArrayList<>();

                for (String token : tokens) {
                    Purchase purchaseDetail = getBilling().getPurchaseDetail(token);

                    if (purchaseDetail != null && purchaseDetail.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        String sku = purchaseDetail.getProducts().get(0); // suppose only have one
                        String productID = getIapConfig().findProductIDBySKU(sku);

                        if (!TextUtils.isEmpty(productID)) {
                            processedIAP.add(productID);
                            failedToProcess.add(token);
                        }
                    }
                }

                String[] productIds = processedIAP.toArray(new String[processedIAP.size()]);
                String[] cpOrders = failedToProcess.toArray(new String[failedToProcess.size()]);
                if (missingOrderEventHandler != null) {
                    missingOrderEventHandler.onMissingProcess(productIds, cpOrders);
                }
            }
        });
    }


    /**
     * WeChat Pay activity hooks do nothing on this channel.
     */
    @Override
    public void WxpayActivityonCreate(Activity activity, Intent intent) {
        // not support
    }

    @Override
    public void WxpayActivityonNewIntent(Intent intent) {
        // not support
    }

    @Override
    public void WxpayActivityonReq() {
        // not support
    }

    @Override
    public void WxpayActivityononResp() {
        // not support
    }

    /**
     * Releases nothing; the fragment and static fields stay in place.
     */
    public void dispose(){}
}
