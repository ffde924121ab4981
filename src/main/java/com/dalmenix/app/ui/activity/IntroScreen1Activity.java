/*
 * First intro screen. Its own component, built from the application component and an
 * ActivityModule, injects it during BaseActivity.onCreate. It then shows the layout, logs the
 * screen on each resume, and on Next records the intro as shown and moves to the second screen.
 * StartActivity reads that flag to skip this screen on later launches.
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
import com.dalmenix.app.data.DalmenixPreferences;

import dagger.Component;

import javax.inject.Inject;

public class IntroScreen1Activity extends BaseActivity {

  @Inject DalmenixPreferences mPreferencesManager;

  public static void showActivity(Activity activity) {
    Intent intent = new Intent(activity, IntroScreen1Activity.class);
    activity.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.intro_screen1_activity);
    ButterKnife.inject(this);
  }

  @Override protected void onResume() {
    super.onResume();
    mAnalyticsManager.screenGuideFirstStep();
  }

  @OnClick(R.id.btn_next) void goNext() {
    mAnalyticsManager.eventGuideNextStep();
    // With this flag set, StartActivity's goNext opens the second intro screen directly.
    mPreferencesManager.setIntroShowed(true);
    IntroScreen2Activity.showActivity(this);
    // Finishing means Back from the second screen does not return here.
    finish();
  }

  /**
   * BaseActivity.onCreate calls this before setContentView below, so the injected fields are set
   * first.
   */
  @Override protected void createComponentAndInjectActivity() {
       DaggerIntroScreen1Activity_ActivityComponent.builder().applicationComponent(DalmenixApplication.getComponent(this))
           .activityModule(new ActivityModule(this)).build().inject(this);
  }

  @PerActivityScope
  @Component(modules=ActivityModule.class, dependencies=ApplicationComponent.class)
  public interface ActivityComponent extends AbstractActivityComponent{
      void inject(IntroScreen1Activity activity);
  }
}
