/*
 * Lists the store filters of one category in a grid. loadData fetches the category's filters on an
 * io thread and hands them to the adapter on the main thread, switching between the loading,
 * content and error states of BaseStoreActivity, while showContentView and hideContentView show or
 * hide the grid. In parallel, a cursor loader reads every user filter whose type is not TEMP and
 * gives the full list to the adapter each time it changes, so two independent sources feed the
 * same adapter.
 */
package com.dalmenix.app.ui.activity.filterstore;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.data.entity.FilterDTO;
import com.dalmenix.app.data.entity.FilterStoreCategory;
import com.dalmenix.app.data.entity.FilterStoreCollection;
import com.dalmenix.app.data.entity.UserFilter;
import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.ui.activity.AbstractActivityComponent;
import com.dalmenix.app.ui.activity.ActivityModule;
import com.dalmenix.app.ui.activity.PerActivityScope;
import com.dalmenix.app.ui.adapter.filterstore.StoreFiltersAdapter;
import com.dalmenix.app.ui.widget.recyclerview.itemdecorations.SpacesItemDecoration;

import dagger.Component;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FiltersInCategoryActivity extends BaseStoreActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Loader id checked by both loader callbacks; any other id makes them throw.
     */
    private static final int USER_FILTERS_LOADER_ID = 1;

    private static final String TAG = FiltersInCategoryActivity.class.getSimpleName();

    private static final String EXTRA_KEY_CATEGORY = FiltersInCategoryActivity.class.getName() + ".extras.category";

    @InjectView(R.id.rc_filters) RecyclerView mFiltersRv;

    private StoreFiltersAdapter mStoreFiltersAdapter;

    private FilterStoreCategory mFilterStoreCategory;

    /**
     * The category travels as a parcelable extra; onCreate reads it and uses its name without a
     * null check, so the extra is required.
     */
    public static void showActivity(Activity from, FilterStoreCategory category) {
        Intent i = new Intent(from, FiltersInCategoryActivity.class);
        i.putExtra(EXTRA_KEY_CATEGORY, category);
        from.startActivity(i);
    }

    /**
     * A collection is wrapped in a FilterStoreCategory, so both entry points share one extra and
     * one loading path.
     */
    public static void showActivity(Activity from, FilterStoreCollection collection) {
        showActivity(from, new FilterStoreCategory(collection));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_filters_in_category_activity);
        ButterKnife.inject(this);

        mFilterStoreCategory = getIntent().getParcelableExtra(EXTRA_KEY_CATEGORY);
        // getActionBar is dereferenced directly, so the activity's theme must provide an action
        // bar.
        getActionBar().setTitle(mFilterStoreCategory.getName());

        mStoreFiltersAdapter = new StoreFiltersAdapter(this);

        // Column count and spacings come from resources, so they can differ by device
        // configuration.
        mFiltersRv.setLayoutManager(new GridLayoutManager(this,
                getResources().getInteger(R.integer.filters_in_grid_column_count)));
        mFiltersRv.addItemDecoration(new SpacesItemDecoration.SpacesItemDecorationBuilder()
                .setLeftSpacingRes(R.dimen.filters_in_grid_left_spacing, true)
                .setBottomSpacingRes(R.dimen.filters_in_grid_top_spacing, true)
                .build()
        );
        // The adapter is attached before any data arrives; the network load and the loader fill it
        // later, in either order.
        mFiltersRv.setAdapter(mStoreFiltersAdapter);

        // The network load starts before the loader is initialised, and neither waits for the
        // other.
        loadData();

        getLoaderManager().initLoader(USER_FILTERS_LOADER_ID, Bundle.EMPTY, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports the screen with the category name on every resume, not only on creation.
        mAnalyticsManager.screenFiltersInCategory(mFilterStoreCategory.getName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar's home button acts like back.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void loadData() {
        // Loading shows first; a successful request replaces the adapter's filters and shows the
        // content, and a failure is logged and shows the error state.
        showLoading();

        mSubscription = mNetworkManager.getFiltersInStoreCategory(mFilterStoreCategory)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<FilterDTO>>() {
                    @Override
                    public void call(List<FilterDTO> filterDTOList) {
                        mStoreFiltersAdapter.swapFilters(filterDTOList);
                        showContent();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        Log.e(TAG, "load data error", error);
                        showError();
                    }
                });
    }

    @Override
    protected void showContentView() {
        mFiltersRv.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideContentView() {
        mFiltersRv.setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case USER_FILTERS_LOADER_ID:
                // Matches every user filter except those typed TEMP, compared through the enum's
                // toString.
                return new CursorLoader(this, DalmenixContentProvider.USER_FILTERS_URI,
                        null, "_type != ?",
                        new String[]{Filter.Type.TEMP.toString()}, null);
            default:
                throw new IllegalArgumentException("wrong loader id");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case USER_FILTERS_LOADER_ID:
                // Builds a fresh list on each load; an empty cursor yields an empty list, which
                // still replaces the adapter's previous user filters.
                List<UserFilter> userFilters = new ArrayList<>();
                if (data.moveToFirst()) {
                    do {
                        UserFilter userFilter = UserFilter.fromCursor(data);
                        userFilters.add(userFilter);
                    } while (data.moveToNext());
                }
                mStoreFiltersAdapter.swapUserFilters(userFilters);
                break;
            default:
                throw new IllegalArgumentException("wrong loader id");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // left blank
    }

    @Override
    protected void createComponentAndInjectActivity() {
        DaggerFiltersInCategoryActivity_ActivityComponent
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
        void inject(FiltersInCategoryActivity activity);
    }

}
