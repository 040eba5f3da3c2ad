/*
 * Robolectric tests that start the main activity and check it through the bridge object the game
 * page talks to. They cover the screen set-up at launch, the device JSON reported to the page, and
 * the two ways to close the app: the back-key dialog and exitApp. Each test calls launch() before
 * it touches activity, page() or webView().
 */
package com.quarolia.hfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import app.sdk.bridge.JsToNative;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void launchJoinsTheBridgeToTheWebViewAndLoadsTheGame() {
        launch();
        assertTrue(page() instanceof JsToNative);
        assertTrue(webView().getSettings().getDomStorageEnabled());
        assertEquals(activity.getString(R.string.game_url), shadowOf(webView()).getLastLoadedUrl());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // The mask keeps only the three immersive bits, so the test passes when all three are set,
        // whatever other visibility flags are also on.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
    }

    @Test
    public void getDeviceIdGivesTheDeviceJsonWithTheNetworkState() {
        launch();
        JsonObject info = JsonParser.parseString(page().getDeviceId()).getAsJsonObject();
        assertEquals("1.0", info.get("version").getAsString());
        // Under Robolectric's default active network the page is told network 0.
        assertEquals(0, info.get("network").getAsInt());
        assertEquals(1, info.get("source").getAsInt());
        assertEquals("", info.get("gaid").getAsString());
        assertEquals("android15", info.get("operatorOs").getAsString());

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // After the active network info is cleared, the same call must give 1. That shows the
        // value is read on each getDeviceId call, not cached at launch.
        shadowOf(manager).setActiveNetworkInfo(null);
        info = JsonParser.parseString(page().getDeviceId()).getAsJsonObject();
        assertEquals(1, info.get("network").getAsInt());
    }

    @Test
    public void backKeyAsksBeforeExitingAndCancelStays() {
        launch();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txt_warn), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.txt_exit_msg), shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click's effects can be posted to the main looper, so it is idled before isFinishing
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // A second back press makes a new dialog, so the latest one is fetched again. Its positive
        // button is the one that must finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitAppFinishesTheActivity() {
        launch();
        page().exitApp();
        // Idling runs anything exitApp posted to the main thread before the finish check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
