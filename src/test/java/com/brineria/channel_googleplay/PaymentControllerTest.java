/*
 * Runs the payment controller against PlayStoreStandIn's catalogue of game.coins, game.noads and
 * game.vip. Start attaches the payment fragment and fills SkuInventory with each SKU's details.
 * GetPriceTable answers through the callback with a JSON table keyed by the config's product IDs.
 * A second call gives the same table even after the store is emptied.
 */
package com.brineria.channel_googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.PlayStoreStandIn;
import com.brineria.android.billinghelper.SkuInventory;
import com.brineria.channel_googleplay.payment.PaymentIAPFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The controller's start and the price table. */
@RunWith(RobolectricTestRunner.class)
public class PaymentControllerTest {

    @Test
    public void initalizeAddsTheFragmentAndQueriesEverySku() throws Exception {
        GameHarness game = new GameHarness().start();
        // ready() waits only for game.vip's details, then idles 300 ms so the other queries'
        // answers land as well.
        game.ready();

        assertNotNull(game.activity.getFragmentManager().findFragmentByTag(PaymentIAPFragment.FragmentTag));
        for (String sku : new String[]{"game.coins", "game.noads", "game.vip"}) {
            assertEquals(sku, SkuInventory.getInstance().getSkuDetail(sku).getProductId());
        }
    }

    @Test
    public void priceTableIsKeyedByProductIdAndCached() throws Exception {
        GameHarness game = new GameHarness().start().ready();
        game.payment.GetPriceTable();
        String first = game.callback.await("price ");

        // substring(6) drops the "price " prefix that GameCallback adds, leaving the JSON table.
        JsonObject table = JsonParser.parseString(first.substring(6)).getAsJsonObject();
        JsonObject coins = table.getAsJsonObject("coins");
        assertEquals("$0.99", coins.get("LocalizedPrice").getAsString());
        // The 990000 micros registered in GameHarness, divided by a million, give 0.99, beside the
        // store's formatted $0.99.
        assertEquals("0.99", coins.get("Price").getAsString());
        assertEquals("USD", coins.get("CurrencyType").getAsString());
        assertEquals("2.99", table.getAsJsonObject("noads").get("Price").getAsString());
        // The subscription's last pricing phase stands under its product ID.
        JsonObject vip = table.getAsJsonObject("vip");
        // vip has a free P1W phase, then $4.99 per P1M; the table takes the last phase, 4.99 per
        // P1M, not the free week.
        assertEquals("4.99", vip.get("Price").getAsString());
        assertEquals("P1M", vip.get("BillingPeriod").getAsString());

        // Emptying the catalogue before the second call shows the table comes from what was
        // stored, not from a new store query.
        PlayStoreStandIn.reset();
        game.callback.events.clear();
        game.payment.GetPriceTable();
        assertEquals(first, game.callback.await("price "));
    }

    @Test
    public void emptyPriceTableWhenTheStoreKnowsNoProduct() throws Exception {
        // The catalogue is emptied after the constructor fills it but before start, so every query
        // answers with nothing. The 500 ms idle lets those empty answers arrive, since there is no
        // detail to wait for.
        GameHarness game = new GameHarness();
        PlayStoreStandIn.reset();
        game.start();
        GameHarness.idle(500);
        game.payment.GetPriceTable();

        assertEquals("price {}", game.callback.await("price "));
        assertNull(SkuInventory.getInstance().getSkuDetail("game.coins"));
    }
}
