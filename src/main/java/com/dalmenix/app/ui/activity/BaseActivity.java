/*
 * Base for the app's activities. onCreate calls the subclass's createComponentAndInjectActivity,
 * so injected fields are set before any subclass code that follows super.onCreate. Two
 * local-broadcast receivers are registered only between onResume and onPause: one opens the rate
 * screen, the other shows an update alert. onPause also dismisses that alert, and onDestroy
 * flushes analytics. checkForAnnouncement shows an announcement stored in preferences once, then
 * clears it.
 */
package com.dalmenix.app.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmenix.app.R;
import com.dalmenix.app.config.DeviceCompatibilityManager;
import com.dalmenix.app.data.AnalyticsManager;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.RateAppManager;

import javax.inject.Inject;

public abstract class BaseActivity extends FragmentActivity {
  public static final int REQUEST_CODE_NEED_LOGIN = 100;
  public static final int REQUEST_CODE_NEED_HIDE_MESSAGES_SCREEN = 101;

  @Inject public AnalyticsManager mAnalyticsManager;
  @Inject DalmenixPreferences mPrefs;
  private AlertDialog mUpdateAlertDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Subclasses call super.onCreate first, so their @Inject fields are usable right after that
    // call.
    createComponentAndInjectActivity();
  }

  protected abstract void createComponentAndInjectActivity();

  private BroadcastReceiver mRateBroadcastReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // Opens the rate screen on top of whichever activity is resumed when the rate broadcast
      // arrives.
      RateActivity.showActivity(BaseActivity.this);
    }
  };

  private BroadcastReceiver mUpdateAppReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // A later broadcast dismisses the earlier dialog before replacing this reference.
      dismissAlertDialog();
      mUpdateAlertDialog = DeviceCompatibilityManager.showUpdateAlert(BaseActivity.this, intent);
    }
  };

  @Override protected void onResume() {
    super.onResume();
    LocalBroadcastManager.getInstance(this).registerReceiver(mRateBroadcastReceiver,
        new IntentFilter(RateAppManager.RATE_ACTION));
    LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateAppReceiver,
        new IntentFilter(DeviceCompatibilityManager.UPDATE_ACTION));
  }

  @Override protected void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mRateBroadcastReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateAppReceiver);
    // The alert is dropped on pause; after resume it reappears only if another update broadcast
    // arrives.
    dismissAlertDialog();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    mAnalyticsManager.flushMixPanel();
  }

  /**
   * Shared by the update receiver and onPause. The null check makes repeated calls harmless, and
   * nulling the field stops a second dismiss of the same dialog.
   */
  private void dismissAlertDialog() {
    if (mUpdateAlertDialog != null) {
      mUpdateAlertDialog.dismiss();
      mUpdateAlertDialog = null;
    }
  }

  protected void checkForAnnouncement() {
    String title = mPrefs.getAnnouncementTitle();
    String message = mPrefs.getAnnouncementMessage();

    // Skips when either part is missing, and in any class whose simple name contains
    // "StartActivity"; preferences are left untouched then, so a later activity can still show the
    // announcement.
    if (title == null || message == null || getClass().getSimpleName().contains("StartActivity")) {
      return;
    }
    AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
          // The empty listener gives the dialog an OK button that only closes it.
          @Override public void onClick(DialogInterface dialog, int which) {
          }
        })
        .create();

    alertDialog.show();
    mAnalyticsManager.eventOpenNotification();
    // Both values are cleared after showing, so each stored announcement is shown only once.
    mPrefs.setAnnouncementTitle(null);
    mPrefs.setAnnouncementMessage(null);
  }
}
