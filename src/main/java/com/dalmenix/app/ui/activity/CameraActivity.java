/*
 * Runs the camera screen: frames from the camera, or from a bundled video file in the autotest
 * build, pass through a VideoProcessingController that applies the chosen face filter on a GL
 * surface and can record, while taps take photos, record videos, switch filters and open other
 * screens. onCreate wires the input source, the filter controller and the recording controller
 * together, then starts a cursor loader for the filters that may appear. onLoadFinished turns that
 * cursor into an ordered filter list and activates the last used or default filter. onResume and
 * onPause bring the input, the GL surface and the message-count observer up and down in matching
 * order. When started with REQUEST_TAKE_PHOTO, the screen hides messaging and store controls and
 * returns the captured photo path as its result.
 */
package com.dalmenix.app.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.BuildConfig;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.data.FilesManager;
import com.dalmenix.app.data.FiltersData;
import com.dalmenix.app.data.FiltersOrderer;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.SaveToGalleryAsyncTask;
import com.dalmenix.app.data.TipsManager;
import com.dalmenix.app.data.UserGalleryManager;
import com.dalmenix.app.data.chat.MessageCountObserver;
import com.dalmenix.app.data.entity.AvatarVideoMessageInfo;
import com.dalmenix.app.data.entity.MediaInfo;
import com.dalmenix.app.data.entity.PhotoMessageInfo;
import com.dalmenix.app.data.entity.UserFilter;
import com.dalmenix.app.data.entity.VideoMessageInfo;
import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.data.filters.gson.Option;
import com.dalmenix.app.data.rx.OnSubscribeCursorWithoutClose;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.net.IncomingNotificationsObserver;
import com.dalmenix.app.net.NetworkManager;
import com.dalmenix.app.photo.PhotoManager;
import com.dalmenix.app.push.GCMHelper;
import com.dalmenix.app.ui.activity.filterstore.EffectsStoreActivity;
import com.dalmenix.app.ui.activity.filterstore.StoreIndexActivity;
import com.dalmenix.app.ui.activity.messages.incoming.IncomingMessagesActivity;
import com.dalmenix.app.ui.activity.messages.outgoing.OutgoingMessageActivity;
import com.dalmenix.app.ui.adapter.FilterSettingsAdapter;
import com.dalmenix.app.ui.adapter.FiltersAdapter;
import com.dalmenix.app.ui.listener.ProgressListener;
import com.dalmenix.app.ui.widget.FiltersLayoutManager;
import com.dalmenix.app.ui.widget.GL2SurfaceView;
import com.dalmenix.app.utils.FileUtils;
import com.dalmenix.app.utils.ResourcesUtils;
import com.dalmenix.app.utils.ToastUtils;
import com.dalmenix.app.video.RecordingController;
import com.dalmenix.app.video.VideoFilterController;
import com.dalmenix.app.video.VideoProcessingController;
import com.dalmenix.app.video.inputsource.CameraTextureVideoInputSource;
import com.dalmenix.app.video.inputsource.TextureVideoInputSource;
import com.dalmenix.app.video.inputsource.TextureVideoInputSourceErrorListener;
import com.dalmenix.app.video.inputsource.VideoFileVideoInputSource;
import com.dalmenix.core.LSSoundManager;

import dagger.Component;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * MessageCountListener feeds the unread-message badge, and LoaderCallbacks receives the filter
 * cursor.
 */
