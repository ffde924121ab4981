/*
 * Shows the user's gallery as a grid filled from the content provider through a CursorLoader, with
 * a multi-select action mode that saves the chosen items to the external gallery or deletes them.
 * Either job runs off the main thread behind a progress dialog that can't be cancelled. For an
 * authorized user it also shows an editable name and an avatar, filled first from preferences and
 * then from the network profile. Tapping the avatar opens the camera, the photo is cropped square
 * and uploaded, and the new avatar is loaded with Picasso. Rx subscriptions for the profile calls
 * live in fields so onDestroy can end them, and a switch turns automatic sync on or off.
 */
package com.dalmenix.app.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.SaveToGalleryAsyncTask;
import com.dalmenix.app.data.SyncGalleryListener;
import com.dalmenix.app.data.UserGalleryManager;
import com.dalmenix.app.data.entity.UserGalleryItem;
import com.dalmenix.app.data.entity.UserProfile;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.net.FileUploader;
import com.dalmenix.app.net.NetworkManager;
import com.dalmenix.app.ui.activity.messages.outgoing.OutgoingMessageActivity;
import com.dalmenix.app.ui.adapter.UserGalleryAdapter;
import com.soundcloud.android.crop.Crop;
import com.dalmenix.app.utils.ToastUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import dagger.Component;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UserGalleryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = UserGalleryActivity.class.getSimpleName();

    /**
     * Identifies the single cursor loader; initLoader reuses an existing loader with this id
     * instead of creating a new one.
     */
    private static final int GALLERY_LOADER_ID = 1;

    /**
     * Filled by the component built in createComponentAndInjectActivity; onCreate already reads
     * mUserGalleryManager and mPrefs, so injection has to be done before then.
     */
    @Inject FileUploader mFileUploader;
    @Inject NetworkManager mNetworkManager;
    @Inject DalmenixPreferences mPrefs;
    @Inject UserGalleryManager mUserGalleryManager;

    /**
     * Bound by ButterKnife.inject in onCreate; every view field is null before that call.
     */
    @InjectView(R.id.user_profile_gallery) GridView mGridView;
    @InjectView(R.id.user_profile_avatar) ImageView mUserAvatar;
    @InjectView(R.id.user_profile_name) EditText mUserName;
    @InjectView(R.id.user_profile_gallery_sync_switcher) Switch mSwitch;
    @InjectView(R.id.user_profile_line) View mBottomNameLine;
    @InjectView(R.id.no_message_suggest) TextView mNoRecordingsTextView;

    @InjectView(R.id.no_videos_message) LinearLayout mNoVideos;
    @InjectView(R.id.no_videos_message_text) TextView mNoVideosMessageText;

    /**
     * Holds both the displayed items and the current selection, which it keys by row id.
     */
    private UserGalleryAdapter mGalleryAdapter;
    /**
     * Each subscription field keeps only the latest call of its flow, so onDestroy can unsubscribe
     * it; a newer call overwrites the older reference.
     */
    private Subscription mUpdateProfileSubscription;
    private Subscription mUploadAvatarSubscription;
    private Subscription mUserProfileSubscription;
    /**
     * Non-null only while the multi-select action mode is open, so that other actions can close
     * it.
     */
    private ActionMode mActionMode;

    public static void showActivity(Activity activity) {
        Intent intent = new Intent(activity, UserGalleryActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Order matters here: views must be injected before they are touched, and the adapter must be
     * attached before initLoader, because onLoadFinished swaps items into it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);
        ButterKnife.inject(this);

        mNoVideosMessageText.setText(getString(R.string.GALLERY_NO_ITEMS));

        mGalleryAdapter = new UserGalleryAdapter(this);
        mGridView.setAdapter(mGalleryAdapter);
        getLoaderManager().initLoader(GALLERY_LOADER_ID, null, this);

        initView();

        // The switch is set before any listener is attached (that happens in onResume), so
        // restoring the stored state fires no analytics event and no sync change.
        mSwitch.setChecked(mUserGalleryManager.shouldSyncWithExternalGallery());
        // With the modal choice mode, a long press on an item starts the action mode handled
        // below.
        mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        mGridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Selection is tracked by row id rather than by position, so getSelectedFiles and
                // getSelectedFilesIds reflect the checked rows.
                mGalleryAdapter.toggleSelection(id, checked);
                setTitle(mode, mGridView.getCheckedItemCount());
            }

            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean isConsumed = true;
                switch (item.getItemId()) {
                    case R.id.action_upload:
                        mAnalyticsManager.eventSaveToInternalGalleryItems();
                        List<String> selectedFiles = mGalleryAdapter.getSelectedFiles();
                        // More than two items need confirmation first: with 3 selected a dialog
                        // appears, while with 1 or 2 the save starts at once and the mode closes.
                        if (selectedFiles.size() > 2) {
                            syncFilesWithAlert(mode, selectedFiles);
                        } else {
                            syncFiles(selectedFiles);
                            mode.finish();
                        }
                        isConsumed = true;
                        break;
                    case R.id.action_delete:
                        mAnalyticsManager.eventRemoveGalleryItems();
                        List<Long> selectedFilesIds = mGalleryAdapter.getSelectedFilesIds();
                        // Same threshold as for saving: three or more deletions go through a
                        // confirmation dialog, and fewer are deleted at once.
                        if (selectedFilesIds.size() > 2) {
                            deleteSelectedWithAlert(mode, selectedFilesIds);
                        } else {
                            deleteFiles(selectedFilesIds);
                            mode.finish();
                        }
                        isConsumed = true;
                        break;
                    default:
                        isConsumed = false;
                }

                return isConsumed;
            }

            // Zero checked items give an empty title; otherwise the count is shown, so 5 checked
            // items give the title "5".
            private void setTitle(ActionMode mode, int selectedCount) {
                switch (selectedCount) {
                    case 0:
                        mode.setTitle("");
                        break;
                    default:
                        mode.setTitle(String.valueOf(selectedCount));
                }
            }

            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Stored so finishActionMode can close the mode from outside the listener.
                mActionMode = mode;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.user_gallery_action_menu, menu);

                return true;
            }

            @Override public void onDestroyActionMode(ActionMode mode) {
                // Closing the mode in any way clears the adapter's selection, so the next mode
                // starts empty.
                mActionMode = null;
                mGalleryAdapter.cancelSelection();
            }

            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed after creation.
                return false;
            }
        });
        mNoRecordingsTextView.setText(Html.fromHtml(getString(R.string.NO_MESSAGES_SUGGEST)));
    }

    @Override protected void onResume() {
        super.onResume();

        mAnalyticsManager.screenGallery();
        // Reflects the adapter count at resume time; onLoadFinished updates the message again when
        // cursor data arrives.
        checkNoVideosVisibility(mGalleryAdapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
        // Attached on each resume, replacing the previous listener; from here on, user toggles
        // record analytics and turn sync on or off.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAnalyticsManager.eventAutoSaveToGallery(isChecked);
                if (isChecked) {
                    activateSync();
                } else {
                    deactivateSync();
                }
            }
        });
    }

    /**
     * Cancelling leaves the action mode and its selection as they were; only "Yes" closes the mode
     * and starts the save.
     */
    private void syncFilesWithAlert(final ActionMode mode, final List<String> selectedFiles) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.UPLOAD_TO_GALLERY_CONFIRMATION) + " " + getString(R.string.GALLERY_ITEMS))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        mode.finish();
                        syncFiles(selectedFiles);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void syncFiles(final List<String> selectedFiles) {
        // The dialog can't be cancelled and is closed only by the sync listener, so the user waits
        // until SaveToGalleryAsyncTask reports completion.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.UPLOADING));
        dialog.show();
        new SaveToGalleryAsyncTask(this, new SyncGalleryListener() {
            @Override public void onSyncFinished() {
                dialog.dismiss();
                ToastUtils.uploaded(UserGalleryActivity.this);
            }
        }).execute(selectedFiles.toArray(new String[selectedFiles.size()]));
    }

    /**
     * Same flow as syncFilesWithAlert, except that confirmation runs deleteFiles on the selected
     * row ids.
     */
    private void deleteSelectedWithAlert(final ActionMode mode, final List<Long> selectedFiles) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.DELETE_FROM_GALLERY_CONFIRMATION) + " " +
                getString(R.string.GALLERY_ITEMS))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        mode.finish();
                        deleteFiles(selectedFiles);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletion by row id runs in doInBackground; onPostExecute runs on the main thread, where the
     * dialog is dismissed and the toast is shown.
     */
    private void deleteFiles(final List<Long> selectedFilesIds) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.DELETING));
        dialog.show();
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                mUserGalleryManager.deleteFiles(selectedFilesIds);
                return null;
            }

            @Override protected void onPostExecute(Void aVoid) {
                dialog.dismiss();
                ToastUtils.deleted(UserGalleryActivity.this);
            }
        }.execute();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar home button behaves exactly like the back key.
                onBackPressed();
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
    }

    /**
     * Handles three flows: camera photo to crop, login result to sync, and crop result to avatar
     * upload; any other code goes to the base class.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case CameraActivity.REQUEST_TAKE_PHOTO:
                if (RESULT_OK == resultCode) {
                    String photoUrl = result.getStringExtra(CameraActivity.EXTRA_PHOTO);
                    // The camera returns a file path; the crop output always goes to the same
                    // "cropped" file in the cache dir, overwriting the previous crop, and asSquare
                    // forces a 1:1 crop.
                    Uri source = Uri.fromFile(new File(photoUrl));
                    Uri output = Uri.fromFile(new File(getCacheDir(), "cropped"));
                    Crop.of(source, output).asSquare().start(this);
                }
                break;
            case REQUEST_CODE_NEED_LOGIN:
                // After a successful login the view is rebuilt for the now-authorized user and
                // sync is switched on; a cancelled login turns the switch back off.
                if (RESULT_OK == resultCode) {
                    initView();
                    activateSync();
                } else if (resultCode == RESULT_CANCELED) {
                    mSwitch.setChecked(false);
                }
                break;
            case Crop.REQUEST_CROP:
                if (RESULT_OK == resultCode) {
                    // getOutput returns the Uri given as output above, so its path is the local
                    // cropped file to upload.
                    uploadUserAvatar(Crop.getOutput(result).getPath());
                } else if (Crop.RESULT_ERROR == resultCode) {
                    ToastUtils.failed(this);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, result);
        }
    }

    @Override protected void createComponentAndInjectActivity() {
        // Builds the per-activity component from the application component plus an ActivityModule
        // bound to this activity, then injects the @Inject fields.
        DaggerUserGalleryActivity_ActivityComponent.builder()
                .applicationComponent(DalmenixApplication.getComponent(this))
                .activityModule(new ActivityModule(this))
                .build()
                .inject(this);
    }

    @Override protected void onDestroy() {
        // Each subscription exists only if its flow ran, hence the null checks; they are
        // unsubscribed before super.onDestroy so no callback touches the destroyed activity.
        if (mUpdateProfileSubscription != null) {
            mUpdateProfileSubscription.unsubscribe();
        }
        if (mUploadAvatarSubscription != null) {
            mUploadAvatarSubscription.unsubscribe();
        }
        if (mUserProfileSubscription != null) {
            mUserProfileSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every row and column of the user gallery with the provider's default order.
        return new CursorLoader(this, DalmenixContentProvider.USER_GALLERY_URI, null, null, null, null);
    }

    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The empty-gallery message appears only for a non-null cursor with zero rows; a null
        // cursor hides it.
        checkNoVideosVisibility(data != null && data.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);

        // Rows are copied into UserGalleryItem objects, so the adapter never holds the cursor,
        // whose lifetime the loader manages.
        ArrayList<UserGalleryItem> list = new ArrayList<>();
        if (data != null) {
            if (data.moveToFirst()) {
                do {
                    list.add(UserGalleryItem.createFromCursor(data));
                } while (data.moveToNext());
            }
        }
        mGalleryAdapter.swapItems(list);
    }

    /**
     * Nothing to release, since onLoadFinished keeps no reference to the cursor.
     */
    @Override public void onLoaderReset(Loader<Cursor> loader) {
    }

    @OnItemClick(R.id.user_profile_gallery)
    void handleGalleryItemClick(int position) {
        // Passes the tapped position together with the whole item list, so the next screen starts
        // at that item.
        OutgoingMessageActivity.showActivity(this, position, mGalleryAdapter.getItems());
    }

    @OnClick(R.id.user_profile_avatar)
    void handleUserAvatarClick() {
        // Closes any open multi-select first, so the selection doesn't remain while the camera is
        // open.
        finishActionMode();
        mAnalyticsManager.eventChangeAvatar();
        CameraActivity.showActivityForResult(this, CameraActivity.REQUEST_TAKE_PHOTO);
    }

    private void finishActionMode() {
        if(mActionMode != null) {
            mActionMode.finish();
        }
    }

    @OnClick(R.id.back_button)
    void openCamera() {
        onBackPressed();
    }

    /**
     * Called from onCreate and again after a successful login; when authorized, the title is blank
     * and the profile views are shown and filled, otherwise the title reads the gallery label.
     */
    private void initView() {
        updateViewsVisibility(mPrefs.isAuthorized());

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mPrefs.isAuthorized() ? "" : getString(R.string.gallery));
        }

        if (mPrefs.isAuthorized()) {
            loadUserProfile();
        }
    }

    private void deactivateSync() {
        mUserGalleryManager.setShouldSync(false);
    }

    private void activateSync() {
        mUserGalleryManager.setShouldSync(true);
    }

    private void checkNoVideosVisibility(int visibility) {
        mNoVideos.setVisibility(visibility);
    }

    /**
     * GONE rather than INVISIBLE, so hidden profile views take no layout space.
     */
    private void updateViewsVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        mUserName.setVisibility(visibility);
        mUserAvatar.setVisibility(visibility);
        mBottomNameLine.setVisibility(visibility);
    }

    private void updateUserName(String userName) {
        mUserName.setText(userName);
        // Puts the caret after the last character, e.g. at 4 for a 4-character name.
        mUserName.setSelection(userName.length());
    }

    private void loadUserProfile() {
        // Cached name and avatar are shown right away; the network profile below replaces them
        // when it arrives.
        updateUserName(mPrefs.getUserName());

        mUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Saves on a hardware Enter key or the IME Done action; returning false leaves the
                // event unconsumed, so default handling still runs.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    uploadUserName();
                }
                return false;
            }
        });

        // The stored avatar is loaded silently (no toast), since this is a display refresh and not
        // a user change.
        if (mPrefs.hasUserAvatar()) {
            Log.d(TAG, "saved avatar url: " + mPrefs.getUserAvatar());
            loadUserAvatar(mPrefs.getUserAvatar(), false);
        }

        mUserProfileSubscription =
                mNetworkManager.getProfile()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<UserProfile>() {
                            @Override public void call(UserProfile userProfile) {
                                Log.d(TAG, "from network avatar url: " + mPrefs.getUserAvatar());
                                if (userProfile != null) {
                                    // The avatar is reloaded and stored only when the server URL
                                    // differs from the saved one, which avoids reloading an
                                    // unchanged image.
                                    if (!mPrefs.getUserAvatar().equals(userProfile.getAvatarUrl())) {
                                        mPrefs.setUserAvatar(userProfile.getAvatarUrl());
                                        loadUserAvatar(userProfile.getAvatarUrl(), false);
                                    }

                                    // A null full name from the server leaves the current name
                                    // unchanged.
                                    if (userProfile.getFullName() != null) {
                                        updateUserName(userProfile.getFullName());
                                        mPrefs.setUserName(userProfile.getFullName());
                                    }
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override public void call(Throwable throwable) {
                                Log.d(TAG, "error get profile ", throwable);
                            }
                        });
    }

    /**
     * showMessage is true only after a user upload, which then gets a saved or failed toast;
     * silent loads show the error drawable on failure instead.
     */
    public void loadUserAvatar(String url, final boolean showMessage) {
        if (url == null || !url.trim().isEmpty()) {
            Log.d(TAG, "load from avatar url: " + url);
            Target target = new Target() {
                @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Log.d(TAG, "updated avatar url: " + mPrefs.getUserAvatar() + " from " + from);
                    mUserAvatar.setBackground(new BitmapDrawable(getResources(), bitmap));
                    if (showMessage) {
                        ToastUtils.saved(UserGalleryActivity.this);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.d(TAG, "not updated avatar url: " + mPrefs.getUserAvatar());
                    if (showMessage) {
                        ToastUtils.failed(UserGalleryActivity.this);
                    } else {
                        mUserAvatar.setBackground(errorDrawable);
                    }
                }

                @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
                    Log.d(TAG, "pre load avatar url: " + mPrefs.getUserAvatar());
                }
            };
            // Picasso keeps only a weak reference to a Target, so storing it as the view's tag
            // keeps it alive until the bitmap callback fires.
            mUserAvatar.setTag(target);
            Picasso.with(this)
                    .load(url)
                    .error(R.drawable.profileuserpic_default_50)
                    .into(target);
        }
    }

    /**
     * Uploads the cropped file, then updates the profile with an avatar URL built from the storage
     * base, the user jid and the current time, e.g. base + jid + "/avatar?" + millis; the changing
     * query string gives each upload a distinct URL, so both the equality check in loadUserProfile
     * and URL-keyed image caches see a new value.
     */
    private void uploadUserAvatar(String avatarUrl) {
        mAnalyticsManager.eventSaveProfileChanges();
        mUploadAvatarSubscription =
                mFileUploader.uploadAvatar(avatarUrl)
                        .flatMap(new Func1<String, Observable<UserProfile>>() {
                            @Override public Observable<UserProfile> call(String avatarUrl) {
                                return mNetworkManager.updateProfile(mPrefs.getUserName(),
                                        Config.BACKEND.GOOGLE_STORAGE + mPrefs.getUserJid() + "/avatar?" + System.currentTimeMillis());
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<UserProfile>() {
                            @Override public void call(UserProfile userProfile) {
                                // The URL returned by the server is stored first, and
                                // loadUserAvatar then reads it back from preferences with
                                // showMessage true.
                                mPrefs.setUserAvatar(userProfile.getAvatarUrl());
                                Log.d(TAG, "updated avatar url: " + mPrefs.getUserAvatar());
                                loadUserAvatar(mPrefs.getUserAvatar(), true);
                            }
                        }, new Action1<Throwable>() {
                            @Override public void call(Throwable throwable) {
                                Log.d(TAG, "error upload avatar", throwable);
                                ToastUtils.failed(UserGalleryActivity.this);
                            }
                        });
    }

    private void uploadUserName() {
        mAnalyticsManager.eventEditNickname();
        mAnalyticsManager.eventSaveProfileChanges();
        String newUserName = mUserName.getText().toString();
        // No request is made when the text equals the stored name; an emptied field sends the
        // user's phone number as the name instead.
        if (!mPrefs.getUserName().equals(newUserName)) {
            String userName = newUserName.isEmpty() ? mPrefs.getUserPhoneNumber() : newUserName;
            mUpdateProfileSubscription =
                    mNetworkManager.updateProfile(userName, mPrefs.getUserAvatar())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<UserProfile>() {
                                @Override public void call(UserProfile userProfile) {
                                    // The name the server returns is stored and shown, so the
                                    // field ends up with the server's value and not necessarily
                                    // what was typed.
                                    mPrefs.setUserName(userProfile.getFullName());
                                    updateUserName(mPrefs.getUserName());
                                    ToastUtils.saved(UserGalleryActivity.this);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // On failure the field is reset to the stored name, so the
                                    // edit that failed is discarded.
                                    mUserName.setText(mPrefs.getUserName());
                                    updateUserName(mPrefs.getUserName());
                                    ToastUtils.failed(UserGalleryActivity.this);

                                    Log.d(TAG, "error update profile ", throwable);
                                }
                            });
        }
    }

    @PerActivityScope
    @Component(dependencies = ApplicationComponent.class,
            modules = ActivityModule.class)
    public interface ActivityComponent extends AbstractActivityComponent {
        void inject(UserGalleryActivity userProfileActivity);
    }
}
