/*
 * Exercises RateActivity and RateAppManager. One star shows a feedback field, and sending then
 * posts the rate to the backend, which is checked through the backend's admin rates page. Four
 * stars open the store page instead. A share-triggered rate check against a backend that always
 * fails must step the share counter back by one.
 */
package com.dalmenix.app.ui.activity;

import static com.dalmenix.app.data.DataTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.RateAppManager;
import com.dalmenix.app.net.DalmenixApiService;
import com.dalmenix.app.net.NetworkManager;

import butterknife.internal.DebouncingOnClickListener;
import retrofit.Callback;
import retrofit.RetrofitError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {
    /**
     * Builds the admin rates address by replacing "/api" in the backend endpoint with
     * "/admin/rates". The "\\A" delimiter makes next() return the whole body. Any failure is
     * rethrown as an unchecked exception.
     */
    private static String rates() {
        try {
            return new Scanner(new URL(Config.BACKEND.ENDPOINT.replace("/api", "/admin/rates")).openStream()).useDelimiter("\\A").next();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void click(View view) {
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void oneStarShowsFeedbackAndSendPostsRate() throws Exception {
        RateActivity activity = Robolectric.setupActivity(RateActivity.class);
        DalmenixPreferences prefs = DalmenixApplication.getComponent(activity).preferences();
        EditText feedback = activity.findViewById(R.id.rate_feedback);
        click(activity.findViewById(R.id.rate_1_star));
        assertEquals(View.VISIBLE, feedback.getVisibility());
        // Three stars hide the feedback field again, and going back to one star shows it.
        click(activity.findViewById(R.id.rate_3_star));
        assertEquals(View.GONE, feedback.getVisibility());
        click(activity.findViewById(R.id.rate_1_star));
        // The random UUID makes the text unique, so the pattern only finds this run's rate among
        // all the rates the backend has stored.
        String text = "slow " + UUID.randomUUID();
        feedback.append(text);
        click(activity.findViewById(R.id.rate_send));
        // Sending marks the rate dialog as shown and finishes the activity without opening
        // anything. The backend must then list rate "1" with feedback whose prefilled part ends in
        // "because " followed by the typed text.
        assertTrue(prefs.isRateAppShowed());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The prefill keeps its trailing space, so the typed text does not stick to "because".
        await(() -> Pattern.compile("\\{\"rate\":\"1\",\"feedback\":\"[^\"]*because " + text).matcher(rates()).find());
    }

    @Test
    public void fourStarsOpenStorePage() {
        RateActivity activity = Robolectric.setupActivity(RateActivity.class);
        click(activity.findViewById(R.id.rate_4_star));
        click(activity.findViewById(R.id.rate_send));
        // Four stars lead to the market: details page for this package.
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareRateCheckWithBackendDownStepsBackTheShareCounter() {
        DalmenixPreferences prefs = DalmenixApplication.getComponent(RuntimeEnvironment.getApplication()).preferences();
        // The proxy answers every service call by failing args[0], taken as a Retrofit Callback,
        // with a network error, and then returns null. It only fits methods whose first argument
        // is the callback.
        DalmenixApiService down = (DalmenixApiService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DalmenixApiService.class}, (proxy, method, args) -> {
                    ((Callback<?>) args[0]).failure(RetrofitError.networkError("", new IOException("down")));
                    return null;
                });
        // NetworkManager gets nulls for everything except the preferences and this always-failing
        // api service.
        RateAppManager manager = new RateAppManager(prefs, new NetworkManager(prefs, null, down, null, null), null);
        // Calls checkRateShare exactly SHOW_ON_SHARE_COUNTER times, so the counter reaches the
        // threshold.
        for (int i = 0; i < RateAppManager.SHOW_ON_SHARE_COUNTER; i++) {
            manager.checkRateShare();
        }
        // After the failed check, the share counter stands one below the threshold, and the intro
        // counter is left at 0.
        assertEquals(RateAppManager.SHOW_ON_SHARE_COUNTER - 1, prefs.getShareCounter());
        assertEquals(0, prefs.getIntroCounter());
    }
}
