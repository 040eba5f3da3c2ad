/*
 * Exposes the game page's bridge calls to JavaScript. Only methods marked @JavascriptInterface can
 * be reached from the page, and WebView runs them on its own background thread rather than the
 * main thread, so each call reaches WebSdkManager off the UI thread.
 */
package app.sdk.bridge;

import android.webkit.JavascriptInterface;

/**
 * The game page's calls, as "JsToNative" on the WebView; each one hands on to WebSdkManager.
 */
public class JsToNative {

    @JavascriptInterface
    public void init(String args) {
        WebSdkManager.getInstance().init(args);
    }

    @JavascriptInterface
    public void trackEvent(String args) {
        WebSdkManager.getInstance().trackEvent(args);
    }

    @JavascriptInterface
    public void startPay(String args) {
        WebSdkManager.getInstance().startPay(args);
    }

    @JavascriptInterface
    public void postOfficialPay(String exInfo) {
        WebSdkManager.getInstance().postOfficialPay(exInfo);
    }

    @JavascriptInterface
    public void exitApp() {
        WebSdkManager.getInstance().exitApp();
    }

    @JavascriptInterface
    public String getDeviceId() {
        // This is the only call that returns a value to the page; the tests read it as JSON with a
        // gaid field.
        return WebSdkManager.getInstance().getDeviceId();
    }
}
