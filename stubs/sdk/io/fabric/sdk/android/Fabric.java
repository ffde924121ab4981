// Stand-in for Fabric's io.fabric.sdk.android.Fabric (a plain stand-in, not the vendor's code):
// it sets up the given kits locally and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(final Context context, final Kit... kits) {
        for (Kit kit : kits) {
            kit.onInit(context);
            Log.d(TAG, "kit ready: " + kit.getClass().getSimpleName());
        }
    }
}
