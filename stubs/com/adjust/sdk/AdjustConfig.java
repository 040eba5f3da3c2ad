// Stand-in for the Adjust SDK's configuration: it keeps what the app set up, for Adjust's log.
package com.adjust.sdk;

import android.content.Context;

import java.util.Arrays;

public class AdjustConfig {
    final Context context;
    final String appToken;
    final String environment;
    private long[] appSecret = new long[0];

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        appSecret = new long[]{secretId, info1, info2, info3, info4};
    }

    @Override
    public String toString() {
        return "appToken=" + appToken + " environment=" + environment + " appSecret=" + Arrays.toString(appSecret);
    }
}
