/*
 * Sets up the SDK once per process, in Application.onCreate, before any of the app's activities is
 * created.
 */
package com.quarolia.hfapp;

import android.app.Application;

import app.sdk.bridge.SdkFacade;

public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SdkFacade.initSdk(this);
    }
}
