/*
 * Covers purchases made with buyOutsideApp, which the app learns of only by asking the store
 * again. The ways tested are GetSubscriptionDetails, the channel's onResume, and an in-app message
 * reporting a subscription status change. Results are checked in SkuInventory's memory,
 * InventoryDBOperator's database and a fresh IapCheckout.
 */
package com.brineria.channel_googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.Purchase;
import com.brineria.android.billinghelper.IapCheckout;
import com.brineria.android.billinghelper.SkuInventory;
import com.brineria.android.billinghelper.database.InventoryDBOperator;
import com.brineria.channel_googleplay.payment.PaymentController;
import com.brineria.gameworks_payment_java.payment.SubscriptionDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Subscription details and the store refresh. */
@RunWith(RobolectricTestRunner.class)
public class StoreRefreshTest {

    @Test
    public void subscriptionDetailsListEachSubscriptionTheStoreKnows() throws Exception {
        GameHarness game = new GameHarness().start().ready();
        Purchase vip = PlayStoreStandIn.buyOutsideApp("game.vip");
        List<Object> answer = new ArrayList<>();
        ((PaymentController) game.payment).GetSubscriptionDetails((code, details) -> {
            answer.add(code);
            answer.add(details);
        });
        GameHarness.waitFor(() -> answer.size() == 2);

        assertEquals(BillingClient.BillingResponseCode.OK, answer.get(0));
        List<?> details = (List<?>) answer.get(1);
        assertEquals(1, details.size());
        SubscriptionDetail detail = (SubscriptionDetail) details.get(0);
        // The product ID is the config's name (vip), and the SKU is the store's ID (game.vip). The
        // purchase time and the token must match the store's purchase.
        assertEquals("vip", detail.getProductId());
        assertEquals("game.vip", detail.getSku());
        assertEquals(1, detail.getState());
        assertEquals(vip.getPurchaseTime(), detail.getPurchaseTicks());
        assertEquals(vip.getPurchaseToken(), detail.getTransactionId());
    }

    @Test
    public void onResumeKeepsOwnedPurchasesForANewCheckout() throws Exception {
        GameHarness game = new GameHarness().start().ready();
        Purchase noads = PlayStoreStandIn.buyOutsideApp("game.noads");
        PlayStoreStandIn.buyOutsideApp("game.vip");
        game.channel.onResume();
        // onResume's work is done once the database marks game.vip active; the noads detail must
        // then be in memory as well.
        GameHarness.waitFor(() -> new InventoryDBOperator(game.activity).isSubscriptionActivated("game.vip"));
        assertNotNull(SkuInventory.getInstance().findPurchaseDetail(noads.getPurchaseToken()));

        // A new GameHarness resets the store and clears SkuInventory's singleton. The IapCheckout
        // can then find the noads purchase only in what onResume saved to storage.
        new GameHarness();  // a new run of the game: nothing in memory
        IapCheckout checkout = new IapCheckout(game.activity);
        assertEquals("game.noads", checkout.getPurchaseDetail(noads.getPurchaseToken()).getProducts().get(0));
    }

    @Test
    public void subscriptionStatusMessageRefreshesPurchases() throws Exception {
        GameHarness game = new GameHarness().start().ready();
        Purchase vip = PlayStoreStandIn.buyOutsideApp("game.vip");
        // With no message set, the store answers NO_ACTION_NEEDED. The 500 ms idle shows that the
        // vip purchase stays unknown.
        game.channel.getBilling().showInAppMessaging();
        GameHarness.idle(500);
        assertNull(SkuInventory.getInstance().findPurchaseDetail(vip.getPurchaseToken()));

        // SUBSCRIPTION_STATUS_UPDATE makes the billing object query purchases again, which brings
        // in vip and marks it active in the database.
        PlayStoreStandIn.setNextInAppMessage(InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATE);
        game.channel.getBilling().showInAppMessaging();
        GameHarness.waitFor(() -> SkuInventory.getInstance().findPurchaseDetail(vip.getPurchaseToken()) != null);
        assertTrue(new InventoryDBOperator(game.activity).isSubscriptionActivated("game.vip"));
    }
}
