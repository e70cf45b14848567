/*
 * Checks what the channel's start builds from the game's gpc.bin. With the test assets' config,
 * billing is available and a checkout exists. A config with items but no LCKey gives billing
 * without a checkout, and a missing or unparseable file gives neither.
 */
package com.brineria.channel_googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel's start reads the game's gpc.bin. */
@RunWith(RobolectricTestRunner.class)
public class ChannelStartTest {

    @Test
    public void initalizeReadsTheGamesConfig() throws Exception {
        // Without withConfig, GameHarness uses a plain Activity, so the config comes from the test
        // assets' gpc.bin.
        ChannelSDK_googleplay channel = new GameHarness().start().channel;

        assertTrue(channel.isBillingAvaliable());
        assertNotNull(channel.getBilling());
        assertEquals("non-consumable", channel.getIapConfig().findSKUByProductID("noads").Type);
        assertEquals("googleplay", channel.getChannelName());
        assertEquals("3.0.2", channel.getChannelVersion());
    }

    @Test
    public void billingIsUnavailableWithoutAConfig() throws Exception {
        ChannelSDK_googleplay missing = new GameHarness().withConfig(null).start().channel;
        assertFalse(missing.isBillingAvaliable());
        assertNull(missing.getBilling());

        // Truncated JSON must end the start quietly, like a missing file; an exception here would
        // fail the test.
        ChannelSDK_googleplay notJson = new GameHarness().withConfig("{\"LCKey\": [").start().channel;
        assertFalse(notJson.isBillingAvaliable());
        assertNull(notJson.getBilling());
    }

    @Test
    public void noCheckoutWithoutALicenceKey() throws Exception {
        // Items alone make billing available, but without an LCKey no checkout object is built.
        ChannelSDK_googleplay channel = new GameHarness().withConfig(
                "{\"Items\":{\"coins\":{\"ProductID\":\"coins\",\"Type\":\"consumable\",\"SKU\":\"game.coins\"}}}").start().channel;

        assertTrue(channel.isBillingAvaliable());
        assertNull(channel.getBilling());
    }
}
