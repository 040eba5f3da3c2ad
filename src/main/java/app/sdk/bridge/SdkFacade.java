/*
 * Static entry points for the host app, each forwarding to the WebSdkManager singleton.
 * onActivityCreate must run before setupWebView, because the web view's cache path comes from the
 * stored activity.
 */
package app.sdk.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class SdkFacade {

    public static void onActivityCreate(Activity activity, Bundle savedInstanceState){
        WebSdkManager.getInstance().onActivityCreate(activity, savedInstanceState);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        WebSdkManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void initSdk(Application app){
        WebSdkManager.getInstance().initSdk(app);
    }

    public static void onBackPressed()
    {
        WebSdkManager.getInstance().onBackPressed();
    }

    public static void setupWebView(WebView webView){
        WebSdkManager.getInstance().setupWebView(webView);
    }

}
