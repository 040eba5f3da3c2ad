// Stand-in for the Facebook SDK (its app events report to its maker's servers): it keeps whether
// it was initialised and writes that to android.util.Log under the tag "FacebookSdk".
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    private static boolean initialized = false;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        initialized = true;
        Log.i("FacebookSdk", "sdkInitialize " + context.getPackageName());
        if (callback != null) {
            callback.onInitialized();
        }
    }
}
