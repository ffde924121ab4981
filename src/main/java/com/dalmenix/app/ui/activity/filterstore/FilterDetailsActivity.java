/*
 * Shows one store filter passed in the intent and lets the user either open it in the camera or
 * download it into their own filters. A cursor loader watches the user-filters table for the row
 * with the same filter id; each result replaces mMyFilterFromDb and calls updateUI, which picks
 * the OPEN or GET labels. The action button branches on that row: a loaded filter opens the
 * camera; otherwise an unauthorized user is sent to log in, and an authorized one starts a network
 * chain that registers the filter, fetches its files and starts the download. A successful login
 * sets a flag that onResume turns into that same chain.
 */
package com.dalmenix.app.ui.activity.filterstore;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.data.FiltersManager;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.entity.FilterDTO;
import com.dalmenix.app.data.entity.UserFilter;
import com.dalmenix.app.data.entity.retrofit.ResponseGetFilterFiles;
import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.net.NetworkManager;
import com.dalmenix.app.ui.activity.AbstractActivityComponent;
import com.dalmenix.app.ui.activity.ActivityModule;
import com.dalmenix.app.ui.activity.BaseActivity;
import com.dalmenix.app.ui.activity.CameraActivity;
import com.dalmenix.app.ui.activity.PerActivityScope;
import com.dalmenix.app.ui.activity.auth.SendCodeActivity;
import com.dalmenix.app.utils.picasso.transformations.MaskTransformation;
import com.squareup.picasso.Picasso;

import dagger.Component;

