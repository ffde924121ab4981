/*
 * Launches StartActivity with different stored states and intents and checks which activity it
 * opens next. A first launch must unpack assets, sync the filter order, register for push and go
 * to the first intro screen. A logged-in user who has seen the intro goes to the second intro
 * screen. An announcement intent leads to CameraActivity, which shows the message once.
 */
package com.dalmenix.app.ui.activity;

import static com.dalmenix.app.data.DataTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.DataTestSupport;
import com.dalmenix.app.push.GCMHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final DalmenixPreferences mPrefs =
            DalmenixApplication.getComponent(RuntimeEnvironment.getApplication()).preferences();

    /**
     * Builds and sets up StartActivity with the intent, waits until it finishes and returns the
     * class name of the activity it started. It throws if no activity was started.
     */
    private static String start(Intent intent) throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        await(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstLaunchUnpacksAssetsSyncsOrderRegistersPushAndGoesToIntroOne() throws Exception {
        // A fresh install with no login goes to IntroScreen1Activity.
        assertEquals(IntroScreen1Activity.class.getName(), start(new Intent()));
        // The first launch records an assets version and clears the new-install flag.
        assertNotNull(mPrefs.getAssetsVersion());
        assertFalse(mPrefs.isNewInstall());
        await(() -> mPrefs.getFiltersAndGroupsOrder() != null);
        // The device registers for push before anybody logs in.
        await(() -> RuntimeEnvironment.getApplication().getSharedPreferences(GCMHelper.class.getName(), 0)
                .contains("registration_id"));
    }

    @Test
    public void returningUserRegistersPushAndGoesToIntroTwoAndAnnouncementToCameraShownOnce() throws Exception {
        // Logs in with a new phone number and marks the intro as seen, which routes the launch to
        // IntroScreen2Activity.
        DataTestSupport.login(mPrefs, DataTestSupport.newPhone());
        mPrefs.setIntroShowed(true);
        assertEquals(IntroScreen2Activity.class.getName(), start(new Intent()));
        await(() -> RuntimeEnvironment.getApplication().getSharedPreferences(GCMHelper.class.getName(), 0)
                .contains("registration_id"));
        // An announcement action carrying title and message extras routes to CameraActivity.
        assertEquals(CameraActivity.class.getName(), start(new Intent(StartActivity.ANNOUNCEMENT_NOTIFICATION_ACTION)
                .putExtra(StartActivity.EXTRA_KEY_ANNOUNCEMENT_PUSH_TITLE, "News")
                .putExtra(StartActivity.EXTRA_KEY_ANNOUNCEMENT_PUSH_MESSAGE, "Hello")));
        // The first camera launch shows the announcement message in an alert dialog. The second
        // launch leaves that same dialog as the latest one, so the announcement is shown only
        // once.
        Robolectric.setupActivity(CameraActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(dialog).getMessage());
        Robolectric.setupActivity(CameraActivity.class);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
