/*
 * Checks the intro flow. The first screen's button sets the intro-shown flag, finishes the screen
 * and opens the second screen. The second screen counts its launches in preferences, and on the
 * fifth launch it opens RateActivity once the backend answers. An UPDATE_ACTION broadcast must
 * bring up an alert dialog.
 */
package com.dalmenix.app.ui.activity;

import static com.dalmenix.app.data.DataTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.config.DeviceCompatibilityManager;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IntroScreensTest {
    private final ApplicationComponent mComponent = DalmenixApplication.getComponent(RuntimeEnvironment.getApplication());

    private static void click(View view) {
        // Resets ButterKnife's debounce flag before every click, so a flag left from an earlier
        // click or test cannot swallow this one.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void introOneSetsFlagAndGoesToIntroTwo() {
        IntroScreen1Activity activity = Robolectric.setupActivity(IntroScreen1Activity.class);
        click(activity.findViewById(R.id.btn_next));
        assertTrue(mComponent.preferences().isIntroShowed());
        assertTrue(activity.isFinishing());
        assertEquals(IntroScreen2Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fifthIntroAsksForRatingOnceBackendAnswersAndUpdateShowsAlert() throws Exception {
        // With the counter at 4, the next IntroScreen2Activity is the fifth launch.
        mComponent.preferences().setIntroCounter(4);
        IntroScreen2Activity fifth = Robolectric.setupActivity(IntroScreen2Activity.class);
        await(() -> shadowOf(fifth).peekNextStartedActivity() != null);
        assertEquals(RateActivity.class.getName(), shadowOf(fifth).getNextStartedActivity().getComponent().getClassName());
        IntroScreen2Activity sixth = Robolectric.setupActivity(IntroScreen2Activity.class);
        // Half a second gives any backend reply time to arrive before the check that the sixth
        // launch started nothing.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(sixth).getNextStartedActivity());
        // Each of the two launches adds one, taking the counter from 4 to 6.
        assertEquals(6, mComponent.preferences().getIntroCounter());

        // The update notice goes through the app's local broadcast manager, and the latest alert
        // dialog must be showing.
        mComponent.localBroadcastManager().sendBroadcast(new Intent(DeviceCompatibilityManager.UPDATE_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
