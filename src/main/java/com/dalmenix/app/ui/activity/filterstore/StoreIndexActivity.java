/*
 * Loads the store index from NetworkManager on an io thread and shows it as one list, using the
 * base class's loading, content and error views. loadData first shows the loading view and keeps
 * the subscription so the base can unsubscribe it in onDestroy. On success it swaps the adapter's
 * rows and shows the list. On error it logs and shows the error view, whose retry button reaches
 * loadData again through onRetry. The adapter flattens the response into header rows and entry
 * rows, and tapping an entry opens FiltersInCategoryActivity for it.
 */
package com.dalmenix.app.ui.activity.filterstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.data.entity.FilterStoreCategory;
import com.dalmenix.app.data.entity.FilterStoreCollection;
import com.dalmenix.app.data.entity.retrofit.ResponseFilterStoreIndex;
import com.dalmenix.app.ui.activity.AbstractActivityComponent;
import com.dalmenix.app.ui.activity.ActivityModule;
import com.dalmenix.app.ui.activity.PerActivityScope;
import com.squareup.picasso.Picasso;

import dagger.Component;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The store's front page: an "all filters" entry, then the categories and the collections from
 * the backend. A tap opens the filters of that entry.
 */
public class StoreIndexActivity extends BaseStoreActivity {

    private static final String TAG = StoreIndexActivity.class.getSimpleName();

    @InjectView(R.id.lv_store_index) ListView mIndexLv;

    /**
     * Created with the activity and reused for every load; swapIndex replaces all of its rows each
     * time.
     */
    private final StoreIndexAdapter mAdapter = new StoreIndexAdapter();

    public static void showActivity(Activity from) {
        from.startActivity(new Intent(from, StoreIndexActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through BaseStoreActivity.setContentView, which wraps this layout in the store
        // frame. It must run before ButterKnife.inject so that mIndexLv can be found.
        setContentView(R.layout.store_index_activity);
        ButterKnife.inject(this);
        setTitle(R.string.STORE_TITLE);

        mIndexLv.setAdapter(mAdapter);
        mIndexLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = mAdapter.getItem(position);
                // Header rows are Strings and the adapter disables them, so only entry rows open a
                // category.
                if (item instanceof FilterStoreCategory) {
                    FiltersInCategoryActivity.showActivity(StoreIndexActivity.this, (FilterStoreCategory) item);
                }
            }
        });

        // Runs on every creation, including after a configuration change; no earlier result is
        // reused.
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAnalyticsManager.screenStoreMain();
    }

    @Override
    protected void onRetry() {
        // Logs the retry, then reloads through the base class, which calls loadData.
        mAnalyticsManager.eventRetryRequestMain();
        super.onRetry();
    }

    @Override
    protected void loadData() {
        // Hides the list and the error view before the request, so a retry from the error view
        // takes it away while loading.
        showLoading();

        // Kept in the base class field so that onDestroy can unsubscribe it and drop a result that
        // arrives after the screen is gone.
        mSubscription = mNetworkManager.getFilterStoreIndex()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ResponseFilterStoreIndex>() {
                    @Override
                    public void call(ResponseFilterStoreIndex index) {
                        // Runs on the main thread because of observeOn, so the adapter and views
                        // can be changed here.
                        mAdapter.swapIndex(index);
                        showContent();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        // Every error, from the network or from parsing, leads to the same error
                        // view with retry.
                        Log.e(TAG, "load store index error", error);
                        showError();
                    }
                });
    }

    @Override
    protected void showContentView() {
        mIndexLv.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideContentView() {
        mIndexLv.setVisibility(View.GONE);
    }

    /**
     * Rows are section titles (String) and entries (FilterStoreCategory; collections are wrapped
     * as categories, as FiltersInCategoryActivity does).
     */
    private class StoreIndexAdapter extends BaseAdapter {
        /**
         * Rebuilt in full by swapIndex; the order of this list is the order of the rows on screen.
         */
        private final List<Object> mItems = new ArrayList<>();

        void swapIndex(ResponseFilterStoreIndex index) {
            mItems.clear();
            // The synthetic all-filters entry always comes first, with ALL_FILTERS_ID and no icon
            // URL. With 2 categories and 3 collections the rows are: all filters, the categories
            // header, 2 categories, the collections header and 3 collections, 8 rows in all. Both
            // headers are added even when a section is empty.
            mItems.add(new FilterStoreCategory(FilterStoreCategory.ALL_FILTERS_ID,
                    getString(R.string.STORE_ALL_FILTERS), null));
            mItems.add(getString(R.string.STORE_CATEGORIES));
            mItems.addAll(index.getCategories());
            mItems.add(getString(R.string.STORE_COLLECTIONS));
            for (FilterStoreCollection collection : index.getCollections()) {
                mItems.add(new FilterStoreCategory(collection));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, not backend ids, so they change when the list is rebuilt.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make ListView recycle header rows only into header rows and entry
            // rows only into entry rows. The casts in getView depend on this.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // 0 marks an entry row and 1 a header row.
            return mItems.get(position) instanceof FilterStoreCategory ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only entry rows are enabled, so header rows do not react to taps.
            return getItemViewType(position) == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = mItems.get(position);
            if (!(item instanceof FilterStoreCategory)) {
                // Any convertView here is a header TextView, because recycling stays within one
                // view type.
                TextView header = (TextView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.store_index_header_item, parent, false));
                header.setText((String) item);
                return header;
            }
            // Entry rows are bound again on every call. Picasso loads into the recycled ImageView,
            // which replaces any earlier request still pending for that view.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.store_index_item, parent, false);
            FilterStoreCategory category = (FilterStoreCategory) item;
            ((TextView) view.findViewById(R.id.tv_store_entry_name)).setText(category.getName());
            ImageView icon = (ImageView) view.findViewById(R.id.iv_store_entry_icon);
            // A null url (the "all filters" entry) just shows the placeholder.
            Picasso.with(StoreIndexActivity.this).load(category.getIconUrl())
                    .placeholder(R.drawable.store_entry_icon_default)
                    .error(R.drawable.store_entry_icon_default)
                    .into(icon);
            return view;
        }
    }

    @Override
    protected void createComponentAndInjectActivity() {
        // Builds the per-activity component and injects this activity, including the
        // mNetworkManager field of BaseStoreActivity.
        DaggerStoreIndexActivity_ActivityComponent
                .builder()
                .applicationComponent(DalmenixApplication.getComponent(this))
                .activityModule(new ActivityModule(this))
                .build()
                .inject(this);
    }

    /**
     * Per-activity Dagger component that only injects StoreIndexActivity.
     */
    @PerActivityScope
    @Component(
            dependencies = ApplicationComponent.class,
            modules = { ActivityModule.class }
    )
    public interface ActivityComponent extends AbstractActivityComponent {
        void inject(StoreIndexActivity activity);
    }
}