public class CameraActivity extends BaseActivity implements
        MessageCountObserver.MessageCountListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Gates the extra log of the recorded file path in openPreviewScreen.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = CameraActivity.class.getName();

    /**
     * A caller passes this request code to showActivityForResult to enter photo-only mode;
     * onCreate compares the REQUEST_CODE extra against it.
     */
    public static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Extra keys are prefixed with the fully qualified class name held in TAG so they don't clash
     * with other extras. EXTRA_PHOTO carries the captured photo's file path back in the result
     * intent.
     */
    public static final String REQUEST_CODE = TAG + "extra.requestCode";
    public static final String EXTRA_PHOTO = TAG + "extra.photo";

    /**
     * Request code given to the Play Services check in onResume for its resolution dialog.
     */
    private static final int REQUEST_PLAY_SERVICES_RESOLUTION = 2;

    /**
     * The only loader id used here; onCreateLoader and onLoadFinished throw for any other id.
     */
    private static final int FILTERS_LOADER_ID = 0;

    /**
     * Dagger component scoped to one activity. createComponentAndInjectActivity builds it from the
     * application component and an ActivityModule.
     */
    @PerActivityScope
    @Component(
            modules = { ActivityModule.class },
            dependencies = { ApplicationComponent.class }
    )
    public interface ActivityComponent extends AbstractActivityComponent {

        void inject(CameraActivity activity);
    }

    @InjectView(R.id.camera_preview_screen)
    GL2SurfaceView mSurfaceView;

    @InjectView(R.id.video_progress)
    ProgressBar mVideoProgressBar;

    @InjectView(R.id.bottom_controls_filter_settings)
    ImageView mSettingsBtn;

    @InjectView(R.id.bottom_controls_rec_btn)
    TextView mRecBtn;

    @InjectView(R.id.bottom_controls_pic_btn)
    ImageView mPicBtn;

    @InjectView(R.id.bottom_messages_count)
    TextView mMessageCountBtn;

    @InjectView(R.id.filter_hint_view)
    TextView mFilterHint;

    @InjectView(R.id.filter_name_view)
    TextView mFilterName;

    @InjectView(R.id.root)
    ViewGroup mRootView;

    @InjectView(R.id.cancel_btn)
    TextView mCancelBtn;

    @InjectView(R.id.bottom_cancel_record)
    ImageView mCancelRecording;

    @InjectView(R.id.top_bar_open_user_profile)
    ImageView mOpenGalleryButton;

    @InjectView(R.id.hint_image)
    ImageView mHintImageView;

    @Inject
    MessageCountObserver mMessageCountObserver;

    @Inject
    NetworkManager mNetworkManager;

    @Inject
    TipsManager mTipsManager;

    /**
     * Kept so that onPause can dismiss a dialog that is still showing; null when none is shown.
     */
    private AlertDialog mCameraErrorDialog;

    @Inject
    PhotoManager mPhotoManager;

    @Inject
    UserGalleryManager mUserGalleryManager;

    @Inject
    FilesManager mFilesManager;

    @Inject
    DalmenixPreferences mPrefs;

    @Inject
    FiltersData mFiltersData;

    @Inject
    FiltersOrderer mFiltersOrderer;

    /**
     * Fade-out animations are loaded once in onCreate and restarted on each filter or option
     * change.
     */
    private Animation mFilterNameAnimation;

    private Animation mFilterHintAnimation;

    @InjectView(R.id.rv_filters)
    RecyclerView mFiltersList;

    @InjectView(R.id.rv_filter_settings)
    RecyclerView mFilterSettingsList;

    /**
     * Controls hidden (GONE) by applyRecordingView while a video records and shown again by
     * applyCameraView.
     */
    @InjectViews({ R.id.bottom_messages_count, R.id.top_bar_avatar_store_btn,
            R.id.top_bar_open_user_profile, R.id.bottom_controls_pic_btn })
    List<View> mFiltersSettingsGroup;

    /**
     * Controls hidden in photo-only mode by onCreate.
     */
    @InjectViews({ R.id.top_bar_avatar_store_btn, R.id.top_bar_open_user_profile,
            R.id.bottom_messages_count, R.id.bottom_controls_rec_btn })
    List<View> mExtraFuncViews;

    /**
     * Set in onCreate; the switch-camera handler acts only when this is the camera source.
     */
    TextureVideoInputSource mTextureVideoInputSource;

    VideoProcessingController mVideoProcessingController;

    RecordingController mRecordingController;

    VideoFilterController mVideoFilterController;

    private FiltersAdapter mFiltersAdapter;

    private LinearLayoutManager mFiltersLayoutManager;

    /**
     * True while the settings list is shown in place of the filter list; changeSettings flips it.
     */
    private boolean mFilterSettings = false;

    /**
     * Set once in onCreate from the request code. Many handlers read it to suppress messaging,
     * hints, sound warnings and the store item.
     */
    private boolean mIsTakePhotoMode = false;

    /**
     * Filter-order sync time seen at the last load. onResume restarts the loader when the stored
     * value differs, so a sync that finished while the screen was away re-sorts the list.
     */
    private long mLastOrderSyncTime;

    /**
     * The sound-off toast now shown, kept so that a new filter or onPause can cancel it.
     */
    private Toast mSoundToast;

    /**
     * No REQUEST_CODE extra is added, so onCreate reads 0 and the screen opens in normal mode.
     */
    public static void showActivity(Activity activity) {
        Intent intent = new Intent(activity, CameraActivity.class);
        activity.startActivity(intent);
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes the task's existing activities, so the camera
     * becomes the only activity in the task.
     */
    public static void showActivityWithUserFilter(Activity activity, UserFilter userFilter) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * The code is also put in the intent because onCreate reads the mode from the extra, not from
     * the request itself. Passing REQUEST_TAKE_PHOTO (1) selects photo-only mode; any other value
     * keeps normal mode.
     */
    public static void showActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(REQUEST_CODE, requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @DebugLog
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        // Views are bound right after setContentView, because every later step in onCreate uses
        // the injected fields.
        ButterKnife.inject(this);

        // A missing extra defaults to 0, which is not REQUEST_TAKE_PHOTO, so plain launches stay
        // in normal mode.
        int requestCode = getIntent().getIntExtra(REQUEST_CODE, 0);
        mIsTakePhotoMode = requestCode == REQUEST_TAKE_PHOTO;

        if (mIsTakePhotoMode) {
            // Hides the store, gallery, messages and record buttons and shows the cancel button,
            // the way back without a photo.
            ButterKnife.apply(mExtraFuncViews, VISIBILITY, false);
            mCancelBtn.setVisibility(View.VISIBLE);
        }

        mVideoFilterController = new VideoFilterController(mFiltersData);

        // The autotest build reads frames from a bundled video file instead of opening the camera.
        if (BuildConfig.BUILD_TYPE.equals("autotest")) {
            mTextureVideoInputSource =
                    new VideoFileVideoInputSource(this, "mock_input_video.mp4");
        } else {
            mTextureVideoInputSource = new CameraTextureVideoInputSource(this);
        }

        mRecordingController = new RecordingController(mFilesManager, this);

        // The filter and recording controllers must exist before this one, which combines them
        // with the input source and draws into the surface view.
        mVideoProcessingController = new VideoProcessingController(mTextureVideoInputSource,
                mVideoFilterController, mRecordingController);
        mVideoProcessingController.setGLSurfaceView(mSurfaceView);

        mFilterNameAnimation = AnimationUtils.loadAnimation(this, R.anim.filter_name_fade_out);
        mFilterHintAnimation = AnimationUtils.loadAnimation(this, R.anim.filter_hint_fade_out);

        // The adapter shares mFiltersData, which onLoadFinished fills later through swapFilters.
        mFiltersAdapter = new FiltersAdapter(this, mFiltersData);
        mFiltersLayoutManager =  new FiltersLayoutManager(this);
        mFiltersList.setLayoutManager(mFiltersLayoutManager);
        mFiltersList.setAdapter(mFiltersAdapter);
        mFiltersAdapter.setFilterClickListener(new FilterClickListener());

        mFilterSettingsList.setLayoutManager(new FiltersLayoutManager(this));
        // Subscribes this activity to onMessageCountChanged; the content observer itself is
        // registered only between onResume and onPause.
        mMessageCountObserver.subscribe(this);

        // The error is passed on through runOnUiThread, so the dialog is built and shown on the
        // main thread whichever thread reports it.
        mTextureVideoInputSource.setCameraOpenErrorListener(new TextureVideoInputSourceErrorListener() {
            @Override
            public void onError(final Exception e, final boolean noCameraPermission) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCameraError(e, noCameraPermission);
                    }
                });
            }
        });

        // The store item starts enabled unless in photo mode; applyRecordingView turns it off
        // during recording.
        updateOpenAvatarStoreItemVisibilityInAdapter(true);
        View avatarStoreBtn = findViewById(R.id.top_bar_avatar_store_btn);
        avatarStoreBtn.setEnabled(true);
        // Baseline for the comparison in onResume.
        mLastOrderSyncTime = mPrefs.getLastSyncTimeFiltersAndGroupsOrder();

        // Starts the filter query; its results arrive in onLoadFinished.
        getLoaderManager().initLoader(FILTERS_LOADER_ID, null, this);
        checkForAnnouncement();
    }

    /**
     * Logs and reports the exception, then shows a dialog whose message names the app when the
     * cause is a missing camera permission. Retry restarts the preview and Close finishes the
     * activity.
     */
    private void showCameraError(Exception e, boolean noCameraPermission) {
        Log.e(TAG, "Camera can't be opened because user disallowed camera permission for this app.", e);
        Crashlytics.logException(e);

        String message = noCameraPermission ?
                getString(R.string.CAMERA_PERMISSIONS_ERROR, getString(R.string.app_name)) :
                getString(R.string.CAMERA_CANNOT_BE_OPENED);

        // setCancelable(false) stops Back from dismissing the dialog, so the user has to pick
        // retry or close.
        mCameraErrorDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mTextureVideoInputSource.startPreview();
                    }
                })
                .setNegativeButton(R.string.CLOSE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create();

        mCameraErrorDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks the notifications observer to check for new messages each time the screen becomes
        // visible.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(IncomingNotificationsObserver.CHECK_NEW_MESSAGES_ACTION));
    }

    @DebugLog
    @Override
    protected void onResume() {
        super.onResume();
        mTipsManager.onResume();

        // The surface is handed to the filter controller again on each resume, pairing with its
        // release() in onPause.
        mVideoFilterController.setGLSurfaceView(mSurfaceView);

        // The input source resumes before the GL surface. onPause reverses this, pausing the
        // surface before it releases the source.
        mTextureVideoInputSource.onResume();

        mSurfaceView.onResume();
        // Pairs with unRegister in onPause, so badge updates arrive only while the screen is in
        // front.
        mMessageCountObserver.register(getContentResolver());

        mAnalyticsManager.screenCamera();

        mTipsManager.checkGalleryHint(this, mRootView, mOpenGalleryButton, mHintImageView);
        GCMHelper.checkPlayServicesForResolution(this, REQUEST_PLAY_SERVICES_RESOLUTION);

        // In photo mode the gallery button is INVISIBLE rather than GONE, so it keeps its space in
        // the top bar.
        mOpenGalleryButton.setVisibility(!mIsTakePhotoMode ? View.VISIBLE : View.INVISIBLE);
        mFiltersOrderer.syncFiltersOrderWithBackendIfNeeded();

        // A different stored sync time means the filter order changed, so the loader is restarted
        // to re-sort. Recording the new time first stops later resumes from restarting it again.
        if (mLastOrderSyncTime != mPrefs.getLastSyncTimeFiltersAndGroupsOrder()) {
            mLastOrderSyncTime = mPrefs.getLastSyncTimeFiltersAndGroupsOrder();
            getLoaderManager().restartLoader(FILTERS_LOADER_ID, null, this);
        }
    }

    @DebugLog
    @Override
    protected void onPause() {
        // The dialog is dismissed and any recording cancelled before the surface and input are
        // torn down, so the recording ends while its source still exists.
        hideCameraErrorDialog();
        cancelRecording();

        mTipsManager.onPause();
        super.onPause();

        mSurfaceView.onPause();

        // Each controller is released on every pause and the input reopens through onResume, so
        // the camera is held only while the screen is in front.
        mTextureVideoInputSource.release();
        mVideoFilterController.release();
        mRecordingController.release();

        mMessageCountObserver.unRegister();

        // Stops filter sounds and removes any sound-off toast, so neither outlasts the screen.
        stopAllSound();
        cancelSoundToast();
    }

    private void hideCameraErrorDialog() {
        if (mCameraErrorDialog != null) {
            mCameraErrorDialog.dismiss();
            mCameraErrorDialog = null;
        }
    }

    @DebugLog
    private void stopAllSound() {
        LSSoundManager.release();
    }

    @OnClick(R.id.bottom_cancel_record)
    void handleCancelRecording() {
        cancelRecording();
    }

    @OnClick(R.id.cancel_btn)
    void cancelCameraActivity() {
        // RESULT_CANCELED is set explicitly so that a caller waiting for a photo sees the cancel.
        setResult(RESULT_CANCELED);
        onBackPressed();
    }

    @OnClick(R.id.camera_preview_screen)
    void restartTracking() {
        // A tap on the preview restarts face tracking in the filter controller.
        mAnalyticsManager.eventRestartTracking();
        mVideoFilterController.restartTracking();
    }

    @OnClick(R.id.top_bar_avatar_store_btn)
    void openAvatarStore() {
        mAnalyticsManager.eventOpenAvatarStore();

        // The app flavor decides which store screen opens.
        if (ResourcesUtils.isDalmenixFlavor())
            EffectsStoreActivity.showActivity(this);
        else
            StoreIndexActivity.showActivity(this);
    }

    @OnClick(R.id.top_bar_switch_camera_btn)
    void handleSwitchCameraButton() {
        // Only the camera source can switch cameras; with the file source of the autotest build,
        // the tap does nothing.
        if (mTextureVideoInputSource instanceof CameraTextureVideoInputSource) {
            CameraTextureVideoInputSource cis =
                    (CameraTextureVideoInputSource) mTextureVideoInputSource;

            cis.switchCamera();
            mAnalyticsManager.eventSwitchCamera(cis.isCameraFront());
        }
    }

    @OnClick(R.id.top_bar_open_user_profile)
    void openGallery() {
        mAnalyticsManager.eventOpenGallery();
        UserGalleryActivity.showActivity(this);
    }

    // All message related operations
    @OnClick(R.id.bottom_messages_count)
    void showNewMessages() {
        // The badge is hidden in photo mode; this check also ignores a tap that reaches the
        // handler anyway.
        if (!mIsTakePhotoMode) {
            mAnalyticsManager.eventOpenIncomingMessage();
            mTipsManager.tipMessageAccepted();
            IncomingMessagesActivity.showActivity(this);
        }
    }

    @OnClick(R.id.bottom_controls_filter_settings)
    void changeSettings() {
        // Toggles between the filter list and a settings list for the current filter. Each time
        // the settings open, a new adapter is built from getLastFilter(), so it shows the filter
        // active at that moment.
        mFilterSettings = !mFilterSettings;

        if(mFilterSettings) {
            final FilterSettingsAdapter adapter = new FilterSettingsAdapter(this,
                    mFiltersData.getLastFilter());

            adapter.setFilterParamChangeListener(
                    new FilterSettingsAdapter.FilterParamChangeListener() {
                @Override
                public void onCoreFilterParamChanged(FilterSettingsAdapter.CoreFilterParamsItem param,
                        int position) {
                    Option selectedOption = param.getSelectedOption();

                    // A changed parameter goes to the filter controller at once. The list then
                    // scrolls to the tapped row, refreshes its selection and flashes the option's
                    // localized name.
                    mVideoFilterController.setFilterParam(param.getCoreFilterName(),
                            param.getParameterName(), param.getValue());

                    mFilterSettingsList.smoothScrollToPosition(position);
                    adapter.notifyDataSetChanged();

                    showFilterName(ResourcesUtils.getLocalizedFilterName(CameraActivity.this,
                            selectedOption.getName()));

                    mAnalyticsManager.eventSelectFilterParam(param.getParameterName());
                }
            });

            mFilterSettingsList.setAdapter(adapter);
            mFiltersList.setVisibility(View.INVISIBLE);
            mFilterSettingsList.setVisibility(View.VISIBLE);
            mSettingsBtn.setActivated(true);
        } else {
            mFiltersList.setVisibility(View.VISIBLE);
            mFilterSettingsList.setVisibility(View.INVISIBLE);
            mSettingsBtn.setActivated(false);
        }

        mAnalyticsManager.eventSwitchFilters(mFilterSettings);
    }

    @OnClick(R.id.bottom_controls_rec_btn)
    void makeVideo() {
        // One button both starts and stops recording: a tap while recording finishes the video.
        if (mRecordingController.isRecording()) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        // Ignored until the input source reports ready, so recording does not start without
        // frames.
        if (!mTextureVideoInputSource.isReady()) {
            Log.d(TAG, "startRecording not possible because video input not ready.");
            return;
        }

        Log.d(TAG, "Start recording. Is recording: " + mRecordingController.isRecording());
        mAnalyticsManager.eventRecordVideo();

        // The second isRecording check stops a repeat call from starting another recording.
        if (!mRecordingController.isRecording()) {
            // The filter controller is told before recording begins; the listener's onStopped and
            // onCancelled clear the flag again.
            mVideoFilterController.setRecording(true);
            mRecordingController.startRecording();
            // Callbacks drive the progress bar and swap the controls between the recording and
            // camera layouts.
            mRecordingController.setProgressListener(new ProgressListener() {
                @Override
                public void onProgress(int currentProgress, int maxValue) {
                    // The max is set on every tick, so the bar follows whatever limit the recorder
                    // reports; for example, progress 30 of 150 fills one fifth.
                    mVideoProgressBar.setMax(maxValue);
                    mVideoProgressBar.setProgress(currentProgress);
                }

                @DebugLog
                @Override
                public void onStopped(long recordingTimeInSeconds) {
                    applyCameraView();

                    mAnalyticsManager.eventRecordingFinished(recordingTimeInSeconds);
                    mVideoFilterController.setRecording(false);
                }

                @Override
                public void onCancelled() {
                    applyCameraView();
                    mVideoFilterController.setRecording(false);
                }

                @DebugLog
                @Override
                public void onStarted() {
                    applyRecordingView();
                }

                @DebugLog
                @Override
                public void onFilesReady(File videoFile, File metadataFile) {
                    // Runs once the video and metadata files are written.
                    openPreviewScreen(videoFile, metadataFile);
                }
            });
        }
    }

    @DebugLog
    private void openPreviewScreen(File videoFile, File metadataFile) {
        try {
            if (DEBUG) {
                Log.d(TAG, "File name: " + videoFile.getAbsolutePath());
            }

            File thumbFile = mFilesManager.getNewPublicFileForPhoto();

            FileUtils.genThumbForVideo(videoFile, thumbFile);

            VideoMessageInfo messageInfo;

            if (!mFiltersData.isLastFilterCharacter()) {
                messageInfo = new VideoMessageInfo(
                        videoFile.getAbsolutePath(), thumbFile.getAbsolutePath());
            } else {
                messageInfo = new AvatarVideoMessageInfo(
                        videoFile.getAbsolutePath(),
                        thumbFile.getAbsolutePath(),
                        metadataFile.getAbsolutePath(),
                        mFiltersData.getLastFilterId(), null, null);
            }

            MediaInfo mediaInfo = new MediaInfo(mFiltersData.getLastFilterName(),
                    mFiltersData.getLastPostFilterName());

            messageInfo.setMediaInfo(mediaInfo);

            OutgoingMessageActivity.showActivity(this, messageInfo);
        } catch (IOException e) {
            Log.d(TAG, "File record error ", e);
            Toast.makeText(this, "Record failed", Toast.LENGTH_SHORT).show();
        }
    }

    @DebugLog
    private void stopRecording() {
        if (mRecordingController.isRecording()) {
            Log.d(TAG, "Video recording finished");
            mRecordingController.stopRecording();
        }
    }

    @DebugLog
    private void cancelRecording() {
        if (mRecordingController.isRecording()) {
            Log.d(TAG, "Video recording cancelled");
            mRecordingController.cancelRecording();
        }
    }

    /**
     * ButterKnife setter for view lists: true gives VISIBLE and false gives GONE, so hidden views
     * also give up their layout space.
     */
    final ButterKnife.Setter<View, Boolean> VISIBILITY = new ButterKnife.Setter<View, Boolean>() {
        @Override
        public void set(View view, Boolean value, int index) {
            view.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Recording layout: the progress bar shows from 0, the group is hidden, the record button
     * reads DONE, the cancel-record button appears, the store item goes away and the photo button
     * is disabled. applyCameraView undoes each of these steps.
     */
    private void applyRecordingView() {
        mVideoProgressBar.setVisibility(View.VISIBLE);
        mVideoProgressBar.setProgress(0);

        ButterKnife.apply(mFiltersSettingsGroup, VISIBILITY, false);

        mRecBtn.setActivated(true);
        mRecBtn.setText(getString(R.string.DONE));

        mCancelRecording.setVisibility(View.VISIBLE);
        updateOpenAvatarStoreItemVisibilityInAdapter(false);
        mPicBtn.setEnabled(false);
    }

    private void applyCameraView() {
        mVideoProgressBar.setVisibility(View.INVISIBLE);
        mVideoProgressBar.setProgress(0);

        ButterKnife.apply(mFiltersSettingsGroup, VISIBILITY, true);

        mRecBtn.setActivated(mRecordingController.isRecording());
        mRecBtn.setActivated(false);
        mRecBtn.setText(getString(R.string.rec));

        mCancelRecording.setVisibility(View.GONE);
        updateOpenAvatarStoreItemVisibilityInAdapter(true);
        mPicBtn.setEnabled(true);
    }

    @OnClick(R.id.bottom_controls_pic_btn)
    void capturePhoto() {
        Log.d(TAG, "Make photo");
        // Both capture buttons stay disabled until a callback fires, so no second capture or
        // recording starts during a capture; each callback branch enables them again.
        mRecBtn.setEnabled(false);
        mPicBtn.setEnabled(false);
        mAnalyticsManager.eventPicPhoto();

        mPhotoManager.capture(new PhotoManager.PhotoCapturedCallback() {
            @Override
            public void onPhotoCaptured(PhotoMessageInfo messageInfo) {
                // In photo mode the photo is added to the user gallery, saved to the device
                // gallery in the background, and its path is returned under EXTRA_PHOTO before the
                // activity finishes. Otherwise it goes to the outgoing-message screen with the
                // current filter names.
                if (mIsTakePhotoMode) {
                    mUserGalleryManager.addToGallery(messageInfo);
                    new SaveToGalleryAsyncTask(CameraActivity.this, null)
                            .execute(messageInfo.getMainFilePath());

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(EXTRA_PHOTO, messageInfo.getMainFilePath());
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    MediaInfo mediaInfo = new MediaInfo(mFiltersData.getLastFilterName(),
                            mFiltersData.getLastPostFilterName());
                    messageInfo.setMediaInfo(mediaInfo);
                    OutgoingMessageActivity.showActivity(CameraActivity.this, messageInfo);
                }

                mRecBtn.setEnabled(true);
                mPicBtn.setEnabled(true);
            }

            @Override
            public void onPhotoCaptureFailed(Throwable throwable) {
                Toast.makeText(CameraActivity.this, R.string.PHOTO_CAPTURE_ERROR,
                        Toast.LENGTH_LONG).show();

                mRecBtn.setEnabled(true);
                mPicBtn.setEnabled(true);
            }
        });
    }

    @Override
    public void onMessageCountChanged(int count) {
        if (!mIsTakePhotoMode) {
            Log.d(TAG, "Message count changed to " + count);
            boolean hasNewMessages = count > 0;
            mMessageCountBtn.setText(hasNewMessages ? Integer.toString(count) : "");
            mMessageCountBtn.setActivated(hasNewMessages);

            if (hasNewMessages) {
                mTipsManager.checkFirstMessage(this, mRootView, mMessageCountBtn);
            }
        }
    }

    /**
     * Stores the filter as last used, then scrolls the list. first is true for the load-time
     * activation: the list jumps to the selected position, offset by one icon width. A click
     * scrolls smoothly instead. The name and hint are flashed in both cases.
     */
    protected void activateFilter(Filter filter, int position, boolean first) {
        Log.d(TAG, "click on filter: " + position);

        checkSound(filter);
        mFiltersData.setLastFilter(filter);

        // When the input is not ready, the filter is only stored in mFiltersData and not sent to
        // the controller here.
        if (mTextureVideoInputSource.isReady()) {
            mVideoFilterController.setFilter(filter);
        }

        if (first) {
            mFiltersLayoutManager.scrollToPositionWithOffset(
                    mFiltersData.getSelectedFilterPosition(),
                    getResources().getDimensionPixelOffset(R.dimen.filter_icon_width));
        } else {
            mFiltersList.smoothScrollToPosition(position);
        }

        showFilterName(filter.getName());
        showHint(filter);
    }

    @DebugLog
    private void showHint(Filter filter) {
        if (!mIsTakePhotoMode) {
            // The hint is cleared first, so a filter without a hint leaves no old text. The hint
            // id is a string resource name looked up at runtime; getIdentifier returns 0 for an
            // unknown name, which skips the text and the animation.
            mFilterHint.clearAnimation();
            mFilterHint.setText("");

            if (filter.getHintId() != null) {
                int filterHintTextId = getResources().getIdentifier(filter.getHintId(),
                        "string", getPackageName());

                if (filterHintTextId > 0) {
                    mFilterHint.setText(getString(filterHintTextId));
                    mFilterHint.startAnimation(mFilterHintAnimation);
                }
            }
        }
    }

    @DebugLog
    private void showFilterName(String name) {
        // The running animation is cleared before restarting, so a quick second change starts the
        // fade from the beginning.
        mFilterName.clearAnimation();
        mFilterName.setText(name);
        mFilterName.startAnimation(mFilterNameAnimation);
    }

    private void updateOpenAvatarStoreItemVisibilityInAdapter(boolean isVisible) {
        // We have to show the 'Open Avatar Store' item in the adapter only if
        // - the activity is not opened for photo taking via REQUEST_TAKE_PHOTO code
        // AND
        // - recording mode is not active
        mFiltersAdapter.setOpenAvatarStoreItemEnabled(
                !mIsTakePhotoMode && isVisible);
    }

    /**
     * A tap on the filter already active restarts tracking instead of reselecting it. Any other
     * filter is selected in the adapter, logged and activated with a smooth scroll.
     */
    private class FilterClickListener implements FiltersAdapter.FilterClickListener {

        @Override
        public void onFilterClicked(View v, Filter filter, int position) {
            mTipsManager.tipFilterSelectAccepted();
            Filter current = mFiltersData.getLastFilter();

            if (filter.equals(current)) {
                mVideoFilterController.restartTracking();
            } else {
                mFiltersAdapter.setSelectedFilter(filter);
                mAnalyticsManager.eventSelectFaceFilter(filter.getFilterId());
                activateFilter(filter, position, false);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries user filters that are visible on the camera and have LOADED status, ordered by
        // type and then id; mFiltersOrderer sets the final order later.
        switch (id) {
            case FILTERS_LOADER_ID:
                return new CursorLoader(this,
                        DalmenixContentProvider.USER_FILTERS_URI,
                        null,
                        "_is_visible_on_camera = 1 AND _status = ?",
                        new String[] { UserFilter.Status.LOADED.toString() },
                        "_type, _id");

            default:
                // Any other id is rejected with an exception.
                throw new IllegalArgumentException("wrong loader id");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Cursor rows are mapped to Filter objects on a computation thread, the store entry is
        // added outside photo mode, and mFiltersOrderer filters and sorts the whole set into one
        // list delivered on the main thread.
        switch (loader.getId()) {
            case FILTERS_LOADER_ID:
                // Refreshed so onResume does not restart the loader for an order this load already
                // used.
                mLastOrderSyncTime = mPrefs.getLastSyncTimeFiltersAndGroupsOrder();

                Observable.create(new OnSubscribeCursorWithoutClose(data))
                        .map(UserFilter.getMapFiltersFunc(this))
                        .mergeWith(mIsTakePhotoMode ?
                                Observable.<Filter>empty() :
                                Observable.just(Filter.OPEN_AVATAR_STORE))
                        .filter(mFiltersOrderer.filterFunction)
                        .toSortedList(mFiltersOrderer.sortFunction)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.computation())
                        .subscribe(new Subscriber<List<Filter>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, "Fail to get filters.", e);
                            }

                            @Override
                            public void onNext(List<Filter> filters) {
                                // The list is swapped before notifying, so the adapter reads the
                                // new items. An empty result activates no filter.
                                mFiltersData.swapFilters(filters);
                                mFiltersAdapter.notifyDataSetChanged();

                                if (!mFiltersData.getFilters().isEmpty()) {
                                    mFiltersData.setDefaultFilterIfNeeded();
                                    activateFilter(mFiltersData.getLastFilter(),
                                            mFiltersData.getSelectedFilterPosition(), true);

                                    // Posted so that the first-selection tip is checked after the
                                    // list has laid out its new items.
                                    mFiltersList.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mTipsManager.checkFirstFilterSelection(CameraActivity.this,
                                                    mRootView,
                                                    mFiltersList.getChildAt(mFiltersLayoutManager
                                                            .findLastCompletelyVisibleItemPosition()));
                                        }
                                    });
                                }
                            }
                        });
                break;

            default:
                // Any other id is rejected with an exception.
                throw new IllegalArgumentException("wrong loader id");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void checkSound(Filter filter) {
        // Outside photo mode, cancels the previous toast and shows a sound-off toast only when the
        // new filter has sound and the volume is off.
        if (!mIsTakePhotoMode) {
            cancelSoundToast();

            if (filter.hasSound() && LSSoundManager.isVolumeOff()) {
                mSoundToast = ToastUtils.soundOff(this);
            }
        }
    }

    private void cancelSoundToast() {
        // Cancels and forgets the toast so the next filter change or onPause doesn't act on it
        // twice.
        if (mSoundToast != null) {
            mSoundToast.cancel();
            mSoundToast = null;
        }
    }

    @Override
    protected void createComponentAndInjectActivity() {
        // Builds the per-activity Dagger component from the application's component and an
        // ActivityModule for this activity, then fills the @Inject fields.
        DaggerCameraActivity_ActivityComponent.builder()
                .applicationComponent(DalmenixApplication.getComponent(this))
                .activityModule(new ActivityModule(this))
                .build()
                .inject(this);
    }
}
