/*
 * Decides how filters are ordered and which built-in filters are shown, using a group order and a
 * built-in filter order that the backend supplies. The constructor applies the order cached in
 * DalmenixPreferences, so sorting works before any network call.
 * syncFiltersOrderWithBackendIfNeeded later fetches a fresh order, applies it through
 * processResponse, and caches it with a timestamp. sortFunction and filterFunction both read the
 * fields that processResponse overwrites.
 */
package com.dalmenix.app.data;

import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.entity.retrofit.ResponseFiltersOrder;
import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.net.NetworkManager;

import java.util.List;

import javax.inject.Inject;

import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class FiltersOrderer {
    /**
     * Group ranks used by sortFunction, where a lower rank sorts first. The defaults put built-in
     * filters first, store filters second and the store icon last, until processResponse replaces
     * them.
     */
    private int mStoreIconIndex = 3;
    private int mStoreFiltersIndex = 2;
    private int mPreInstalledFiltersIndex = 1;
    private boolean mIsSyncing;
    /**
     * Null until a response is applied. Both functions treat null as no constraint.
     */
    private List<String> mPreInstalledFiltersOrder;

    private DalmenixPreferences mDalmenixPreferences;
    private NetworkManager mNetworkManager;

    @Inject
    public FiltersOrderer(NetworkManager networkManager, DalmenixPreferences dalmenixPreferences) {
        mDalmenixPreferences = dalmenixPreferences;
        mNetworkManager = networkManager;
        processResponse(mDalmenixPreferences.getFiltersAndGroupsOrder());
    }

    public final Func2<Filter, Filter, Integer> sortFunction = new Func2<Filter, Filter, Integer>() {
        @Override
        public Integer call(final Filter filter1, final Filter filter2) {
            // Filters compare by group rank first, and within one group by their position in the
            // built-in order list. indexOf returns -1 for an id that is not listed, so unlisted
            // filters sort before listed ones. For example, ids at positions 2 and 0 give 2 - 0 =
            // 2, which puts the second filter first.
            final int group1Index = getGroupIndexByFilterType(filter1.getType());
            final int group2Index = getGroupIndexByFilterType(filter2.getType());
            if (group1Index != group2Index) {
                return group1Index - group2Index;
            } else if (mPreInstalledFiltersOrder != null) {
                return mPreInstalledFiltersOrder.indexOf(filter1.getFilterId()) - mPreInstalledFiltersOrder.indexOf(filter2.getFilterId());
            }
            return 0;
        }
    };

    public final Func1<Filter, Boolean> filterFunction = new Func1<Filter, Boolean>() {
        @Override
        public Boolean call(final Filter filter) {
            // Keeps every filter that is not built-in. A built-in filter passes only if no order
            // is known or its id appears in the list.
            return mPreInstalledFiltersOrder == null
                    || filter.getType() != Filter.Type.BUILT_IN
                    || mPreInstalledFiltersOrder.contains(filter.getFilterId());
        }
    };

    private int getGroupIndexByFilterType(final Filter.Type filterType) {
        switch (filterType) {
            case STORE_ICON:
                return mStoreIconIndex;
            case FROM_STORE:
                return mStoreFiltersIndex;
            case BUILT_IN:
                return mPreInstalledFiltersIndex;
            default:
                // Any other type cannot be ranked, so it makes the sort throw.
                throw new IllegalArgumentException("Unsupported filter type " + filterType);
        }
    }

    public void syncFiltersOrderWithBackendIfNeeded() {
        // Starts a fetch only when none is running and the last sync is at least
        // FILTERS_ORDER_SYNC_PERIOD old. A stored 0, meaning never synced, makes the left side
        // equal the period alone.
        if (!mIsSyncing && mDalmenixPreferences.getLastSyncTimeFiltersAndGroupsOrder() + Config.BACKEND.FILTERS_ORDER_SYNC_PERIOD
                <= System.currentTimeMillis()) {
            mIsSyncing = true;
            mNetworkManager.getFiltersOrder()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Subscriber<ResponseFiltersOrder>() {
                        @Override
                        public void onCompleted() {
                            mIsSyncing = false;
                        }

                        @Override
                        public void onError(Throwable e) {
                            // An error clears the flag without stamping the time, so the next call
                            // tries again.
                            mIsSyncing = false;
                        }

                        @Override
                        public void onNext(ResponseFiltersOrder responseFiltersOrder) {
                            // The new order is applied in memory first, then cached and
                            // time-stamped so that a restart reuses it.
                            processResponse(responseFiltersOrder);
                            mDalmenixPreferences.saveFiltersAndGroupsOrder(responseFiltersOrder);
                            mDalmenixPreferences.setLastSyncTimeFiltersAndGroupsOrder(System.currentTimeMillis());
                        }
                    });
        }
    }

    private void processResponse(ResponseFiltersOrder responseFiltersOrder) {
        if (responseFiltersOrder != null) {
            final List<String> groupsOrder = responseFiltersOrder.getGroupsOrder();
            // Ranks are list positions plus one; for example, ["storeIcon", "preinstalledFilters",
            // "storeFilters"] gives ranks 1, 2 and 3. Unknown names are ignored, and a group
            // missing from the list keeps its previous rank.
            for (int groupIndex = 0; groupIndex < groupsOrder.size(); groupIndex ++) {
                final String group = groupsOrder.get(groupIndex);
                switch (group) {
                    case "storeIcon":
                        mStoreIconIndex = groupIndex + 1;
                        break;
                    case "storeFilters":
                        mStoreFiltersIndex = groupIndex + 1;
                        break;
                    case "preinstalledFilters":
                        mPreInstalledFiltersIndex = groupIndex + 1;
                        break;
                }
            }
            mPreInstalledFiltersOrder = responseFiltersOrder.getPreinstalledFiltersOrder();
        }
    }

}
