// Stand-in for the Crashlytics NDK kit (a plain stand-in, not the vendor's code): the app has no
// native code in this build, so the kit only takes its place in Fabric.with.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
