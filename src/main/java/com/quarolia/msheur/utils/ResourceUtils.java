/*
 * Looks up a string resource by its name at runtime, returning an empty string when no such
 * resource exists.
 */
package com.quarolia.msheur.utils;

import android.content.Context;

public class ResourceUtils {
    public static String getStringByName(Context context, String name) {
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(name, "string", packageName);
        if (resId != 0)
            return context.getString(resId);
        return "";
    }
}
