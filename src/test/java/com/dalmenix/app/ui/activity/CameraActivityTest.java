/*
 * Drives CameraActivity under Robolectric with two shadow cameras, the built-in filters and a
 * fresh filter-order sync time. Synthetic NV21 preview frames are fed straight into the activity's
 * preview callback. The tests check the filter list order and the persisted selection, photo
 * capture to JPEG, video recording with its 15-second limit, and the cleanup of cancelled
 * recordings. They also check that Hints popups are tall enough for wrapped text. The click
 * helpers idle the main looper so that posted work finishes before each assertion. preview waits
 * for OutgoingMessageActivity and returns the MessageInfo it was given.
 */
package com.dalmenix.app.ui.activity;

import static com.dalmenix.app.data.DataTestSupport.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.data.entity.MessageInfo;
import com.dalmenix.app.data.entity.UserFilter;
import com.dalmenix.app.data.entity.retrofit.ResponseFiltersOrder;
import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.ui.widget.Hints;
import com.dalmenix.app.ui.activity.messages.outgoing.OutgoingMessageActivity;
import com.dalmenix.app.video.MjpegAviWriter;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    private final ApplicationComponent mC = DalmenixApplication.getComponent(RuntimeEnvironment.getApplication());
    /**
     * Capture files land in this folder; the cancel test compares its entry count before and
     * after.
     */
    private final File mCaptured = new File(mC.publicFolder(), "captured");

    @Before
    public void setUp() {
        // ButterKnife's debounce clears this static flag after a click until a posted reset runs.
        // Starting from true lets the first click register.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // Camera id 0 gets facing 1 (front) and id 1 gets facing 0 (back) in
        // android.hardware.Camera's constants, so after a switch the test expects id 1 to be
        // opened.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = 1 - facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        mC.filtersManager().addBuildInFilters();
        // A recent sync time keeps a resume from fetching the order again. The first test sets it
        // to zero to force a fetch.
        mC.preferences().setLastSyncTimeFiltersAndGroupsOrder(System.currentTimeMillis());
    }

    private ActivityController<CameraActivity> start(int requestCode) throws Exception {
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra(CameraActivity.REQUEST_CODE, requestCode)).setup();
        // setup() can return before the filters finish loading. Waiting for a last filter makes
        // sure the list and the selection exist.
        await(() -> c.get().mFiltersData.getLastFilter() != null);
        return c;
    }

    private static void frame(CameraActivity a) {
        // An NV21 frame is a 640×480 luma plane followed by half as many bytes of interleaved
        // chroma: 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 120);
        // Luma is 120, and every chroma byte is 200, well away from the neutral 128, so the raw
        // frame is strongly tinted rather than grey.
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 200);
        ((Camera.PreviewCallback) a.mTextureVideoInputSource).onPreviewFrame(nv21, null);
    }

    private static void click(View view) {
        view.performClick();
        // Idling runs the handlers the click posted, including the debounce reset, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(RecyclerView list, int position) {
        // Idling first lets the RecyclerView lay out its children; otherwise
        // findViewHolderForAdapterPosition can return null.
        shadowOf(Looper.getMainLooper()).idle();
        click(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static List<String> ids(CameraActivity a) {
        List<String> ids = new ArrayList<>();
        for (Filter f : a.mFiltersData.getFilters()) {
            ids.add(f.getFilterId());
        }
        return ids;
    }

    private static MessageInfo preview(Activity a) throws Exception {
        // Capture finishes asynchronously, so this waits for a started activity. The MessageInfo
        // extra key is the activity's class name plus ".extra.messageInfo".
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OutgoingMessageActivity.class.getName(), next.getComponent().getClassName());
        return (MessageInfo) next.getSerializableExtra(OutgoingMessageActivity.class.getName() + ".extra.messageInfo");
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void filtersLoadInSavedOrderWithStoreItemDefaultActivatedAndTapStored() throws Exception {
        UserFilter store = new UserFilter();
        store.setFilterId("s1");
        store.setName("Store one");
        store.setType(Filter.Type.FROM_STORE);
        store.setStatus(UserFilter.Status.LOADED);
        store.setVisibleOnCamera(true);
        mC.contentResolver().insert(DalmenixContentProvider.USER_FILTERS_URI, store.toContentValues());
        // s2 is the same filter stored again under another id and marked NOT_LOADED. Only the
        // loaded s1 is expected in the list.
        store.setFilterId("s2");
        store.setStatus(UserFilter.Status.NOT_LOADED);
        mC.contentResolver().insert(DalmenixContentProvider.USER_FILTERS_URI, store.toContentValues());
        // The saved order puts the store icon first, then the store filters, then the preinstalled
        // filters in the listed order.
        mC.preferences().saveFiltersAndGroupsOrder(new ResponseFiltersOrder(
                asList("storeIcon", "storeFilters", "preinstalledFilters"), asList("filter_old_film", "filter_original")));

        ActivityController<CameraActivity> c = start(0);
        CameraActivity a = c.get();
        // s2 is absent because it is not loaded. filter_cat_mask is absent because the saved order
        // does not name it.
        assertEquals(asList("open_avatar_store", "s1", "filter_old_film", "filter_original"), ids(a));
        // With no earlier choice, the store filter s1 becomes the activated one and is persisted.
        assertEquals("s1", mC.preferences().getLastFilterId());
        assertEquals("Store one", text(a, R.id.filter_name_view));

        // Position 2 is filter_old_film in the list above. Tapping it persists the choice and
        // turns off the selection tip.
        tap(a.mFiltersList, 2);
        assertEquals("filter_old_film", mC.preferences().getLastFilterId());
        assertFalse(mC.preferences().shouldShowFilterSelectionTip());
        assertEquals("Old Film", text(a, R.id.filter_name_view));
        assertEquals(a.getString(R.string.hint_filter_old_film), text(a, R.id.filter_hint_view));

        click(a.findViewById(R.id.top_bar_switch_camera_btn));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        ContentValues cv = new ContentValues();
        cv.put("_status", "InDownloaded");
        mC.contentResolver().insert(DalmenixContentProvider.INCOMING_MESSAGES_URI, cv);
        // After one row with this status is inserted, the bottom badge must show 1.
        await(() -> "1".equals(text(a, R.id.bottom_messages_count)));

        // A zero sync time makes the next resume fetch the order from the backend. The new order
        // only shows after the following resume, which is why there are two pause-resume cycles.
        mC.preferences().setLastSyncTimeFiltersAndGroupsOrder(0);
        c.pause().resume();
        await(() -> mC.preferences().getLastSyncTimeFiltersAndGroupsOrder() > 0);
        c.pause().resume();
        await(() -> ids(a).equals(asList("filter_original", "filter_cat_mask", "filter_old_film", "s1", "open_avatar_store")));
    }

    @Test
    public void photoFailsWithoutFrameThenJpegOfFilteredFrameOpensPreview() throws Exception {
        CameraActivity a = start(0).pause().resume().get();
        // No frame has reached the video source yet, so the capture fails with a toast and the
        // button becomes enabled again.
        click(a.mPicBtn);
        await(() -> a.mPicBtn.isEnabled());
        assertEquals(a.getString(R.string.PHOTO_CAPTURE_ERROR), ShadowToast.getTextOfLatestToast());

        frame(a);
        click(a.findViewById(R.id.bottom_controls_filter_settings));
        // Opens the filter settings and picks the item at position 2. A fresh frame then passes
        // through that setting before capture.
        tap(a.mFilterSettingsList, 2);
        frame(a);
        click(a.mPicBtn);
        File photo = new File(preview(a).getMainFilePath());
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(640, bitmap.getWidth());
        int pixel = bitmap.getPixel(320, 240);
        // The shifts by 16 and 8 take red and green out of the ARGB pixel. Standard YUV conversion
        // of the tinted test frame gives widely different red and green, so values within 8 of
        // each other show the chosen setting reached the saved photo.
        assertTrue(Math.abs((pixel >> 16 & 0xff) - (pixel >> 8 & 0xff)) < 8);
    }

    @Test
    public void takePhotoModeHasNoStoreItemAndReturnsPhotoToCaller() throws Exception {
        // In REQUEST_TAKE_PHOTO mode the photo goes back to the caller instead of opening the
        // preview.
        CameraActivity a = start(CameraActivity.REQUEST_TAKE_PHOTO).get();
        assertFalse(ids(a).contains("open_avatar_store"));
        frame(a);
        click(a.mPicBtn);
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        File photo = new File(shadowOf(a).getResultIntent().getStringExtra(CameraActivity.EXTRA_PHOTO));
        assertTrue(photo.length() > 0);
    }

    @Test
    public void recordingStopsOnTapOrAtLimitAndOpensPreview() throws Exception {
        CameraActivity a = start(0).get();
        frame(a);
        click(a.mRecBtn);
        // While recording, the button reads DONE; the second click stops the recording and opens
        // the preview.
        assertEquals(a.getString(R.string.DONE), a.mRecBtn.getText().toString());
        frame(a);
        click(a.mRecBtn);
        MessageInfo video = preview(a);
        // readFirstFrame decodes the first frame of the written AVI, so the width check covers the
        // real video data.
        Bitmap first = MjpegAviWriter.readFirstFrame(new File(video.getMainFilePath()));
        assertEquals(640, first.getWidth());
        assertTrue(new File(video.getThumbFilePath()).length() > 0);
        assertEquals(a.getString(R.string.rec), a.mRecBtn.getText().toString());

        click(a.mRecBtn);
        frame(a);
        // Advancing 16 seconds passes the 15000 ms limit the progress bar shows. Recording then
        // stops by itself and the preview opens without another click.
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.SECONDS);
        preview(a);
        assertEquals(15000, a.mVideoProgressBar.getMax());
    }

    @Test
    public void cancelledRecordingLeavesNoFiles() throws Exception {
        ActivityController<CameraActivity> c = start(0);
        CameraActivity a = c.get();
        click(a.mRecBtn);
        // Without any frame the recorder does not start.
        assertFalse(a.mRecordingController.isRecording());
        int before = mCaptured.list().length;

        frame(a);
        click(a.mRecBtn);
        assertTrue(a.mRecordingController.isRecording());
        frame(a);
        // Cancelling must delete everything the recording wrote, so the folder count returns to
        // the earlier value.
        click(a.findViewById(R.id.bottom_cancel_record));
        await(() -> a.getString(R.string.rec).equals(a.mRecBtn.getText().toString()));
        assertEquals(before, mCaptured.list().length);

        click(a.mRecBtn);
        assertTrue(a.mRecordingController.isRecording());
        frame(a);
        // Pausing mid-recording must also discard the files and start no preview.
        c.pause();
        await(() -> mCaptured.list().length == before);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Measures the content at exactly the popup's width with unbounded height. The popup must be
     * at least that tall, so no wrapped line is cut off.
     */
    private static void assertFitsHeight(PopupWindow popup, int viewId) {
        View content = popup.getContentView().findViewById(viewId);
        content.measure(View.MeasureSpec.makeMeasureSpec(popup.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED);
        assertTrue(popup.getHeight() >= content.getMeasuredHeight());
    }

    @Test
    public void tipAndToastWrappedToANarrowRootKeepEveryLine() {
        Activity a = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(a);
        View anchor = new View(a);
        root.addView(anchor);
        a.setContentView(root);
        // A 150-pixel-wide root forces the tip text to wrap. The anchor sits 300 pixels down,
        // which leaves room for the popup above it.
        root.layout(0, 0, 150, 400);
        anchor.layout(50, 300, 100, 350);
        assertFitsHeight(Hints.showAbove(a, root, anchor, R.string.TIP_FIRST_MESSAGE), R.id.hint_text_view);
        assertFitsHeight(Hints.showToastAbove(a, root, anchor, R.string.TIP_FIRST_MESSAGE, R.drawable.share_hint),
                R.id.toast_inner_layout);
    }
}
