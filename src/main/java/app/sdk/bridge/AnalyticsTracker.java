/*
 * Sends analytics to AppsFlyer, Facebook, Firebase and Adjust, each only when its key resource is
 * non-empty. initAnalytics runs once with the Application to start the SDKs and to hook Adjust
 * into activity resume and pause. initTracking then runs for each activity to log a Facebook event
 * and fetch the FirebaseAnalytics instance. trackGameEvent parses a JSON string from the web layer
 * and routes it to trackPurchase, which sends amount and currency, or to trackExtraEvent, which
 * sends only the name. Firebase events need initTracking to have run first, because
 * firebaseAnalytics is set only there.
 */
package app.sdk.bridge;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarolia.hfapp.R;
import com.quarolia.msheur.utils.DebugLog;
import com.quarolia.msheur.utils.DeviceInfo;
import com.quarolia.msheur.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsTracker {

    private static AnalyticsTracker mTracker;
    public static final String TAG = AnalyticsTracker.class.getName();
    /**
     * Assigned only in initTracking, and only when the google_api_key resource is non-empty.
     * trackPurchase and trackExtraEvent use it under the same check, so they rely on initTracking
     * having run first.
     */
    private FirebaseAnalytics firebaseAnalytics;

    public static AnalyticsTracker getInstance() {
        if (null == mTracker) {
            mTracker = new AnalyticsTracker();
        }
        return mTracker;
    }

    private AnalyticsTracker() {
    }

    /**
     * Starts each SDK whose identifier resource is non-empty and skips the rest, so an empty
     * string resource disables that provider for the whole process. Each call registers another
     * lifecycle callback, so it is meant to run once per process.
     */
    public void initAnalytics(Application app) {
        // appsflyer
        if (app.getString(R.string.af_colct_id).length() != 0) {
            // All four callbacks only write a log line; conversion and attribution data are
            // neither kept nor forwarded.
            AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

                public void onInstallConversionFailure(String error) {
                    DebugLog.log("onInstallConversionFailure");
                }

                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    DebugLog.log("onInstallConversionDataLoaded");
                }

                public void onAppOpenAttribution(Map<String, String> conversionData) {
                    DebugLog.log("onAppOpenAttribution");
                }

                public void onAttributionFailure(String errorMessage) {
                    DebugLog.log("onAttributionFailure");
                }
            };
            AppsFlyerLib.getInstance().init(app.getResources().getString(R.string.af_colct_id), conversionDataListener, app.getApplicationContext());
            AppsFlyerLib.getInstance().setAndroidIdData(DeviceInfo.getAndroidId(app));
            AppsFlyerLib.getInstance().startTracking(app);
        }
        // facebook
        if (app.getString(R.string.fb_colct_id).length() != 0) {
            // activateApp runs at once if Facebook is already initialized; otherwise it is
            // deferred to the init callback.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(app, new FacebookSdk.InitializeCallback() {
                    @Override
                    public void onInitialized() {
                        AppEventsLogger.activateApp(app);
                    }
                });
            } else {
                AppEventsLogger.activateApp(app);
            }
        }
        // Adjust starts only when both the app token and environment resources are non-empty.
        if (app.getString(R.string.pg_adjust_app_token).length() != 0 && app.getString(R.string.pg_adjust_environment).length() != 0) {
            AdjustConfig config = new AdjustConfig(app, app.getString(R.string.pg_adjust_app_token), app.getString(R.string.pg_adjust_environment));
            // Each of the five named string resources must parse as a decimal long. Otherwise
            // Long.parseLong throws out of initAnalytics before Adjust.onCreate runs and before
            // the lifecycle hook is registered.
            config.setAppSecret(Long.parseLong(ResourceUtils.getStringByName(app.getApplicationContext(), "pg_adjust_secretId")),
                    Long.parseLong(ResourceUtils.getStringByName(app.getApplicationContext(), "pg_adjust_info1")),
                    Long.parseLong(ResourceUtils.getStringByName(app.getApplicationContext(), "pg_adjust_info2")),
                    Long.parseLong(ResourceUtils.getStringByName(app.getApplicationContext(), "pg_adjust_info3")),
                    Long.parseLong(ResourceUtils.getStringByName(app.getApplicationContext(), "pg_adjust_info4")));
            Adjust.onCreate(config);
            // Forwarding every activity's resumed and paused events gives Adjust its session
            // signals without changes in each Activity; the other callbacks are empty.
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }


                public void onActivityStarted(Activity activity) {
                }

                public void onActivityResumed(Activity activity) {
                    Adjust.onResume();
                }

                public void onActivityPaused(Activity activity) {
                    Adjust.onPause();
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    /**
     * Called for every created activity through WebSdkManager.onActivityCreate, so each one adds a
     * fb_mobile_tutorial_completion event when Facebook is ready.
     */
    public void initTracking(Activity activity) {
        DebugLog.log("初始化打点===============================");
        // fb tracking
        if (FacebookSdk.isInitialized() && activity.getString(R.string.fb_colct_id).length() != 0) {
            AppEventsLogger logger = AppEventsLogger.newLogger(activity, activity.getString(R.string.fb_colct_id));
            logger.logEvent("fb_mobile_tutorial_completion");
        }
        // When google_api_key is empty, firebaseAnalytics keeps its earlier value (null on first
        // run), and the tracking methods skip Firebase under the same test.
        if (ResourceUtils.getStringByName(activity, "google_api_key").length() != 0) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }
    }

    /**
     * Expects JSON such as
     * {"eventName":"sdk_purchased_done","money":9.99,"currency":"USD","eventToken":"abc"}.
     * eventToken is optional and defaults to "", which later turns off the Adjust branch. A
     * payload without eventName is only logged. Parse or SDK exceptions are caught and printed, so
     * nothing reaches the caller.
     */
    public void trackGameEvent(Activity activity, String jsonInfo) {
        DebugLog.log("------------"+jsonInfo);
        try {
            JSONObject jsonObject = new JSONObject(jsonInfo);
            if (jsonObject.has("eventName")) {
                String eventName = jsonObject.optString("eventName");
                String eventToken = "";
                if (jsonObject.has("eventToken")) {
                    eventToken = jsonObject.optString("eventToken");
                }
                switch (eventName) {
                    case "sdk_purchased_done": {
                        // optDouble yields NaN when money is absent or not numeric, and NaN is
                        // passed on unchanged. For example, {"eventName":"sdk_purchased_done"}
                        // sends money "NaN" with an empty currency.
                        double money = jsonObject.optDouble("money");
                        String currency = jsonObject.optString("currency");
                        trackPurchase(eventName, money, currency, activity, eventToken);
                    }
                    break;
                    // Any other name, including unknown ones, goes out as a plain named event.
                    default: {
                        trackExtraEvent(activity, eventName, eventToken);
                    }
                    break;
                }
            } else {
                DebugLog.log("game event dont has eventName");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Facebook, AppsFlyer and Firebase get money as a string from String.valueOf (9.99 becomes
     * "9.99") plus the currency. Adjust instead gets the double as revenue, and only when the
     * payload supplied an eventToken.
     */
    private void trackPurchase(String eventName, double money, String currency, Activity activity, String eventToken) {
        DebugLog.log("支付打点===============================");
        // fb
        if (FacebookSdk.isInitialized() && activity.getString(R.string.fb_colct_id).length() != 0) {
            AppEventsLogger logger = AppEventsLogger.newLogger(activity, activity.getString(R.string.fb_colct_id));
            Bundle bundle = new Bundle();
            bundle.putString("money", String.valueOf(money));
            bundle.putString("currency", currency);
            if (null == currency || currency.length() == 0) {
                logger.logEvent(eventName, bundle);
            } else {
                logger.logEvent(eventName, bundle);
            }

        }
        // appsflyer
        if (activity.getString(R.string.af_colct_id).length() != 0) {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put("money", String.valueOf(money));
            eventValues.put("currency", currency);
            AppsFlyerLib.getInstance().trackEvent(activity, eventName, eventValues);
        }
        // firebase
        if (ResourceUtils.getStringByName(activity, "google_api_key").length() != 0) {
            Bundle bundle = new Bundle();
            bundle.putString("money", String.valueOf(money));
            bundle.putString("currency", currency);
            firebaseAnalytics.logEvent(eventName, bundle);
        }
        // adjust
        if (ResourceUtils.getStringByName(activity, "pg_adjust_app_token").length() != 0 && eventToken.length() != 0) {
            AdjustEvent event = new AdjustEvent(eventToken);
            event.setRevenue(money, currency);
            Adjust.trackEvent(event);
        }
    }

    /**
     * AppsFlyer gets an empty value map and Facebook the bare name. Firebase gets one "EventName"
     * parameter repeating the name. Adjust gets a token-only event when a token was given.
     */
    private void trackExtraEvent(Activity activity, String eventName, String eventToken) {
        DebugLog.log("额外事件打点===============================");
        // appsflyer
        if (activity.getString(R.string.af_colct_id).length() != 0) {
            HashMap<String, Object> eventValues = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().trackEvent(activity, eventName, eventValues);
        }
        // facebook tracking
        if (FacebookSdk.isInitialized() && activity.getString(R.string.fb_colct_id).length() != 0) {
            AppEventsLogger logger = AppEventsLogger.newLogger(activity, activity.getString(R.string.fb_colct_id));
            logger.logEvent(eventName);
        }
        // firebase
        if (ResourceUtils.getStringByName(activity, "google_api_key").length() != 0) {
            Bundle bundle = new Bundle();
            bundle.putString("EventName", eventName);
            firebaseAnalytics.logEvent(eventName, bundle);
        }
        // adjust
        if (activity.getString(R.string.pg_adjust_app_token).length() != 0 && eventToken.length() != 0) {
            AdjustEvent event = new AdjustEvent(eventToken);
            Adjust.trackEvent(event);
        }
    }
}
