/*
 * Looks up app resources by name at runtime through Resources.getIdentifier, and reports whether
 * the build's app flavor is dalmenix.
 */
package com.dalmenix.app.utils;

import android.content.Context;
import android.util.Log;

import com.dalmenix.app.BuildConfig;

public final class ResourcesUtils {

    private static final String TAG = ResourcesUtils.class.getName();

    private ResourcesUtils() {
    }

    /**
     * Returns 0 when the name is null or no drawable with that name exists, and logs an error in
     * both cases. Callers must treat 0 as "not found".
     */
    public static int getDrawableId(Context context, String drawableName) {
        if (drawableName == null) {
            Log.e(TAG, "Resource name is null.");
            return 0;
        }
        int resId = context.getResources().getIdentifier(drawableName,
                "drawable", context.getPackageName());
        if (resId == 0) {
            Log.e(TAG, "Resource with name not found: " + drawableName);
        }
        return resId;
    }

    public static String getLocalizedFilterName(Context context, String filterName) {
        // Spaces become underscores, so "Black White" looks up the string resource Black_White.
        // When no match is found, the raw name is returned unchanged.
        int resId = context.getResources().getIdentifier(filterName.replace(" ","_"), "string", context.getPackageName());
        if (resId > 0) {
            return context.getResources().getString(resId);
        }
        return filterName;
    }

    /**
     * True when the build's app flavor is dalmenix.
     */
    public static boolean isDalmenixFlavor() {
        return "dalmenix".equalsIgnoreCase(BuildConfig.FLAVOR_app);
    }

}
