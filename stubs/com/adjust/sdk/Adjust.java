// Stand-in for the Adjust SDK (an ad-measurement service that reports to its maker's servers):
// it writes what it receives to android.util.Log under the tag "Adjust" and sends nothing.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    static final String TAG = "Adjust";

    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "onCreate " + adjustConfig);
    }

    public static void onResume() {
        Log.i(TAG, "onResume " + config.appToken);
    }

    public static void onPause() {
        Log.i(TAG, "onPause " + config.appToken);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent " + event);
    }
}