import java.io.IOException;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FilterDetailsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Loader id checked by both loader callbacks; any other id makes them throw.
     */
    private static final int USER_FILTERS_LOADER_ID = 1;

    private static final String TAG = FilterDetailsActivity.class.getSimpleName();
    private static final String EXTRA_KEY_FILTER = FilterDetailsActivity.class.getName() + ".extras.filter";

    @InjectView(R.id.iv_filter_icon) ImageView mAvatarIcon;
    @InjectView(R.id.tv_filter_name) TextView mFilterName;
    @InjectView(R.id.tv_filter_description) TextView mFilterDescription;
    @InjectView(R.id.tv_action) TextView mActionBtn;

    @Inject NetworkManager mNetworkManager;
    @Inject FiltersManager mFiltersManager;
    @Inject DalmenixPreferences mPrefs;


    private FilterDTO mFilterFromIntent;
    /**
     * Row from the user-filters table matching the intent's filter id, or null before a cursor
     * arrives or when no such row exists; both updateUI and onActionBtnClick branch on it.
     */
    private UserFilter mMyFilterFromDb;
    /**
     * Set in onActivityResult after a successful login and consumed in onResume, so the download
     * starts once the activity is back in front.
     */
    private boolean mLoginRequestSuccess;

    protected Subscription mSubscription;

    /**
     * The filter travels as a parcelable extra; onCreate reads it back and dereferences it without
     * a null check, so the activity must be started with this extra.
     */
    public static void showActivity(Activity from, FilterDTO avatar) {
        Intent i = new Intent(from, FilterDetailsActivity.class);
        i.putExtra(EXTRA_KEY_FILTER, avatar);
        from.startActivity(i);
    }

    public static void showActivity(Context from, String url) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_get_filter_activity);
        ButterKnife.inject(this);

        mFilterFromIntent = getIntent().getParcelableExtra(EXTRA_KEY_FILTER);
        mFilterName.setText(mFilterFromIntent.getName());

        // The icon is resized to the large-icon dimensions and masked; the default avatar shows
        // while loading and on error.
        Picasso.with(this)
                .load(mFilterFromIntent.getIconUrl())
                .placeholder(R.drawable.popup_avatar_large_default)
                .error(R.drawable.popup_avatar_large_default)
                .resizeDimen(R.dimen.sotre_filter_large_icon_width, R.dimen.store_filter_large_icon_height)
                .transform(new MaskTransformation(getResources(), R.drawable.popup_avatar_large_mask))
                .into(mAvatarIcon);

        // Starts the query for this filter's row; results arrive in onLoadFinished, which
        // refreshes the labels again.
        getLoaderManager().initLoader(USER_FILTERS_LOADER_ID, Bundle.EMPTY, this);

        // No cursor has arrived yet, so mMyFilterFromDb is still null and the GET labels show
        // first.
        updateUI();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so the flag set there is seen here; clearing it
        // keeps the download from restarting on later resumes.
        if (mLoginRequestSuccess) {
            putFilterToUserFiltersAndStartLoading();
            mLoginRequestSuccess = false;
        }

        mAnalyticsManager.screenFilterDetails();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends a request still in flight, which also dismisses its progress dialog.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only a RESULT_OK login sets the flag; a cancelled login leaves the screen as it was.
            case REQUEST_CODE_NEED_LOGIN:
                if (Activity.RESULT_OK == resultCode) {
                    mLoginRequestSuccess = true;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @OnClick(R.id.tv_cancel)
    void onCancelBtnClick() {
        mAnalyticsManager.eventFilterDetailsClose(mFilterFromIntent.getFilterId());
        onBackPressed();
    }

    @OnClick(R.id.tv_action)
    void onActionBtnClick() {
        // Same test as updateUI, so the button's label and its action stay in step.
        if (mMyFilterFromDb != null &&
            mMyFilterFromDb.getStatus() == UserFilter.Status.LOADED) {
            //open filter in camera
            mAnalyticsManager.eventFilterDetailsOpen(mFilterFromIntent.getFilterId());

            // A downloaded filter may be hidden from the camera, so it is made visible before
            // being opened there.
            if (!mMyFilterFromDb.isVisibleOnCamera()) {
                mFiltersManager.updateFilterVisibility(mMyFilterFromDb.getFilterId(), true);
            }

            // The id is saved as the last filter before the camera opens, and this activity then
            // finishes so it leaves the back stack.
            mPrefs.setLastFilterId(mMyFilterFromDb.getFilterId());
            CameraActivity.showActivityWithUserFilter(this, mMyFilterFromDb);
            finish();

        } else {
            // Login is started for a result; REQUEST_CODE_NEED_LOGIN is matched in
            // onActivityResult and the download resumes in onResume.
            if (!mPrefs.isAuthorized()) {
                mAnalyticsManager.eventFilterDetailsDownload(mFilterFromIntent.getFilterId());
                SendCodeActivity.showActivityForResult(this, REQUEST_CODE_NEED_LOGIN);
            } else {
                mAnalyticsManager.eventFilterDetailsDownload(mFilterFromIntent.getFilterId());
                putFilterToUserFiltersAndStartLoading();
            }
        }
    }

    private void updateUI() {
        if (mMyFilterFromDb != null &&
                mMyFilterFromDb.getStatus() == UserFilter.Status.LOADED) {
            mFilterDescription.setText(R.string.STORE_OPEN_DESCRIPTION);
            mActionBtn.setText(R.string.OPEN);

        } else {
            mFilterDescription.setText(R.string.STORE_DOWNLOAD_DESCRIPTION);
            mActionBtn.setText(R.string.GET);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case USER_FILTERS_LOADER_ID:
                // Selects all columns of the rows whose _filter_id equals the intent filter's id,
                // in default order.
                return new CursorLoader(this, DalmenixContentProvider.USER_FILTERS_URI,
                        null, "_filter_id = ?",
                        new String[]{mFilterFromIntent.getFilterId()}, null);
            default:
                throw new IllegalArgumentException("wrong loader id");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case USER_FILTERS_LOADER_ID:
                // Only the first row is read; an empty cursor resets the field to null so the GET
                // labels return.
                if (data.moveToFirst()) {
                    mMyFilterFromDb = UserFilter.fromCursor(data);
                } else {
                    mMyFilterFromDb = null;
                }

                updateUI();
                break;
            default:
                throw new IllegalArgumentException("wrong loader id");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // left blank
    }


    private void putFilterToUserFiltersAndStartLoading() {
        // Indeterminate, non-cancelable dialog that stays up until the chain below is
        // unsubscribed.
        final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.PLEASE_WAIT), true, false);
        mSubscription = mNetworkManager.putFilterToUserFilters(mFilterFromIntent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        Log.e(TAG, "put avatar error", error);
                        Toast.makeText(getApplicationContext(), R.string.CANNOT_PUT_AVATAR_TO_MY_COLLECTION, Toast.LENGTH_SHORT).show();
                    }
                })
                .switchMap(new Func1<Object, Observable<ResponseGetFilterFiles>>() {
                    @Override
                    public Observable<ResponseGetFilterFiles> call(Object response) {
                        Log.i(TAG, "put to my avatar success " + response);
                        mFiltersManager.addUserFilter(mFilterFromIntent, Filter.Type.FROM_STORE);
                        return mNetworkManager.getFilterFiles(mFilterFromIntent)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    }
                })
                .map(new Func1<ResponseGetFilterFiles, Boolean>() {
                    @Override
                    public Boolean call(ResponseGetFilterFiles filterFiles) {
                        try {
                            boolean async = true;
                            return mFiltersManager.downloadFilter(mFilterFromIntent, filterFiles, async);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                })
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.e(TAG, "get filter files error", error);
                        Toast.makeText(getApplicationContext(), R.string.CANNOT_DOWNLOAD_AVATAR, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onNext(Boolean downloading) {
                        Log.i(TAG, "get filter files success " + downloading);
                        Toast.makeText(getApplicationContext(), R.string.AVATAR_DOWNLOADING_WAS_STARTED,Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }


    @Override
    protected void createComponentAndInjectActivity() {
        DaggerFilterDetailsActivity_ActivityComponent
                .builder()
                .applicationComponent(DalmenixApplication.getComponent(this))
                .activityModule(new ActivityModule(this))
                .build()
                .inject(this);
    }

    @PerActivityScope
    @Component(
            dependencies = ApplicationComponent.class,
            modules = { ActivityModule.class }
    )
    public interface ActivityComponent extends AbstractActivityComponent {
        void inject(FilterDetailsActivity activity);
    }

}
