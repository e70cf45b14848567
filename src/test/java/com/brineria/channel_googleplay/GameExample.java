package com.brineria.channel_googleplay;

import static org.junit.Assert.assertNotNull;

import com.brineria.gameworks_payment_java.ChannelStoreManager;
import com.brineria.gameworks_payment_java.payment.BasePaymentController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServerStandIn;

/**
 * The game's part, as a game runs the channel: mvn test -Dtest=GameExample. The test assets' gpc.bin
 * lists coins (consumable), noads (non-consumable) and vip (subscription); GameHarness puts the
 * same SKUs in the billing stand-in's catalogue and gives a real Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        PaymentServerStandIn server = new PaymentServerStandIn();
        GameHarness game = new GameHarness();

        ChannelStoreManager storeManager = new ChannelStoreManager(game.activity, true);
        ChannelSDK_googleplay channel = new ChannelSDK_googleplay();
        channel.Initalize(storeManager);
        BasePaymentController payment = channel.getPaymentController();
        payment.Initalize(game.callback);   // prints each result as "[game] ..."
        game.ready();

        payment.GetPriceTable();
        assertNotNull(game.callback.await("price"));
        payment.PurchaseItem("coins", "Coins", "100 coins", true);   // unpaid: the store's flow is cancelled
        assertNotNull(game.callback.await("failed"));
        payment.RestorePurchase();
        assertNotNull(game.callback.await("restore"));
        server.stop();
    }
}
