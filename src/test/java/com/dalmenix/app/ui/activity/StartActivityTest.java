package com.dalmenix.app.ui.activity;

import static com.dalmenix.app.data.DataTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.entity.retrofit.AuthInfo;
import com.dalmenix.app.push.GCMHelper;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final DalmenixPreferences mPrefs =
            DalmenixApplication.getComponent(RuntimeEnvironment.getApplication()).preferences();

    private static String start(Intent intent) throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        await(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstLaunchUnpacksAssetsSyncsOrderRegistersPushAndGoesToIntroOne() throws Exception {
        assertEquals(IntroScreen1Activity.class.getName(), start(new Intent()));
        assertNotNull(mPrefs.getAssetsVersion());
        assertFalse(mPrefs.isNewInstall());
        await(() -> mPrefs.getFiltersAndGroupsOrder() != null);
        // The device registers for push before anybody logs in.
        await(() -> RuntimeEnvironment.getApplication().getSharedPreferences(GCMHelper.class.getName(), 0)
                .contains("registration_id"));
    }

    private static String get(String path) throws Exception {
        return new Scanner(new URL(Config.BACKEND.ENDPOINT.replace("/api", path)).openStream()).useDelimiter("\\A").next();
    }

    @Test
    public void returningUserRegistersPushAndGoesToIntroTwoAndAnnouncementToCameraShownOnce() throws Exception {
        String phone = "7" + (System.nanoTime() % 1000000000L + 1000000000L);
        get("/api/auth/code?phone=" + phone);
        Matcher code = Pattern.compile(phone + "\",\"text\":\"[^\"]*?(\\d{6})").matcher(get("/admin/sms"));
        assertTrue(code.find());
        AuthInfo auth = new Gson().fromJson(get("/api/auth/login?countryCode=RU&phone=" + phone + "&authCode=" + code.group(1)), AuthInfo.class);
        mPrefs.setUserAuthToken(auth.getAuthToken());
        mPrefs.setUserJid(auth.getJid());
        mPrefs.setIntroShowed(true);
        assertEquals(IntroScreen2Activity.class.getName(), start(new Intent()));
        await(() -> RuntimeEnvironment.getApplication().getSharedPreferences(GCMHelper.class.getName(), 0)
                .contains("registration_id"));
        assertEquals(CameraActivity.class.getName(), start(new Intent(StartActivity.ANNOUNCEMENT_NOTIFICATION_ACTION)
                .putExtra(StartActivity.EXTRA_KEY_ANNOUNCEMENT_PUSH_TITLE, "News")
                .putExtra(StartActivity.EXTRA_KEY_ANNOUNCEMENT_PUSH_MESSAGE, "Hello")));
        Robolectric.setupActivity(CameraActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(dialog).getMessage());
        Robolectric.setupActivity(CameraActivity.class);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
