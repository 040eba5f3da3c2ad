/*
 * Checks that launching the app and the page's trackEvent calls reach each analytics channel, by
 * reading what each channel logged under its own tag through Robolectric's ShadowLog. Each test
 * launches through AppTestBase, so the singletons start fresh, and then calls the page's interface
 * directly. The last test checks that the gaid in getDeviceId comes from the
 * com.google.android.gms AdvertisingIdService only once the vending package is installed and that
 * service is bound.
 */
package com.quarolia.hfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;

import app.sdk.bridge.SdkFacade;
import com.google.android.gms.ads.identifier.AdvertisingIdStandIn;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTestBase {

    /**
     * Gathers only the message texts logged under one tag, in order, so checks can match
     * substrings.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Passes when any message under the tag contains the text. On failure, the error lists every
     * message for that tag, showing what was logged instead.
     */
    private static void assertLogged(String tag, String text) {
        for (String message : logs(tag)) {
            if (message.contains(text)) {
                return;
            }
        }
        throw new AssertionError(tag + " did not log \"" + text + "\": " + logs(tag));
    }

    @Test
    public void startReportsToEveryAdChannel() {
        launch();
        assertLogged("AppsFlyer", "init devKey=hfAfDevKey01");
        // The expected text stops at androidId=, so any device id value passes.
        assertLogged("AppsFlyer", "startTracking devKey=hfAfDevKey01 androidId=");
        assertLogged("AppEventsLogger", "activateApp com.quarolia.hfapp");
        assertLogged("AppEventsLogger", "logEvent 100000000000001 fb_mobile_tutorial_completion");
        assertLogged("Adjust", "onCreate appToken=hfadjtoken01 environment=sandbox appSecret=[1, 1111111111, 2222222222, 3333333333, 4444444444]");
        assertLogged("Adjust", "onResume hfadjtoken01");
        assertLogged("FirebaseAnalytics", "getInstance com.quarolia.hfapp");

        // controller.pause drives the activity's onPause, which must reach Adjust just as resume
        // did.
        controller.pause();
        assertLogged("Adjust", "onPause hfadjtoken01");
    }

    @Test
    public void purchaseEventReachesEveryChannelWithItsMoney() {
        launch();
        page().trackEvent("{\"eventName\":\"sdk_purchased_done\",\"money\":6.99,\"currency\":\"USD\",\"eventToken\":\"abc123\"}");
        assertLogged("AppsFlyer", "trackEvent sdk_purchased_done");
        // Checked over the whole joined log list, since the money may appear anywhere in the
        // event's logged parameters.
        assertTrue(logs("AppsFlyer").toString().contains("money=6.99"));
        assertLogged("AppEventsLogger", "logEvent 100000000000001 sdk_purchased_done Bundle");
        assertTrue(logs("AppEventsLogger").toString().contains("currency=USD"));
        assertLogged("FirebaseAnalytics", "logEvent sdk_purchased_done Bundle");
        assertLogged("Adjust", "trackEvent eventToken=abc123 revenue=6.99 currency=USD");
    }

    @Test
    public void otherEventsGoByNameAndBadOnesAreDropped() {
        launch();
        page().trackEvent("{\"eventName\":\"level_up\"}");
        assertLogged("AppsFlyer", "trackEvent level_up {}");
        assertLogged("AppEventsLogger", "logEvent 100000000000001 level_up");
        assertLogged("FirebaseAnalytics", "logEvent level_up");
        // An event with no eventToken must not reach Adjust's trackEvent at all, while the other
        // three channels still log it.
        assertEquals(0, logs("Adjust").stream().filter(m -> m.startsWith("trackEvent")).count());

        page().trackEvent("{\"eventName\":\"level_up\",\"eventToken\":\"lv1tok\"}");
        // With a token but no money, Adjust is still called, with revenue null.
        assertLogged("Adjust", "trackEvent eventToken=lv1tok revenue=null");

        // Counting every log line of every tag proves that the three bad calls, with no eventName,
        // with non-JSON text and with null, log nothing anywhere.
        int before = ShadowLog.getLogs().size();
        page().trackEvent("{\"money\":1}");
        page().trackEvent("not json");
        page().trackEvent(null);
        assertEquals(before, ShadowLog.getLogs().size());
    }

    @Test
    public void gaidComesFromPlayServicesWhenTheyAreThere() throws Exception {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        // initSdk runs again on the application. Without the vending package, the gaid must stay
        // the empty string that resetProcessState set, and the sleep first leaves time for any
        // background work to finish.
        SdkFacade.initSdk(app);
        Thread.sleep(100);
        assertEquals("", JsonParser.parseString(page().getDeviceId()).getAsJsonObject().get("gaid").getAsString());

        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        // After the vending package is installed and AdvertisingIdService is bound to a service
        // returning a fixed id, a second initSdk must report that id. waitFor polls getDeviceId
        // until it does or the wait runs out.
        shadowOf(app.getPackageManager()).installPackage(vending);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdStandIn("38400000-8cf0-11bd-b23e-10b96e40000d"));
        SdkFacade.initSdk(app);
        waitFor(() -> JsonParser.parseString(page().getDeviceId()).getAsJsonObject().get("gaid").getAsString()
                .equals("38400000-8cf0-11bd-b23e-10b96e40000d"));
    }
}
