// Stand-in for Fabric's io.fabric.sdk.android.Kit (a plain stand-in, not the vendor's code):
// the common supertype of the kits handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
    /** Called by {@link Fabric#with} once the kit is set up. */
    protected void onInit(final android.content.Context context) {
    }
}
