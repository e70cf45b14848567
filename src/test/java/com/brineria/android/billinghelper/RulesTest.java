/*
 * Robolectric tests of the billing helper's rules: order states stored by InventoryDBOperator, the
 * time window for missing orders, AppIapConfig lookups by SKU and product id, and the result
 * ConnectAsyncTask reports. The connection test waits through GameHarness for the asynchronous
 * listener before asserting.
 */
package com.brineria.android.billinghelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.brineria.android.billinghelper.database.InventoryDBOperator;
import com.brineria.channel_googleplay.GameHarness;
import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.gameworks_payment_java.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules under the channel: order states, the missing orders' window, config lookups, the connection. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void orderStatesNeverGoBackAndMissingOrdersAreThoseOfTheLastThreeDays() {
        InventoryDBOperator db = new InventoryDBOperator(Robolectric.buildActivity(Activity.class).get());
        long now = System.currentTimeMillis();
        // Writing state 3 and then 0 for the same order still leaves it owned, so a lower state
        // does not replace a higher one.
        db.setOrderState("finished", 3, now);
        db.setOrderState("finished", 0, now);
        db.setOrderState("paid", 1, now - 2 * DAY);
        db.setOrderState("consumed-late", 2, now - DAY);
        // An order four days old falls outside the window, while the ones from two days and one
        // day ago come back as paid then consumed-late; states 1 and 2 both count as missing.
        db.setOrderState("old", 1, now - 4 * DAY);

        assertArrayEquals(new String[]{"finished"}, db.findOwnedOrders());
        assertArrayEquals(new String[]{"paid", "consumed-late"}, db.findMissingOrders());
    }

    @Test
    public void configLookups() {
        AppIapConfig config = Utility.JsonDeserialize("{\"LCKey\":\"k\",\"Items\":{"
                + "\"coins\":{\"ProductID\":\"coins\",\"Type\":\"consumable\",\"SKU\":\"game.coins\"},"
                + "\"noads\":{\"ProductID\":\"noads\",\"Type\":\"non-consumable\",\"SKU\":\"Game.NoAds\"},"
                + "\"pack\":{\"ProductID\":\"pack\",\"Type\":\"bundle\",\"SKU\":\"game.pack\"},"
                + "\"vip\":{\"ProductID\":\"vip\",\"Type\":\"subscription\",\"SKU\":\"game.vip\"}}}", AppIapConfig.class);

        // SKU lookup ignores case, so the config's "Game.NoAds" matches "game.noads", while
        // findSKUByProductID given a SKU instead of a product id finds nothing.
        assertEquals("noads", config.findProductIDBySKU("game.noads"));
        assertNull(config.findProductIDBySKU("game.unknown"));
        assertNull(config.findSKUByProductID("game.coins"));
        assertTrue(config.isSkuConsumable("game.coins"));
        assertFalse(config.isSkuConsumable("game.noads"));
        // Here non-consumable and subscription SKUs report false, while a bundle and an unknown
        // SKU count as consumable.
        assertFalse(config.isSkuConsumable("game.vip"));
        assertTrue(config.isSkuConsumable("game.pack"));
        assertTrue(config.isSkuConsumable("game.unknown"));
        // Subscription checks also ignore case, and an unknown SKU is not a subscription.
        assertTrue(config.isSkuSubscription("GAME.VIP"));
        assertFalse(config.isSkuSubscription("game.noads"));
        assertFalse(config.isSkuSubscription("game.unknown"));
    }

    @Test
    public void connectTaskAnswersOkOnceTheStoreIsConnected() {
        BillingClient client = BillingClient.newBuilder(Robolectric.buildActivity(Activity.class).get()).build();
        List<Integer> codes = new ArrayList<>();
        ConnectAsyncTask.With(client).whenReady(codes::add);
        GameHarness.waitFor(() -> codes.size() == 1);
        assertEquals(List.of(BillingClient.BillingResponseCode.OK), codes);
        assertTrue(client.isReady());

        // A second task on a client that is already connected still reports OK to its listener.
        ConnectAsyncTask.With(client).whenReady(codes::add);
        GameHarness.waitFor(() -> codes.size() == 2);
        assertEquals(BillingClient.BillingResponseCode.OK, (int) codes.get(1));
    }
}
