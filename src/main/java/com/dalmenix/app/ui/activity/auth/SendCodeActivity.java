/*
 * Runs the two-step phone login. onCreate fills the country spinner and preselects the device's
 * country. requestCode stores the number and asks NetworkManager for an SMS code; after a
 * successful send, the code section is shown and login sends the typed code. The visibility of the
 * code section is the only saved state, and it also picks which screen onResume reports to
 * analytics. A successful login is broadcast through sendLoginFinished, and the base class
 * receiver calls back into onLoginFinished here to close the screen.
 */
package com.dalmenix.app.ui.activity.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.entity.Country;
import com.dalmenix.app.net.NetworkManager;
import com.dalmenix.app.net.listener.OnCodeSentListener;
import com.dalmenix.app.net.listener.OnLoginListener;
import com.dalmenix.app.ui.activity.AbstractActivityComponent;
import com.dalmenix.app.ui.activity.ActivityModule;
import com.dalmenix.app.ui.activity.PerActivityScope;

import dagger.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Phone login. The user picks a country and types the number; the backend sends a code by SMS.
 * The code is typed in, or IncomingSmsReceiver reads it from the SMS and logs in itself. The
 * full number (dialing code + digits) and the country code are kept in the preferences before the
 * code is requested, because IncomingSmsReceiver logs in with them.
 */
public class SendCodeActivity extends AuthBaseActivity {
  /**
   * Saved-state key for whether the code section was visible, so a recreated screen keeps showing
   * it.
   */
  private static final String STATE_CODE_SENT = "code_sent";

  @InjectView(R.id.send_code_country) Spinner mCountrySpinner;
  @InjectView(R.id.send_code_phone) EditText mPhone;
  @InjectView(R.id.send_code_code_layout) View mCodeLayout;
  @InjectView(R.id.send_code_code) EditText mCode;

  @Inject DalmenixPreferences mPreferences;
  @Inject NetworkManager mNetworkManager;

  /**
   * Index into Country.COUNTRIES of the selected country. It starts at the device's country, or 0
   * when no code matches. Each spinner report is compared with it to tell a user change from the
   * initial selection.
   */
  private int mCountryPosition;

  /**
   * Starts the screen without expecting a result, so there is no calling activity and a finished
   * login goes on to the camera.
   */
  public static void showActivity(Context context, int flags) {
    Intent intent = new Intent(context, SendCodeActivity.class);
    intent.addFlags(flags);
    context.startActivity(intent);
  }

  /**
   * Starts the screen for a result; the caller gets RESULT_OK after a finished login.
   */
  public static void showActivityForResult(Activity activity, int requestCode) {
    activity.startActivityForResult(new Intent(activity, SendCodeActivity.class), requestCode);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.send_code_activity);
    ButterKnife.inject(this);

