/*
 * Gives each test a freshly launched MainActivity and handles for acting as the page: the WebView,
 * its registered JsToNative object, and the last script the app ran in the page.
 */
package com.quarolia.hfapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.sdk.bridge.JsToNative;
import app.sdk.bridge.PaymentManager;
import app.sdk.bridge.WebSdkManager;
import com.quarolia.msheur.utils.DeviceInfo;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Launches MainActivity under GameApplication, as Android does, and speaks to it as the game page.
 * The bridge's singletons live as long as the process, so each test starts them anew.
 */
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Runs before every test and clears the singletons and the cached advertising id by
     * reflection, since they are private statics. A renamed field makes getDeclaredField throw,
     * which fails every test here.
     */
    @Before
    public void resetProcessState() throws Exception {
        setStatic(WebSdkManager.class, "instance", null);
        setStatic(PaymentManager.class, "instance", null);
        setStatic(DeviceInfo.class, "advertisingId", "");
    }

    protected void launch() {
        // setup drives the activity through create, start and resume, so the WebView, bridge and
        // page load are all in place when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected WebView webView() {
        // MainActivity sets the WebView as its content view, so it is the first child of the
        // content frame.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    protected JsToNative page() {
        return (JsToNative) shadowOf(webView()).getJavascriptInterface("JsToNative");
    }

    protected String lastScript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /** Runs the main looper until the condition holds, while the helper's threads do their work. */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of about 10 ms each, roughly five seconds. Each round idles the main
        // looper, so callbacks posted to it, such as IabHelper's listeners, run between checks.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target sets a static field.
        field.set(null, value);
    }
}
