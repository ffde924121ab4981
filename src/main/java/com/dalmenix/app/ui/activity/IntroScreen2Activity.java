/*
 * Second intro screen. StartActivity opens it directly once the intro flag is set; otherwise the
 * first screen leads here. onCreate sets the layout, binds the button and asks the rate manager to
 * check the intro rating. Each resume logs the screen and checks the app version. The start button
 * opens the camera screen and finishes this one.
 */
package com.dalmenix.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.config.DeviceCompatibilityManager;
import com.dalmenix.app.data.RateAppManager;

import dagger.Component;

import javax.inject.Inject;

public class IntroScreen2Activity extends BaseActivity {

  @Inject RateAppManager mRateAppManager;
  @Inject DeviceCompatibilityManager mDeviceManager;

  public static void showActivity(Activity activity) {
    Intent intent = new Intent(activity, IntroScreen2Activity.class);
    activity.startActivity(intent);
  }

  @Override protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.intro_screen2_activity);
    ButterKnife.inject(this);
    // Runs after injection and layout setup, so the rate manager is ready and the screen is shown.
    mRateAppManager.checkRateIntro();
  }

  @Override protected void onResume() {
    super.onResume();
    mAnalyticsManager.screenGuideSecondStep();
    // Called after super.onResume, so BaseActivity's update-alert and rate receivers are already
    // registered at this point.
    mDeviceManager.checkAppVersion();
  }

  @OnClick(R.id.btn_next) void goNext() {
    mAnalyticsManager.eventLetsStartButton();
    CameraActivity.showActivity(this);
    // Finishing means Back from the camera screen does not return to the intro.
    finish();
  }

  @Override protected void createComponentAndInjectActivity() {
    DaggerIntroScreen2Activity_ActivityComponent.builder()
        .applicationComponent(DalmenixApplication.getComponent(this))
        .activityModule(new ActivityModule(this))
        .build().inject(this);
  }

  @PerActivityScope
  @Component(modules=ActivityModule.class, dependencies= ApplicationComponent.class)
  public interface ActivityComponent extends  AbstractActivityComponent {
    void inject(IntroScreen2Activity activity);
  }
}
