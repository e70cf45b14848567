/*
 * Robolectric tests of the Google Play channel's extra features, each starting from a fresh
 * GameHarness: in-app update, in-app review with its fallback rate dialog, link opening, the back
 * key and the device CRC. Helpers install a Play Store package into the shadow package manager and
 * walk a dialog's view tree to find views by their text. The tests check which activities the
 * activity was asked to start, which dialogs were shown and whether the process was recorded as
 * killed.
 */
package com.brineria.channel_googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

/** App update, app review, links, the back key and the device CRC. */
@RunWith(RobolectricTestRunner.class)
public class ChannelFeaturesTest {

    @Test
    public void updateFlowStartsOnlyWhenTheStoreOffersANewerVersion() throws Exception {
        GameHarness game = new GameHarness().start();
        ShadowActivity activity = shadowOf(game.activity);
        game.channel.SetEnvironment();
        // While no newer version is offered, SetEnvironment must start no activity for result.
        assertNull(activity.getNextStartedActivityForResult());

        // Offering a version code one above the installed one makes SetEnvironment start the
        // update flow with the request code 72001 that the test expects.
        AppUpdateManagerFactory.setOfferedVersionCode(game.activity.getPackageManager()
                .getPackageInfo(game.activity.getPackageName(), 0).getLongVersionCode() + 1);
        game.channel.SetEnvironment();
        assertEquals(72001, activity.getNextStartedActivityForResult().requestCode);
    }

    /**
     * Registers com.android.vending with the shadow package manager, so code that looks for the
     * Play Store package finds it installed.
     */
    private static void installPlayStore(GameHarness game) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.vending";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(game.activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void reviewFlowReportsTrueWhenTheStoreCanReview() throws Exception {
        GameHarness game = new GameHarness().start();
        installPlayStore(game);
        List<Boolean> results = new ArrayList<>();
        // With the store present, the listener has already received true when doAppReview returns,
        // and no rate dialog is shown.
        game.channel.doAppReview(game.activity, results::add, null);

        assertEquals(List.of(true), results);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; buttons match
     * too, because Button extends TextView.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Without the store installed, doAppReview falls back to a rate dialog; the helper idles the
     * harness so the dialog can appear, then checks that exactly one was shown with its title,
     * message and cancel texts visible.
     */
    private static Dialog rateDialog(GameHarness game, List<Boolean> results) {
        game.channel.doAppReview(game.activity, results::add, null);
        GameHarness.idle(50);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        for (int id : new int[]{R.string.rate_dialog_title, R.string.rate_dialog_message, R.string.rate_dialog_cancel}) {
            assertTrue(findText(root, game.activity.getString(id)).isShown());
        }
        return dialog;
    }

    @Test
    public void rateDialogOkReportsTrueAndOpensTheStorePage() throws Exception {
        GameHarness game = new GameHarness().start();
        List<Boolean> results = new ArrayList<>();
        Dialog dialog = rateDialog(game, results);
        findText(dialog.getWindow().getDecorView(), game.activity.getString(R.string.rate_dialog_ok)).performClick();

        assertEquals(List.of(true), results);
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + game.activity.getPackageName(), intent.getDataString());
        // Without the store installed, the intent names no package, so any app that handles the
        // link may open it; once the store is installed, createIntentForGooglePlay targets the
        // store.
        assertNull(intent.getPackage());

        installPlayStore(game);
        assertEquals("com.android.vending", ChannelSDK_googleplay.createIntentForGooglePlay(game.activity).getPackage());
    }

    @Test
    public void rateDialogCancelReportsFalse() throws Exception {
        GameHarness game = new GameHarness().start();
        List<Boolean> results = new ArrayList<>();
        Dialog dialog = rateDialog(game, results);
        findText(dialog.getWindow().getDecorView(), game.activity.getString(R.string.rate_dialog_cancel)).performClick();

        assertEquals(List.of(false), results);
        assertFalse(dialog.isShowing());
        // Cancel reports false, closes the dialog and starts nothing.
        assertNull(shadowOf(game.activity).getNextStartedActivity());
    }

    @Test
    public void webAndMarketLinksAreOpened() throws Exception {
        GameHarness game = new GameHarness().start();
        // An apk download, a non-web scheme and plain text each start no activity.
        for (String link : new String[]{"http://example.com/game.apk", "weixin://dl", "nothing"}) {
            game.channel.openHPLink(link);
        }
        assertNull(shadowOf(game.activity).getNextStartedActivity());

        // https and market links each start an ACTION_VIEW intent that carries the link unchanged.
        for (String link : new String[]{"https://example.com", "market://details?id=game"}) {
            game.channel.openHPLink(link);
            Intent intent = shadowOf(game.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
    }

    @Test
    public void backKeyQuitsTheApplication() throws Exception {
        GameHarness game = new GameHarness().start();
        // Keys other than back are not consumed and leave the process alive; ShadowProcess records
        // a kill instead of ending the test run.
        assertFalse(game.channel.onKeyDown(KeyEvent.KEYCODE_MENU, null));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        assertTrue(game.channel.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void deviceCrcIsTheSameOnEveryCall() throws Exception {
        GameHarness game = new GameHarness().start();
        String crc = game.payment.GetFakeDeviceCRC();

        // The CRC must be lowercase hex and identical on repeated calls on the same device.
        assertTrue(crc.matches("[0-9a-f]+"));
        assertEquals(crc, game.payment.GetFakeDeviceCRC());
    }
}
