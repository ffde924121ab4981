/*
 * Tests the camera's filter list. order runs a list through FiltersOrderer's filter and sort
 * functions with RxJava and returns the ids. With no saved order, built-in filters come first,
 * then store filters, then the store icon. Once a server order is saved, groups follow it and
 * built-in filters it does not name are dropped. The FiltersData test tracks which filter is
 * selected as the list and the last choice change. The third test checks that a UserFilter
 * survives a Parcel round trip.
 */
package com.dalmenix.app.data;

import static com.dalmenix.app.data.filters.Filter.Type.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.data.entity.UserFilter;
import com.dalmenix.app.data.entity.retrofit.ResponseFiltersOrder;
import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.data.filters.gson.CoreFilter;
import com.dalmenix.app.data.filters.gson.Option;
import com.dalmenix.app.data.filters.gson.Setting;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;

/** FiltersOrderer and FiltersData: the camera's filter list order and its selected filter. */
@RunWith(RobolectricTestRunner.class)
public class FiltersListTest {
    private final ApplicationComponent mC = DalmenixApplication.getComponent(RuntimeEnvironment.getApplication());

    /**
     * The filter's one core effect, "Post", has an effectId setting whose value selects an option:
     * 0 is "No effect" and 1 is "Sepia".
     */
    private static UserFilter filter(String id, Filter.Type type, int postEffect) {
        UserFilter f = new UserFilter();
        f.setFilterId(id);
        f.setName("Filter " + id);
        f.setType(type);
        f.setEffects(asList(new CoreFilter("Post", asList(new Setting("effectId", postEffect,
                asList(new Option("No effect", "none"), new Option("Sepia", "sepia")))), null)));
        return f;
    }

    private static List<String> order(FiltersOrderer orderer, List<Filter> filters) {
        List<String> ids = new ArrayList<>();
        for (Filter f : Observable.from(filters).filter(orderer.filterFunction)
                .toSortedList(orderer.sortFunction).toBlocking().single()) {
            ids.add(f.getFilterId());
        }
        return ids;
    }

    @Test
    public void ordererSortsByGroupRankThenServerOrderAndDropsUnlistedBuiltIns() {
        List<Filter> filters = asList(Filter.OPEN_AVATAR_STORE, filter("s", FROM_STORE, 0), filter("y", BUILT_IN, 0),
                filter("z", BUILT_IN, 0), filter("x", BUILT_IN, 0));
        // In the default order the built-ins keep their input order y, z, x, then the store filter
        // comes, then the store icon.
        assertEquals(asList("y", "z", "x", "s", "open_avatar_store"), order(mC.filtersOrderer(), filters));
        // The saved group order puts the store icon first, then store filters, then preinstalled
        // ones. Only x and y are in the filter order, so z is dropped and x comes before y.
        mC.preferences().saveFiltersAndGroupsOrder(new ResponseFiltersOrder(
                asList("storeIcon", "storeFilters", "preinstalledFilters"), asList("x", "y")));
        // A new orderer over the same preferences is what applies the saved order here.
        FiltersOrderer ordered = new FiltersOrderer(mC.networkManager(), mC.preferences());
        assertEquals(asList("open_avatar_store", "s", "x", "y"), order(ordered, filters));
    }

    @Test
    public void dataDefaultFilterSkipsStoreIconAndPostNameNeedsAnEffect() {
        DalmenixPreferences prefs = mC.preferences();
        FiltersData data = new FiltersData(prefs);
        final int[] notified = {0};
        data.getFiltersObservable().addObserver((observable, arg) -> notified[0]++);
        // With no filters yet, no filter is chosen.
        data.setDefaultFilterIfNeeded();
        assertNull(prefs.getLastFilterId());
        UserFilter b = filter("b", BUILT_IN, 0);
        data.swapFilters(asList(Filter.OPEN_AVATAR_STORE, filter("a", BUILT_IN, 1), b));
        data.setDefaultFilterIfNeeded();
        assertEquals(2, notified[0]);
        // The default skips the store icon at position 0 and picks a at position 1. Its effectId
        // of 1 gives the post name Sepia.
        assertEquals(1, data.getSelectedFilterPosition());
        assertEquals("Filter a", data.getLastFilterName());
        assertEquals("Sepia", data.getLastPostFilterName());
        // Once a filter has been chosen, setDefaultFilterIfNeeded keeps it. b's effect option 0,
        // "No effect", yields a null post name.
        data.setLastFilter(b);
        data.setDefaultFilterIfNeeded();
        assertEquals("b", data.getLastFilterId());
        assertNull(data.getLastPostFilterName());
        // With only the store icon left, the default falls back to it.
        data.swapFilters(Collections.<Filter>singletonList(Filter.OPEN_AVATAR_STORE));
        data.setDefaultFilterIfNeeded();
        assertEquals("open_avatar_store", prefs.getLastFilterId());
    }

    @Test
    public void parcelledFilterKeepsTypeAndEffects() {
        UserFilter f = filter("p", FROM_STORE, 1);
        f.setStatus(UserFilter.Status.LOADED);
        // The filter is written to the parcel, the read position is rewound to 0 and a copy is
        // read through CREATOR. Comparing toContentValues covers type, status and effects as far
        // as those values hold them.
        Parcel parcel = Parcel.obtain();
        f.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        UserFilter copy = UserFilter.CREATOR.createFromParcel(parcel);
        assertEquals(f.toContentValues(), copy.toContentValues());
    }
}
