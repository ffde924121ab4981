package com.dalmenix.app.ui.activity.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmenix.app.ui.activity.BaseActivity;
import com.dalmenix.app.ui.activity.CameraActivity;

/**
 * Base of the login screens. A finished login, whether from a typed code or from the code that
 * IncomingSmsReceiver read out of the SMS, is broadcast locally as ACTION_LOGIN_FINISHED (SyncService
 * starts the logged-in syncs on it). The screen listens for it for its whole life, so a login from
 * an SMS that arrives while it is in the background still finishes it.
 */
public abstract class AuthBaseActivity extends BaseActivity {
  public static final String ACTION_LOGIN_FINISHED = AuthBaseActivity.class.getName() + ".action.login_finished";
  /** The code the login was made with. */
  public static final String EXTRA_AUTH_CODE = AuthBaseActivity.class.getName() + ".extra.auth_code";

  private BroadcastReceiver mLoginFinishedReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (!isFinishing()) {
        onLoginFinished(intent.getStringExtra(EXTRA_AUTH_CODE));
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LocalBroadcastManager.getInstance(this).registerReceiver(mLoginFinishedReceiver,
        new IntentFilter(ACTION_LOGIN_FINISHED));
  }

  @Override protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginFinishedReceiver);
    super.onDestroy();
  }

  protected void sendLoginFinished(String authCode) {
    Intent intent = new Intent(ACTION_LOGIN_FINISHED);
    intent.putExtra(EXTRA_AUTH_CODE, authCode);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /**
   * Finishes with RESULT_OK for the screen that asked for the login. A screen opened without a
   * caller (a rejected token cleared the task) goes on to the camera.
   */
  protected void onLoginFinished(String authCode) {
    setResult(RESULT_OK);
    if (getCallingActivity() == null) {
      CameraActivity.showActivity(this);
    }
    finish();
  }
}
