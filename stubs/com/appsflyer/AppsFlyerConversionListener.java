// Stand-in for the AppsFlyer SDK's conversion listener (an ad-measurement service): the app's callbacks.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionFailure(String error);

    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onAppOpenAttribution(Map<String, String> conversionData);

    void onAttributionFailure(String errorMessage);
}
