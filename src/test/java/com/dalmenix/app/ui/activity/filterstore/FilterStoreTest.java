/*
 * Runs the filter store through Robolectric against the backend's catalog and FiltersManager.
 * ShadowDownloadManager only records requests, so complete() acts as the download manager: it
 * writes the file a request names, sets the request's status and broadcasts
 * ACTION_DOWNLOAD_COMPLETE. It then waits for the filter to leave LOADING. start() and grid() open
 * each next screen from the intent the previous one recorded, and item() lays out a RecyclerView
 * so its tiles exist. The tests cover the path from the store index to the camera, a failed and
 * then retried download with a crafted archive, and the error view for an unknown category.
 */
package com.dalmenix.app.ui.activity.filterstore;

import static com.dalmenix.app.data.DataTestSupport.await;
import static com.dalmenix.app.data.entity.UserFilter.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.DataTestSupport;
import com.dalmenix.app.data.FiltersData;
import com.dalmenix.app.data.FiltersManager;
import com.dalmenix.app.data.entity.FilterDTO;
import com.dalmenix.app.data.entity.FilterStoreCategory;
import com.dalmenix.app.data.entity.retrofit.ResponseGetFilterFiles;
import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.ui.activity.CameraActivity;
import com.dalmenix.app.ui.activity.auth.SendCodeActivity;
import com.dalmenix.core.LSCoreManager;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilterStoreTest {
    private final ApplicationComponent mC = DalmenixApplication.getComponent(RuntimeEnvironment.getApplication());
    private final FiltersManager mFm = mC.filtersManager();
    private final ShadowDownloadManager mDm = shadowOf(mC.downloadManager());

    @Before
    public void useUpDownloadIdZero() {
        // Enqueued before the app runs, so this throwaway request is the first one the shadow
        // records and the app's downloads come after it. It is one of the two requests counted in
        // the first test.
        mC.downloadManager().enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/")));
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    private static <T extends Activity> T start(Class<T> type, Activity from) {
        // Builds the activity that from last started, using its recorded intent, and runs it
        // through setup to resumed.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static RecyclerView grid(StoreIndexActivity index, ListView lv, int position) throws Exception {
        // The adapter position also serves as the item id here.
        lv.performItemClick(null, position, position);
        RecyclerView rv = start(FiltersInCategoryActivity.class, index).findViewById(R.id.rc_filters);
        await(() -> rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    private static View item(RecyclerView rv, int position) {
        // Measures the list at 480x800 and lays it out by hand so that view holders exist.
        // findViewHolderForAdapterPosition gives null for a position that was not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Does the download manager's part: writes the file (or fetches the link), sets the status, reports completion. */
    private void complete(String filterId, int status, byte[] body) throws Exception {
        long id = mFm.getUserFilterByFilterId(filterId).getDownloadId();
        ShadowDownloadManager.ShadowRequest req = shadowOf(mDm.getRequest(id));
        // With a null body, the archive is fetched over HTTP from the request's URI. A body that
        // is given is written as is, so a test can avoid a URI that nothing serves.
        Files.write(new File(req.getDestination().getPath()).toPath(),
                body != null ? body : new URL(req.getUri().toString()).openStream().readAllBytes());
        req.setStatus(status);
        mC.context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Returns only after the filter's status has moved off LOADING, for example to LOADED or
        // NOT_LOADED.
        await(() -> mFm.getUserFilterByFilterId(filterId).getStatus() != LOADING);
    }

    @Test
    public void indexToCategoryToDetailsThenGetLogsInDownloadsUnpacksAndOpensInCamera() throws Exception {
        StoreIndexActivity index = Robolectric.setupActivity(StoreIndexActivity.class);
        ListView lv = index.findViewById(R.id.lv_store_index);
        // The catalog has six categories. The test checks the names at positions 3 and 5, then
        // opens position 0, which holds three filters, and position 2, which holds two.
        await(() -> lv.getAdapter().getCount() == 6);
        assertEquals("Cool", ((FilterStoreCategory) lv.getAdapter().getItem(3)).getName());
        assertEquals("New", ((FilterStoreCategory) lv.getAdapter().getItem(5)).getName());
        assertEquals(3, grid(index, lv, 0).getAdapter().getItemCount());
        RecyclerView funny = grid(index, lv, 2);
        assertEquals(2, funny.getAdapter().getItemCount());
        item(funny, 0).performClick();

        Intent detailsIntent = shadowOf((Activity) funny.getContext()).getNextStartedActivity();
        ActivityController<FilterDetailsActivity> dc = Robolectric.buildActivity(FilterDetailsActivity.class, detailsIntent).setup();
        FilterDetailsActivity details = dc.get();
        assertEquals("Cat ears", ((TextView) details.findViewById(R.id.tv_filter_name)).getText().toString());
        // Getting a filter while logged out starts SendCodeActivity for a result. The test logs in
        // through DataTestSupport itself and returns RESULT_OK with no data.
        details.findViewById(R.id.tv_action).performClick();
        ShadowActivity.IntentForResult login = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(SendCodeActivity.class.getName(), login.intent.getComponent().getClassName());
        DataTestSupport.login(mC.preferences(), DataTestSupport.newPhone());
        shadowOf(details).receiveResult(login.intent, Activity.RESULT_OK, null);
        dc.pause().resume();
        await(details::isFinishing);

        URLConnection mine = new URL(Config.BACKEND.ENDPOINT + "/store/me/avatars").openConnection();
        mine.setRequestProperty("Authorization", mC.preferences().getUserAuthToken());
        // The server's list of this user's filters must now hold cat_ears.
        assertTrue(new String(mine.getInputStream().readAllBytes()).contains("\"cat_ears\""));
        // There are two requests: the throwaway one from @Before and the cat_ears archive.
        assertEquals(2, mDm.getRequestCount());
        assertEquals(LOADING, mFm.getUserFilterByFilterId("cat_ears").getStatus());
        complete("cat_ears", DownloadManager.STATUS_SUCCESSFUL, null);
        assertEquals(LOADED, mFm.getUserFilterByFilterId("cat_ears").getStatus());
        // Unpacking puts the archive's files under LSCoreManager.sResourcesPath/filters/ID.
        assertTrue(new File(LSCoreManager.sResourcesPath + "/filters/cat_ears/mask.png").exists());
        // The grid tile opened earlier must switch its mark to the loaded text without being
        // reopened.
        await(() -> details.getString(R.string.STORE_FILTER_LOADED).equals(
                ((TextView) item(funny, 0).findViewById(R.id.tv_store_filter_mark)).getText().toString()));

        // A second details screen, built from the same intent, must now offer OPEN instead of
        // getting the filter again.
        FilterDetailsActivity open = Robolectric.buildActivity(FilterDetailsActivity.class, detailsIntent).setup().get();
        TextView action = open.findViewById(R.id.tv_action);
        await(() -> open.getString(R.string.OPEN).equals(action.getText().toString()));
        action.performClick();
        // CameraActivity keeps its FiltersData in the private mFiltersData field. The opened
        // filter must become its last filter id.
        FiltersData shown = ReflectionHelpers.getField(start(CameraActivity.class, open), "mFiltersData");
        await(() -> "cat_ears".equals(shown.getLastFilterId()));
    }

    @Test
    public void failedDownloadCanBeRetriedAndEntriesOutsideTheFolderAreNotWritten() throws Exception {
        FilterDTO dto = new FilterDTO();
        dto.setFilterId("mustache");
        dto.setVersion(1);
        // complete() is always given a body in this test, so this archive URL is never fetched.
        ResponseGetFilterFiles files = new ResponseGetFilterFiles("http://127.0.0.1/none.zip", null);
        mFm.addUserFilter(dto, Filter.Type.FROM_STORE);
        // The first call starts a download and returns true. The second call, made while the
        // filter is LOADING, is refused with false.
        assertTrue(mFm.downloadFilter(dto, files, false));
        assertFalse(mFm.downloadFilter(dto, files, false));
        // A failed download with an empty file must leave the filter NOT_LOADED, from which
        // downloadFilter accepts it again.
        complete("mustache", DownloadManager.STATUS_FAILED, new byte[0]);
        assertEquals(NOT_LOADED, mFm.getUserFilterByFilterId("mustache").getStatus());

        assertTrue(mFm.downloadFilter(dto, files, false));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Each entry holds one byte. mask.png belongs in the filter's folder. The entry that
            // climbs out with ../ would land in a sibling mustache2 folder, and it must not be
            // written.
            for (String name : new String[]{"mask.png", "../mustache2/evil.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(1);
            }
        }
        complete("mustache", DownloadManager.STATUS_SUCCESSFUL, bytes.toByteArray());
        assertEquals(LOADED, mFm.getUserFilterByFilterId("mustache").getStatus());
        assertTrue(new File(LSCoreManager.sResourcesPath + "/filters/mustache/mask.png").exists());
        assertFalse(new File(LSCoreManager.sResourcesPath + "/filters/mustache2/evil.png").exists());
    }

    @Test
    public void unknownCategoryShowsErrorAndRetryLoadsAgain() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        // Category id 999 is not in the catalog, so the backend answers 404 and the screen is
        // expected to show its error view.
        FiltersInCategoryActivity.showActivity(host, new FilterStoreCategory(999, "None", null));
        FiltersInCategoryActivity screen = start(FiltersInCategoryActivity.class, host);
        View error = screen.findViewById(R.id.store_error);
        await(() -> error.getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.store_retry).performClick();
        // Retry switches to the loading view straight away, before the second load fails again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.store_loading).getVisibility());
        await(() -> error.getVisibility() == View.VISIBLE);
    }
}
