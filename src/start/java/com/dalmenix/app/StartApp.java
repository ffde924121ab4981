/*
 * Robolectric test that works as a launcher. It resolves the package's launch intent, builds and
 * sets up the activity it names, then idles the main looper for up to 10 seconds, waiting for that
 * activity to start another one, and repeats. When no new activity starts, or after 10 screens, it
 * draws the last activity's decor view into a bitmap. It writes the bitmap as a PNG to the path in
 * the start.screenshot system property, which defaults to target/screen.png.
 */
package com.dalmenix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app as Android would — the Application, then the manifest's
 * launcher activity and each screen it opens — prints the screen reached and saves a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        // The cap of 10 screens stops activities that keep starting each other from looping
        // forever.
        for (int screens = 0; intent != null && screens < 10; screens++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Screen: " + type.getName());
            intent = null;
            // Polls every 50 ms. If no intent arrives before the deadline, the outer loop ends and
            // the current activity is the screen reached.
            for (long end = System.currentTimeMillis() + 10000; intent == null && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper();
                intent = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(50);
            }
        }
        View view = activity.getWindow().getDecorView();
        // GraphicsMode NATIVE is what lets view.draw put real pixels into the bitmap. The size
        // comes from the decor view after setup has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.screenshot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + activity.getClass().getName() + "; picture: " + png.getAbsolutePath());
    }
}
