/*
 * Tests FiltersManager against the content provider and the backend. Adding the built-in filters
 * twice must leave three BUILT_IN rows. Next, a new user is logged in, three filters are put on
 * that user's list on the backend, and local filters are added with mixed types.
 * requestUserFiltersSync must then make local filters follow the server list, while the built-in
 * ones stay as they are.
 */
package com.dalmenix.app.data;

import static com.dalmenix.app.data.DataTestSupport.await;
import static com.dalmenix.app.data.filters.Filter.Type.*;
import static org.junit.Assert.*;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.data.entity.FilterDTO;
import com.dalmenix.app.data.entity.UserFilter;
import com.dalmenix.app.data.entity.retrofit.RequestPutFilterToUserFilters;
import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.db.DalmenixContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FiltersManagerTest {
    private final ApplicationComponent mC = DalmenixApplication.getComponent(RuntimeEnvironment.getApplication());
    private final FiltersManager mFm = mC.filtersManager();

    private void add(String id, Filter.Type type) {
        FilterDTO dto = new FilterDTO();
        dto.setFilterId(id);
        mFm.addUserFilter(dto, type);
    }

    private UserFilter get(String id) {
        return mFm.getUserFilterByFilterId(id);
    }

    @Test
    public void builtInFiltersAndUserFiltersSyncFollowTheirSources() throws Exception {
        mFm.addBuildInFilters();
        // The second call shows the built-in set is not duplicated: there are still three rows
        // after both calls.
        mFm.addBuildInFilters();
        assertEquals(3, mC.contentResolver().query(DalmenixContentProvider.USER_FILTERS_URI,
                null, "_type = 'BUILT_IN'", null, null).getCount());
        assertEquals("Sepia", get("filter_original").getCoreFilters().get(0).getSettings().get(0).getOptions().get(1).getName());
        assertTrue(get("filter_cat_mask").hasSound());

        DataTestSupport.login(mC.preferences(), DataTestSupport.newPhone());
        for (String id : new String[]{"cat_ears", "mustache", "sunglasses"}) {
            mC.dalmenixApiService().putFilterToUserFilters(new RequestPutFilterToUserFilters(id)).toBlocking().single();
        }
        add("cat_ears", FROM_STORE);
        add("mustache", TEMP);
        add("gone", FROM_STORE);
        // Adding cat_ears again as TEMP leaves it FROM_STORE, as asserted below. A TEMP filter
        // such as mustache is hidden from the camera.
        add("cat_ears", TEMP);
        assertFalse(get("mustache").isVisibleOnCamera());
        assertEquals(FROM_STORE, get("cat_ears").getType());
        mFm.requestUserFiltersSync();
        // gone is not on the server list, so the sync turns it into TEMP; the test waits on that
        // change.
        await(() -> get("gone").getType() == TEMP);
        assertEquals("Cat ears", get("cat_ears").getName());
        // mustache is on the server list, so it becomes FROM_STORE and visible. sunglasses was
        // never added locally, yet it arrives as FROM_STORE, NOT_LOADED, version 2.
        assertTrue(get("mustache").getType() == FROM_STORE && get("mustache").isVisibleOnCamera());
        UserFilter d = get("sunglasses");
        assertEquals(FROM_STORE + " NOT_LOADED 2", d.getType() + " " + d.getStatus() + " " + d.getVersion());
        assertEquals(BUILT_IN, get("filter_cat_mask").getType());
    }
}
