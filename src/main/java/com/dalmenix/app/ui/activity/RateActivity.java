/*
 * Rating screen with five stars. A tap picks a mark from 0 to 4 by the star's position in its
 * parent. The mark sets the caption text, its colour and the star drawable levels. Only the lowest
 * mark shows a prefilled feedback field. Send posts the 1-based mark with the feedback plus device
 * manufacturer and model, marks the rating as shown, and opens Google Play for 4 or 5 stars. Later
 * and Back reset the rate manager's counters instead and leave the rating unmarked.
 */
package com.dalmenix.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.data.RateAppManager;
import com.dalmenix.app.net.NetworkManager;
import com.dalmenix.app.utils.MarketUtils;

import dagger.Component;

import java.util.List;

import javax.inject.Inject;

public class RateActivity extends BaseActivity {
  private static final String TAG = RateActivity.class.getSimpleName();
  /**
   * The highest star index (0–4 for five stars). It is also the default mark and the initial
   * drawable level.
   */
  public static final int MAX_RATE_LEVEL = 4;

  /**
   * Indexed by the mark, so each of these arrays needs exactly one entry per star, in star order.
   */
  private int[] mRateTexts = new int[] {
      R.string.STAR_1,
      R.string.STARS_2,
      R.string.STARS_3,
      R.string.STARS_4,
      R.string.STARS_5,
  };

  private int[] mRateColors = new int[] {
      R.color.rate_red,
      R.color.rate_light_blue,
      R.color.rate_green,
      R.color.rate_orange,
      R.color.rate_yellow,
  };

  @InjectView(R.id.rate_text) TextView mRateText;
  @InjectViews({ R.id.rate_1_star, R.id.rate_2_star, R.id.rate_3_star, R.id.rate_4_star, R.id.rate_5_star }) List<ImageView> mStars;
  @InjectView(R.id.rate_feedback) EditText mFeedback;

  @Inject RateAppManager mRateManager;
  @Inject NetworkManager mNetworkManager;

  public static void showActivity(Context context) {
    Log.d(TAG, "show rate activity");
    Intent intent = new Intent(context, RateActivity.class);
    context.startActivity(intent);
  }

  /**
   * Defaults to 4, so sending without tapping a star reports 5 stars and opens Google Play.
   */
  private int mMark = MAX_RATE_LEVEL;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rate_activity_layout);
    ButterKnife.inject(this);
    for (ImageView mStar : mStars) {
      // Level 4 on every star matches what tapping the fifth star produces, so the screen opens
      // looking like a 5-star choice.
      mStar.getDrawable().setLevel(MAX_RATE_LEVEL);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    mAnalyticsManager.screenRate();
  }

  @OnClick({ R.id.rate_1_star, R.id.rate_2_star, R.id.rate_3_star, R.id.rate_4_star, R.id.rate_5_star }) void handleStarClick(
      View view) {
    // This relies on the five star views being the parent's first five children, in order, so the
    // index lines up with mStars and the arrays.
    int index = ((ViewGroup) view.getParent()).indexOfChild(view);

    mMark = index;
    mRateText.setText(getString(mRateTexts[index]));

    mRateText.setTextColor(getResources().getColor(mRateColors[index]));

    for (int i = 0; i < mStars.size(); i++) {
      // Stars up to the tapped one get level index, and the rest get level 5. Tapping the third
      // star (index 2) gives stars 0–2 level 2 and stars 3–4 level 5.
      mStars.get(i).getDrawable().setLevel(i <= index ? index : mStars.size());
    }
    if (index == 0) {
      mFeedback.setVisibility(View.VISIBLE);
      mFeedback.setText(getText(R.string.DONT_LIKE_THE_APP_BECAUSE));
      mFeedback.setSelection(mFeedback.getText().length());
    } else {
      // Clearing the text means a higher mark sends only the device info, not feedback typed
      // earlier for one star.
      mFeedback.setText("");
      mFeedback.setVisibility(View.GONE);
    }

    // Analytics and the server both receive the 1-based star count.
    mAnalyticsManager.eventRateSelectStar(mMark + 1);
  }

  @OnClick(R.id.rate_later) void handleLaterButton() {
    mRateManager.resetCounters();
    mAnalyticsManager.eventRateLater();
    finish();
  }

  @OnClick(R.id.rate_send) void handleSendButton() {
    Log.d(TAG, "Mark " + mMark);
    // Device manufacturer and model are appended after the feedback text, which may be empty.
    mNetworkManager.rateApp(mMark + 1, mFeedback.getText().toString()
        + "\n MANUFACTURER: " + Build.MANUFACTURER + "\n MODEL: " + Build.MODEL);

    mRateManager.setRateShowed(true);
    // Marks 3 and 4 mean 4 or 5 stars.
    boolean openPlayMarket = (mMark >= 3);
    if (openPlayMarket) {
      MarketUtils.openAppInGooglePlay(this);
    }
    mAnalyticsManager.eventRateApp(mMark + 1);
    finish();
  }

  @Override public void onBackPressed() {
    // Back is treated like Later: counters are reset and the rating is not marked as shown.
    mRateManager.resetCounters();
    super.onBackPressed();
  }

  @Override protected void createComponentAndInjectActivity() {
    DaggerRateActivity_ActivityComponent.builder().applicationComponent(DalmenixApplication.getComponent(this))
        .activityModule(new ActivityModule(this)).build().inject(this);
  }

  @PerActivityScope
  @Component(modules = ActivityModule.class, dependencies = ApplicationComponent.class)
  public interface ActivityComponent extends AbstractActivityComponent {
    void inject(RateActivity activity);
  }
}