    List<String> names = new ArrayList<>();
    // The locale's country is lowered with the fixed US locale and compared with each Country
    // code. If several countries match, the last one in the list wins.
    String deviceCountry = Locale.getDefault().getCountry().toLowerCase(Locale.US);
    for (int i = 0; i < Country.COUNTRIES.size(); i++) {
      Country country = Country.COUNTRIES.get(i);
      // Rows follow the order of Country.COUNTRIES, so a spinner position is also an index into
      // that list. For example, a country with phone code 44 is shown as its name followed by
      // (+44).
      names.add(country.getName() + " (+" + country.getPhoneCode() + ")");
      if (country.getCode().equals(deviceCountry)) {
        mCountryPosition = i;
      }
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mCountrySpinner.setAdapter(adapter);
    mCountrySpinner.setSelection(mCountryPosition);
    mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner also reports its first layout; only a change by the user is an event.
        if (position != mCountryPosition) {
          mCountryPosition = position;
          mAnalyticsManager.eventChooseCountry();
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // Shows the code section again if a code had been sent before the screen was recreated.
    if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_CODE_SENT)) {
      mCodeLayout.setVisibility(View.VISIBLE);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // A visible code section means the user is on the code step, so returning to the screen
    // reports that step rather than the phone step.
    if (mCodeLayout.getVisibility() == View.VISIBLE) {
      mAnalyticsManager.screenEnterSmsCode();
    } else {
      mAnalyticsManager.screenEnterPhone();
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(STATE_CODE_SENT, mCodeLayout.getVisibility() == View.VISIBLE);
  }

  @OnClick(R.id.send_code_send) void sendCode() {
    mAnalyticsManager.eventSendCode();
    requestCode();
  }

  @OnClick(R.id.send_code_resend) void resendCode() {
    mAnalyticsManager.eventReSendSmsCode();
    requestCode();
  }

  private void requestCode() {
    // Every non-digit is removed, so (555) 010-99 becomes 55501099. An empty result stops here
    // without calling the backend.
    String digits = mPhone.getText().toString().replaceAll("\\D", "");
    if (digits.isEmpty()) {
      showMessage(R.string.ENTER_PHONE_NUMBER);
      return;
    }
    Country country = Country.COUNTRIES.get(mCountrySpinner.getSelectedItemPosition());
    // Stored before the request and kept even if the request fails, because login reads both
    // values back from the preferences. For example, phone code 44 and digits 7700900123 are
    // stored as 447700900123.
    mPreferences.setUserPhoneNumber(country.getPhoneCode() + digits);
    mPreferences.setUserCountryCode(country.getCode());

    mNetworkManager.getCode(mPreferences.getUserPhoneNumber(), new OnCodeSentListener() {
      @Override public void onSuccess() {
        // On a resend the section is already visible, so the code-step screen is reported only
        // after the first successful send. Focus moves to the code field after every successful
        // send.
        if (mCodeLayout.getVisibility() != View.VISIBLE) {
          mCodeLayout.setVisibility(View.VISIBLE);
          mAnalyticsManager.screenEnterSmsCode();
        }
        mCode.requestFocus();
      }

      // A server error and any other failure show the same message; only a connection error has
      // its own.
      @Override public void onInternalServerError() {
        showMessage(R.string.CODE_NOT_SENT_ERROR);
      }

      @Override public void onConnectionError() {
        showMessage(R.string.NO_INTERNET_CONNECTION_ERROR);
      }

      @Override public void onFailure() {
        showMessage(R.string.CODE_NOT_SENT_ERROR);
      }
    });
  }

  @OnClick(R.id.send_code_done) void login() {
    mAnalyticsManager.eventDoneEnterSmsCode();
    // The code is only trimmed. Any non-empty code goes to the backend, which reports a wrong code
    // through onInvalidAuthCode.
    final String authCode = mCode.getText().toString().trim();
    if (TextUtils.isEmpty(authCode)) {
      showMessage(R.string.WRONG_CODE_ERROR);
      return;
    }
    // Uses the number and country stored by the last requestCode, not what the phone field holds
    // now. Editing the number after sending a code does not change the login.
    mNetworkManager.doLogin(mPreferences.getUserPhoneNumber(), authCode,
        mPreferences.getUserCountryCode(), new OnLoginListener() {
          @Override public void onLoginSuccess() {
            // Broadcasts instead of finishing directly, so this screen closes through the same
            // receiver path as a login made from the SMS.
            sendLoginFinished(authCode);
          }

          @Override public void onLoginFailed() {
            showMessage(R.string.LOGIN_ERROR);
          }

          @Override public void onInvalidAuthCode() {
            showMessage(R.string.WRONG_CODE_ERROR);
          }

          @Override public void onConnectionError() {
            showMessage(R.string.NO_INTERNET_CONNECTION_ERROR);
          }
        });
  }

  /** A login from the SMS shows its code before the screen closes. */
  @Override protected void onLoginFinished(String authCode) {
    // Set before super, because super finishes the activity.
    mCode.setText(authCode);
    super.onLoginFinished(authCode);
  }

  private void showMessage(int messageRes) {
    Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
  }

  @Override protected void createComponentAndInjectActivity() {
    DaggerSendCodeActivity_ActivityComponent.builder().applicationComponent(DalmenixApplication.getComponent(this))
        .activityModule(new ActivityModule(this)).build().inject(this);
  }

  /**
   * Per-activity Dagger component that only injects SendCodeActivity, using ActivityModule and the
   * application component.
   */
  @PerActivityScope
  @Component(modules = ActivityModule.class, dependencies = ApplicationComponent.class)
  public interface ActivityComponent extends AbstractActivityComponent {
    void inject(SendCodeActivity activity);
  }
}
