// Stand-in for the Facebook SDK's app events (an ad-measurement service that reports to its maker's
// servers): it writes what it receives to android.util.Log under the tag "AppEventsLogger".
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        // The context argument goes unused here, unlike in the Facebook SDK's logger.
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + applicationId + " " + eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + applicationId + " " + eventName + " " + parameters);
    }
}
