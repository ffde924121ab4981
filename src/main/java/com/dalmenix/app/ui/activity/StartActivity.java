/*
 * Launch screen that decides where the app goes first. After injection, onCreate sets up AppsFlyer
 * tracking, logs locale and device, sends device info and registers for GCM push. It goes on at
 * once if unpacked assets are current; otherwise it shows a layout and runs the unpack task, whose
 * callback goes on. goNext routes to the camera for an announcement push, else to the second or
 * first intro screen by the intro flag, and always finishes. The filter-order sync request runs on
 * every launch, whichever path is taken.
 */
package com.dalmenix.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AppEventsLogger;
import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.config.DeviceCompatibilityManager;
import com.dalmenix.app.data.AppsFlyerConversionListener;
import com.dalmenix.app.data.AssetsUnpackTask;
import com.dalmenix.app.data.FiltersManager;
import com.dalmenix.app.data.FiltersOrderer;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.net.NetworkManager;
import com.dalmenix.app.push.GCMHelper;

import dagger.Component;

import java.util.Map;

import javax.inject.Inject;

public class StartActivity extends BaseActivity {

  public static final String EXTRA_KEY_ANNOUNCEMENT_PUSH_TITLE = "title";
  public static final String EXTRA_KEY_ANNOUNCEMENT_PUSH_MESSAGE = "message";
  /**
   * goNext treats an intent with this action as carrying an announcement in the two extras above.
   */
  public static final String ANNOUNCEMENT_NOTIFICATION_ACTION = "com.pelnovel.app.announcement";
  public static final String TAG = StartActivity.class.getName();

  @Inject DalmenixPreferences mPreferences;
  @Inject FiltersManager mFiltersManager;
  @Inject FiltersOrderer mFiltersOrderer;
  @Inject NetworkManager mNetworkManager;
  @Inject DeviceCompatibilityManager mCompatibilityManager;

  public static void showActivity(Context context, int flags) {
    Intent intent = new Intent(context, StartActivity.class);
    intent.addFlags(flags);
    context.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setupAppsflyer();

    Log.d(TAG, "LOCALE " + getResources().getConfiguration().locale);
    Log.d(TAG, "This is: " + mCompatibilityManager.getDeviceName());
    mAnalyticsManager.sendDeviceInfo();

    // onComplete calls goNext whatever the result, so a failed unpack still moves on and is only
    // logged.
    AssetsUnpackTask mAssetsUnpackTask = new AssetsUnpackTask(this, mPreferences, mFiltersManager,
        new AssetsUnpackTask.ResultCallback() {
          @Override public void onComplete(boolean result) {
            goNext();
            Log.d(TAG, "Assets unpack result: " + result);
          }
        });

    GCMHelper.register(getApplicationContext(), mNetworkManager);

    // When assets are current, goNext runs synchronously and no layout is ever set. finish() only
    // schedules the close, so the GCM registration above and the filter sync below still run.
    if (mAssetsUnpackTask.isResourcesUpToDate()) {
      Log.d(TAG, "All resources is up to date.");
      goNext();
    } else {
      setContentView(R.layout.start_activity);
      mAssetsUnpackTask.execute();
    }

    mFiltersOrderer.syncFiltersOrderWithBackendIfNeeded();
  }

  @Override protected void onResume() {
    super.onResume();
    AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
  }

  @Override protected void onPause() {
    super.onPause();
  }

  private void setupAppsflyer() {
    AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
    AppsFlyerLib.setAppId(getPackageName());
    AppsFlyerLib.setAppUserId(mPreferences.getRandomizedUserId());
    AppsFlyerLib.sendTracking(this);

    // The listener is registered only on the first launch. The flag is cleared right after
    // registering, so later launches register none.
    if (mPreferences.isNewInstall()) {
      AppsFlyerLib.registerConversionListener(this, new AppsFlyerConversionListener() {
        @Override public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
          // "Non-organic" passes the campaign and media source to analytics, and "Organic" passes
          // "Organic" for both. Any other status is ignored.
          if (conversionData.get("af_status").equals("Non-organic")) {
            mAnalyticsManager.setupMixPanelCampaign(conversionData.get("campaign"),
                conversionData.get("media_source"));
          } else if (conversionData.get("af_status").equals("Organic")) {
            mAnalyticsManager.setupMixPanelCampaign("Organic", "Organic");
          }
        }

        @Override public void onInstallConversionFailure(String errorMessage) {
          Log.e(TAG, "AppsFlyer install conversion failed with message: " + errorMessage);
        }

        @Override public void onAppOpenAttribution(Map<String, String> map) {
        }
      });
      mPreferences.setIsNewInstall(false);
    }
  }

  private void goNext() {
    // An announcement push wins over the intro flag. For example, with the intro already shown, a
    // normal launch opens the second intro screen, while an announcement launch opens the camera.
    if (announcementWaiting()) {
      placeAnnouncementInPrefs();
      CameraActivity.showActivity(this);
    } else if (mPreferences.isIntroShowed()) {
      IntroScreen2Activity.showActivity(this);
    } else {
      IntroScreen1Activity.showActivity(this);
    }
    // Finishing keeps the launch screen out of the back stack on every route.
    finish();
  }

  private boolean announcementWaiting() {
    return ANNOUNCEMENT_NOTIFICATION_ACTION.equals(getIntent().getAction());
  }

  private void placeAnnouncementInPrefs() {
    // getStringExtra returns null for a missing extra. checkForAnnouncement then shows nothing,
    // because it needs both values to be non-null.
    mPreferences.setAnnouncementTitle(getIntent().getStringExtra(EXTRA_KEY_ANNOUNCEMENT_PUSH_TITLE));
    mPreferences.setAnnouncementMessage(
        getIntent().getStringExtra(EXTRA_KEY_ANNOUNCEMENT_PUSH_MESSAGE));
  }

  @Override protected void createComponentAndInjectActivity() {
    DaggerStartActivity_ActivityComponent.builder().applicationComponent(DalmenixApplication.getComponent(this))
        .activityModule(new ActivityModule(this)).build().inject(this);
  }

  @PerActivityScope
  @Component(modules = ActivityModule.class, dependencies = ApplicationComponent.class)
  public interface ActivityComponent extends AbstractActivityComponent {
    void inject(StartActivity activity);
  }
}
