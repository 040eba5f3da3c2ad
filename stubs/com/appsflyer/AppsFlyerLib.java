// Stand-in for the AppsFlyer SDK (an ad-measurement service that reports to its maker's servers):
// it writes what it receives to android.util.Log under the tag "AppsFlyer" and sends nothing.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String androidId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        // The listener is kept but never called here, whereas the AppsFlyer SDK calls it back with
        // conversion data.
        this.conversionListener = conversionListener;
        Log.i(TAG, "init devKey=" + devKey);
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
        Log.i(TAG, "setAndroidIdData " + androidId);
    }

    public void startTracking(Application application) {
        Log.i(TAG, "startTracking devKey=" + devKey + " androidId=" + androidId);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
    }
}
