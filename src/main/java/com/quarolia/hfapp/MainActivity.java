/*
 * Shows the game in a single WebView that fills the activity, and passes the activity's creation,
 * results and back key on to SdkFacade.
 */
package com.quarolia.hfapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import app.sdk.bridge.ImmersiveHelper;
import app.sdk.bridge.SdkFacade;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        SdkFacade.onActivityCreate(this, savedInstanceState);
        SdkFacade.setupWebView(webView);
        ImmersiveHelper.setImmersiveMode(this);
        // The page loads last, so the bridge and immersive mode are already in place when its
        // first script runs.
        webView.loadUrl(getString(R.string.game_url));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from screens started for a result, such as the purchase screen, are passed on
        // here.
        SdkFacade.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never finishes the activity unless SdkFacade does
        // so.
        SdkFacade.onBackPressed();
    }
}
