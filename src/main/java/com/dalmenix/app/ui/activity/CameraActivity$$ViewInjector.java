/*
 * Binds the camera screen's views to the fields of a CameraActivity and sends their clicks to its
 * handler methods. inject finds each view by id through the given Finder, casts it to the field's
 * type and, where the view has a handler, attaches a debouncing click listener. reset clears every
 * field that inject set, so the activity stops holding its views. The two view lists look up ids
 * that are also bound to single fields, so one view can sit in a field and in one or both lists.
 */
package com.dalmenix.app.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dalmenix.app.R;
import com.dalmenix.app.ui.widget.GL2SurfaceView;

public class CameraActivity$$ViewInjector implements ButterKnife.Injector<CameraActivity> {
  /**
   * The one local view variable is reused for each lookup. Each block finds a view, stores it with
   * a cast that throws ClassCastException if the layout holds another view type, and then attaches
   * the handler, so the order of blocks only matters within each block.
   */
  @Override public void inject(ButterKnife.Finder finder, final CameraActivity target, Object source) {
    View view;
    // Every lookup goes through findRequiredView, which throws when the id is missing from the
    // layout; the description string names the field and method that needed the view, for that
    // error message.
    view = finder.findRequiredView(source, R.id.camera_preview_screen, "field 'mSurfaceView' and method 'restartTracking'");
    target.mSurfaceView = (GL2SurfaceView) view;
    // DebouncingOnClickListener ignores a click that follows another before its debounce clears,
    // so a quick double tap on the preview calls restartTracking only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.restartTracking();
        }
      });
    view = finder.findRequiredView(source, R.id.video_progress, "field 'mVideoProgressBar'");
    target.mVideoProgressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.bottom_controls_filter_settings, "field 'mSettingsBtn' and method 'changeSettings'");
    target.mSettingsBtn = (ImageView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.changeSettings();
        }
      });
    view = finder.findRequiredView(source, R.id.bottom_controls_rec_btn, "field 'mRecBtn' and method 'makeVideo'");
    target.mRecBtn = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.makeVideo();
        }
      });
    view = finder.findRequiredView(source, R.id.bottom_controls_pic_btn, "field 'mPicBtn' and method 'capturePhoto'");
    target.mPicBtn = (ImageView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.capturePhoto();
        }
      });
    view = finder.findRequiredView(source, R.id.bottom_messages_count, "field 'mMessageCountBtn' and method 'showNewMessages'");
    target.mMessageCountBtn = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showNewMessages();
        }
      });
    view = finder.findRequiredView(source, R.id.filter_hint_view, "field 'mFilterHint'");
    target.mFilterHint = (TextView) view;
    view = finder.findRequiredView(source, R.id.filter_name_view, "field 'mFilterName'");
    target.mFilterName = (TextView) view;
    view = finder.findRequiredView(source, R.id.root, "field 'mRootView'");
    target.mRootView = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.cancel_btn, "field 'mCancelBtn' and method 'cancelCameraActivity'");
    target.mCancelBtn = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.cancelCameraActivity();
        }
      });
    view = finder.findRequiredView(source, R.id.bottom_cancel_record, "field 'mCancelRecording' and method 'handleCancelRecording'");
    target.mCancelRecording = (ImageView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.handleCancelRecording();
        }
      });
    // The id top_bar_open_user_profile backs the gallery field and the openGallery handler; the
    // name of the id is used as it stands.
    view = finder.findRequiredView(source, R.id.top_bar_open_user_profile, "field 'mOpenGalleryButton' and method 'openGallery'");
    target.mOpenGalleryButton = (ImageView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.openGallery();
        }
      });
    view = finder.findRequiredView(source, R.id.hint_image, "field 'mHintImageView'");
    target.mHintImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.rv_filters, "field 'mFiltersList'");
    target.mFiltersList = (RecyclerView) view;
    view = finder.findRequiredView(source, R.id.rv_filter_settings, "field 'mFilterSettingsList'");
    target.mFilterSettingsList = (RecyclerView) view;
    // The avatar store and switch-camera buttons have click handlers but no field, so they are
    // looked up only to attach listeners.
    view = finder.findRequiredView(source, R.id.top_bar_avatar_store_btn, "method 'openAvatarStore'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.openAvatarStore();
        }
      });
    view = finder.findRequiredView(source, R.id.top_bar_switch_camera_btn, "method 'handleSwitchCameraButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.handleSwitchCameraButton();
        }
      });
    // The list members are looked up again by id instead of reusing the fields. The Finder returns
    // the same view objects, so changing visibility through a list also changes the singly bound
    // button.
    target.mFiltersSettingsGroup = ButterKnife.Finder.listOf(
        finder.findRequiredView(source, R.id.bottom_messages_count, "mFiltersSettingsGroup"),
        finder.findRequiredView(source, R.id.top_bar_avatar_store_btn, "mFiltersSettingsGroup"),
        finder.findRequiredView(source, R.id.top_bar_open_user_profile, "mFiltersSettingsGroup"),
        finder.findRequiredView(source, R.id.bottom_controls_pic_btn, "mFiltersSettingsGroup")
    );
    // This list shares three views with mFiltersSettingsGroup and has the record button where that
    // group has the photo button.
    target.mExtraFuncViews = ButterKnife.Finder.listOf(
        finder.findRequiredView(source, R.id.top_bar_avatar_store_btn, "mExtraFuncViews"),
        finder.findRequiredView(source, R.id.top_bar_open_user_profile, "mExtraFuncViews"),
        finder.findRequiredView(source, R.id.bottom_messages_count, "mExtraFuncViews"),
        finder.findRequiredView(source, R.id.bottom_controls_rec_btn, "mExtraFuncViews")
    );
  }

  /**
   * Nulls each field that inject assigned, the two lists included. The click listeners set in
   * inject stay attached to the views themselves.
   */
  @Override public void reset(CameraActivity target) {
    target.mSurfaceView = null;
    target.mVideoProgressBar = null;
    target.mSettingsBtn = null;
    target.mRecBtn = null;
    target.mPicBtn = null;
    target.mMessageCountBtn = null;
    target.mFilterHint = null;
    target.mFilterName = null;
    target.mRootView = null;
    target.mCancelBtn = null;
    target.mCancelRecording = null;
    target.mOpenGalleryButton = null;
    target.mHintImageView = null;
    target.mFiltersList = null;
    target.mFilterSettingsList = null;
    target.mFiltersSettingsGroup = null;
    target.mExtraFuncViews = null;
  }
}
