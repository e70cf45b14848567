package com.brineria.channel_googleplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Looper;

import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.ProductDetails;
import com.brineria.android.billinghelper.SkuInventory;
import com.brineria.gameworks_payment_java.ChannelStoreManager;
import com.brineria.gameworks_payment_java.IPaymentCallback;
import com.brineria.gameworks_payment_java.payment.BasePaymentController;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Does the game's part for the tests and the example: the store's catalogue, an Activity, the channel's start. */
public class GameHarness {

    /** The game's callback: each result as one line. */
    public static class GameCallback implements IPaymentCallback {
        public final List<String> events = new CopyOnWriteArrayList<>();
        public void OnPriceGetCallback(String priceTable) { add("price " + priceTable); }
        public void OnPurchaseFailedCallback(String productId, String code) { add("failed " + productId + " " + code); }
        public void OnRestoreCallback(String json) { add("restore " + json); }
        public void OnMissingOrderCallback(String[] productIds, String[] cpOrders) { add("missing " + String.join(",", productIds) + " " + String.join(",", cpOrders)); }
        public void OnRequestPurchaseCallback(String token, String productId, String price, String channel) { add("request " + productId + " " + price + " " + channel + " " + token); }
        public void OnProcessPurchaseCallback(String productId, String code, String token) { add("process " + productId + " " + code + " " + token); }

        private void add(String event) {
            System.out.println("[game] " + event);
            events.add(event);
        }

        /** Waits for an event starting with prefix and gives it. */
        public String await(String prefix) {
            waitFor(() -> find(prefix) != null);
            return find(prefix);
        }

        public String find(String prefix) {
            for (String event : events) {
                if (event.startsWith(prefix)) return event;
            }
            return null;
        }
    }

    /** An activity whose assets hold the given gpc.bin text, or none when it is null. */
    public static class ConfigActivity extends Activity {
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    public final GameCallback callback = new GameCallback();
    public Activity activity;
    public ChannelSDK_googleplay channel;
    public BasePaymentController payment;

    /** The store's catalogue holds the SKUs of the test assets' gpc.bin. */
    public GameHarness() throws Exception {
        PlayStoreStandIn.reset();
        PlayStoreStandIn.addInAppProduct("game.coins", 990000, "USD", "$0.99");
        PlayStoreStandIn.addInAppProduct("game.noads", 2990000, "USD", "$2.99");
        PlayStoreStandIn.addSubscription("game.vip",
                new ProductDetails.PricingPhase("Free", 0, "USD", "P1W", 1),
                new ProductDetails.PricingPhase("$4.99", 4990000, "USD", "P1M", 0));
        AppUpdateManagerFactory.setOfferedVersionCode(0);
        // Answers still on their way from an earlier run arrive first; then SkuInventory, one per
        // process, starts this run without the earlier run's memory, on this run's files.
        idle(200);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Field instance = SkuInventory.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SkuInventory.getInstance().initialize(activity);
    }

    /** Uses an activity whose gpc.bin is the Base64 of json, or that has no gpc.bin when json is null. */
    public GameHarness withConfig(String json) throws Exception {
        AssetManager assets = AssetManager.getSystem();
        if (json != null) {
            File apk = File.createTempFile("assets", ".zip");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("assets/" + com.brineria.channel_googleplay.data.BinReader.fileName));
                zip.write(Base64.getEncoder().encode(json.getBytes(StandardCharsets.UTF_8)));
            }
            assets = new AssetManager();
            assets.addAssetPath(apk.getPath());
        }
        ConfigActivity.assets = assets;
        activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        return this;
    }

    /** The game's start: the channel, then the payment controller with the game's callback. */
    public GameHarness start() {
        channel = new ChannelSDK_googleplay();
        channel.Initalize(new ChannelStoreManager(activity, true));
        payment = channel.getPaymentController();
        payment.Initalize(callback);
        // Delivers the store's connection answer: a connect task left waiting for it when a test ends
        // would hold AsyncTask's serial executor, shared by the following tests.
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Runs the main looper, where the store's answers arrive, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        assertTrue("timed out", runLooper(condition, 10000));
    }

    /** Waits until the store has answered the start's query for every SKU. */
    public GameHarness ready() {
        waitFor(() -> SkuInventory.getInstance().getSkuDetail("game.vip") != null);
        idle(300);
        return this;
    }

    /** Runs the main looper for a while, for answers that are awaited as nothing happening. */
    public static void idle(long millis) {
        runLooper(() -> false, millis);
    }

    private static boolean runLooper(BooleanSupplier until, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return until.getAsBoolean();
    }
}
