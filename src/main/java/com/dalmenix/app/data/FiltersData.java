/*
 * Holds the current filter list and tracks the last selected filter, whose id is stored in
 * DalmenixPreferences. Lookups scan the list for the filter with the stored id, so they return
 * null or -1 until swapFilters supplies a list that contains it. Swapping the list and changing
 * the selection both notify observers of the java.util.Observable returned by
 * getFiltersObservable, with no argument.
 */
package com.dalmenix.app.data;

import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.data.filters.gson.CoreFilter;
import com.dalmenix.app.data.filters.gson.Option;
import com.dalmenix.app.data.filters.gson.Setting;

import java.util.Collections;
import java.util.List;
import java.util.Observable;

import javax.inject.Inject;

public class FiltersData {
    private static final int DEFAULT_FILTER_POSITION = 0;
    public static final String TAG = FiltersData.class.getName();

    private final DalmenixPreferences mPrefs;
    /**
     * Starts empty so that lookups made before the first swapFilters find nothing instead of
     * failing.
     */
    private List<Filter> mFilters = Collections.emptyList();
    private Observable mFiltersObservable;

    @Inject
    public FiltersData(DalmenixPreferences preferences) {
        // notifyObservers only reaches observers after setChanged, which is protected.
        mFiltersObservable = new Observable() {
            @Override
            public void notifyObservers(Object arg) {
                setChanged();
                super.notifyObservers(arg);
            }
        };
        mPrefs = preferences;
    }

    public void setLastFilter(Filter filter) {
        setLastFilter(filter.getFilterId());
    }

    public void setLastFilter(String filterId) {
        // The id is stored even when no filter in the current list has it.
        mPrefs.setLastFilterId(filterId);
        mFiltersObservable.notifyObservers();
    }

    public Filter getLastFilter() {
        Filter lastFilter = null;
        for (int i = 0; i < mFilters.size(); ++i) {
            Filter f = mFilters.get(i);
            if (f.getFilterId().equals(mPrefs.getLastFilterId())) {
                lastFilter = f;
                break;
            }
        }
        return lastFilter;
    }

    public String getLastFilterName() {
        String response = null;
        for (int i = 0; i < mFilters.size(); ++i) {
            Filter f = mFilters.get(i);
            if (f.getFilterId().equals(mPrefs.getLastFilterId())) {
                response = f.getName();
                break;
            }
        }
        return response;
    }

    /**
     * Looks for the first "effectId" setting in the last filter whose selected index is above zero
     * and inside the option list, and returns that option's name. An index of 0, or a missing
     * setting, makes it keep searching, and it returns null if nothing matches.
     */
    public String getLastPostFilterName() {
        for (int i = 0; i < mFilters.size(); ++i) {
            Filter f = mFilters.get(i);
            if (f.getFilterId().equals(mPrefs.getLastFilterId())) {
                for(CoreFilter filter :  f.getCoreFilters()) {
                    for(Setting setting : filter.getSettings()) {
                        if("effectId".equals(setting.getName())) {
                            int index = setting.getSelectedIndex();
                            List<Option> options = setting.getOptions();
                            if (index> 0 && index < options.size()) {
                                return options.get(index).getName();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean isLastFilterCharacter() {
        return false;
    }

    public void swapFilters(List<Filter> filters) {
        // The list is kept as given, not copied, so later changes the caller makes to it show
        // through here.
        mFilters = filters;
        mFiltersObservable.notifyObservers();
    }

    public Observable getFiltersObservable() {
        return mFiltersObservable;
    }

    public List<Filter> getFilters() {
        return mFilters;
    }

    public String getLastFilterId() {
        Filter filter = getLastFilter();
        return filter != null ? filter.getFilterId() : null;
    }

    public int getSelectedFilterPosition() {
        for (int i = 0; i < getFilters().size(); i++) {
            // getLastFilterId scans the list again on every iteration. The result is the index of
            // the match, or -1 when nothing matches or the list is empty.
            if (getFilters().get(i).getFilterId().equals(getLastFilterId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips a store-icon entry at the default position. With [store icon, A, B] it returns A. With
     * only [store icon], the position wraps back to 0 and the store icon itself is returned.
     */
    private Filter getDefaultFilter() {
        if (mFilters.size() > 0) {
            int position = DEFAULT_FILTER_POSITION;
            Filter filter = mFilters.get(position);
            if (filter.getType() == Filter.Type.STORE_ICON) {
                position++;
                if (position >= mFilters.size()){
                    position = 0;
                }
                filter = mFilters.get(position);
            }
            return filter;
        } else {
            return null;
        }
    }

    /**
     * Acts only when the stored id matches no filter in the current list, so it belongs after
     * swapFilters. Setting the default also notifies observers.
     */
    public void setDefaultFilterIfNeeded() {
        if (getLastFilter() == null) {
            Filter defaultFilter = getDefaultFilter();
            if (defaultFilter != null) {
                setLastFilter(defaultFilter);
            }
        }
    }
}
