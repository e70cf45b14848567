/*
 * Drives purchases through the payment controller against PlayStoreStandIn and, for paid flows,
 * PaymentServerStandIn, reading each outcome from GameCallback's event lines. A flow is paid only
 * after setNextFlowPaid(true); otherwise the store cancels it and the game gets 4000. A paid
 * purchase is reported with 9000 and its token. A consumable is then consumed, while a
 * non-consumable is acknowledged and can later be restored. A purchase whose finishing fails stays
 * owned as a missing order until the game confirms it.
 */
package com.brineria.channel_googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStoreStandIn;
import com.brineria.gameworks_payment_java.database.DBOrderDetailInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServerStandIn;

/** Purchase, restore and missing orders. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private PaymentServerStandIn server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Event lines end with the token after the last space, so "process coins 9000 abc" gives
     * "abc".
     */
    private static String tokenOf(String event) {
        return event.substring(event.lastIndexOf(' ') + 1);
    }

    @Test
    public void unpaidOrUnknownPurchaseFails() throws Exception {
        GameHarness game = new GameHarness().start().ready();
        game.payment.PurchaseItem("coins", "Coins", "100 coins", true);

        assertEquals("failed coins 4000", game.callback.await("failed"));
        assertTrue(PlayStoreStandIn.ownedPurchases().isEmpty());

        // gems is in neither the config nor the catalogue, and it fails with the same 4000 as a
        // cancelled flow.
        game.payment.PurchaseItem("gems", "Gems", "", true);
        assertEquals("failed gems 4000", game.callback.await("failed gems"));
    }

    @Test
    public void paidConsumableIsReportedKeptAndConsumed() throws Exception {
        server = new PaymentServerStandIn();
        GameHarness game = new GameHarness().start().ready();
        PlayStoreStandIn.setNextFlowPaid(true);
        game.payment.PurchaseItem("coins", "Coins", "100 coins", true);

        // The process event carries the token. The earlier request event carries the same token
        // with the price 0.99 and the channel name.
        String token = tokenOf(game.callback.await("process coins 9000"));
        assertEquals("request coins 0.99 googleplay " + token, game.callback.find("request"));
        // Reporting to the server and consuming finish after the process event, so the test polls
        // for both: one server request and no owned purchase left.
        GameHarness.waitFor(() -> server.received().size() == 1 && PlayStoreStandIn.ownedPurchases().isEmpty());
        assertTrue(server.received().get(0).contains(token));
        // The local order is found by the token used as its cpOrder, and it also holds the token
        // as the channel's transaction number.
        DBOrderDetailInfo order = game.payment.getDBOperater().findOrderDetailInfoByCpOrder(token);
        assertEquals("coins", order.ProductId);
        assertEquals(token, order.ChannelTransNo);
    }

    @Test
    public void ownedNonConsumableComesBackOwnedAndIsRestored() throws Exception {
        server = new PaymentServerStandIn();
        GameHarness game = new GameHarness().start().ready();
        PlayStoreStandIn.setNextFlowPaid(true);
        game.payment.PurchaseItem("noads", "No ads", "", false);
        String token = tokenOf(game.callback.await("process noads 9000"));
        // A non-consumable is acknowledged, not consumed, so it stays owned; the wait lasts until
        // the store flags it acknowledged.
        GameHarness.waitFor(() -> PlayStoreStandIn.ownedPurchases().get(0).isAcknowledged());

        // onResume reloads owned purchases. The second PurchaseItem then gets ITEM_ALREADY_OWNED
        // from the store, and the controller answers 9000 with the earlier token instead of a
        // failure.
        game.channel.onResume();
        GameHarness.idle(300);
        game.callback.events.clear();
        game.payment.PurchaseItem("noads", "No ads", "", false);
        assertEquals("process noads 9000 " + token, game.callback.await("process"));
        // Still one owned purchase: the already-owned answer bought nothing new.
        assertEquals(1, PlayStoreStandIn.ownedPurchases().size());

        game.payment.RestorePurchase();
        assertEquals("restore {\"noads\":\"true\"}", game.callback.await("restore"));
    }

    @Test
    public void withoutBillingPurchaseFailsAndRestoreIsEmpty() throws Exception {
        // No gpc.bin, so no billing. find is used without waiting, which shows that both answers
        // come back during the calls themselves.
        GameHarness game = new GameHarness().withConfig(null).start();
        game.payment.PurchaseItem("coins", "Coins", "", true);
        game.payment.RestorePurchase();

        assertEquals("failed coins 4000", game.callback.find("failed"));
        assertEquals("restore {}", game.callback.find("restore"));
    }

    @Test
    public void unfinishedPurchaseIsAMissingOrderUntilTheGameCompletesIt() throws Exception {
        server = new PaymentServerStandIn();
        GameHarness game = new GameHarness().start().ready();
        PlayStoreStandIn.setNextFlowPaid(true);
        // The next consume fails with SERVICE_UNAVAILABLE, so the paid coins stay owned even
        // though the game was told 9000.
        PlayStoreStandIn.failNextFinish(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        game.payment.PurchaseItem("coins", "Coins", "", true);
        String token = tokenOf(game.callback.await("process coins 9000"));
        GameHarness.idle(300);
        assertEquals(1, PlayStoreStandIn.ownedPurchases().size());

        game.payment.RequestMissingOrders();
        // Missing orders give the product IDs and the tokens, each list comma-joined.
        assertEquals("missing coins " + token, game.callback.await("missing"));

        // Confirming the order lets the consume go through and marks the local record Complete.
        game.payment.NotifyMissingOrderComplete("coins", token);
        GameHarness.waitFor(() -> PlayStoreStandIn.ownedPurchases().isEmpty());
        assertTrue(game.payment.getDBOperater().findOrderDetailInfoByCpOrder(token).Complete);
        game.callback.events.clear();
        game.payment.RequestMissingOrders();
        // With no missing orders, both joined lists are empty, leaving two spaces after "missing".
        assertEquals("missing  ", game.callback.await("missing"));
    }
}
