/*
 * Shadows Parse.initialize. Before each initialisation it clears Parse's eventuallyQueue, calls
 * Parse.destroy and sets Picasso's singleton to null, all through reflection. It then runs the
 * real initialize through a @Direct reflector, so state left by an earlier test's application does
 * not carry into the next one.
 */
package com.dalmenix.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.parse.Parse;
import com.squareup.picasso.Picasso;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Robolectric starts the app once per test in one process: drop the Parse and Picasso singletons. */
@Implements(Parse.class)
public class ShadowParse {
    @Implementation
    protected static void initialize(Context context, String applicationId, String clientKey) {
        ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
        ReflectionHelpers.callStaticMethod(Parse.class, "destroy");
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        reflector(ParseReflector.class).initialize(context, applicationId, clientKey);
    }

    @ForType(Parse.class)
    interface ParseReflector {
        @Static
        @Direct
        void initialize(Context context, String applicationId, String clientKey);
    }
}
