package com.dalmenix.app.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps the class of the activity that is resumed now. Between an activity's pause and the next
 * resume, and while the app is in the background, there is none and null is returned.
 */
public class ApplicationActivityWatcher implements Application.ActivityLifecycleCallbacks {

  private Class<? extends Activity> mForegroundActivityClass;

  public Class<? extends Activity> getForegroundActivityClass() {
    return mForegroundActivityClass;
  }

  @Override public void onActivityResumed(Activity activity) {
    mForegroundActivityClass = activity.getClass();
  }

  @Override public void onActivityPaused(Activity activity) {
    if (activity.getClass().equals(mForegroundActivityClass)) {
      mForegroundActivityClass = null;
    }
  }

  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override public void onActivityStarted(Activity activity) {
  }

  @Override public void onActivityStopped(Activity activity) {
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override public void onActivityDestroyed(Activity activity) {
  }
}
