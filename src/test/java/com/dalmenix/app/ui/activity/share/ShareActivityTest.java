/*
 * Tests the share screens with a 4x4 JPEG and a contact "Ann", both written by setUp for each
 * test. The contact goes in through DalmenixContentProvider, so its row id is both its tile id and
 * the _to value of messages sent to it. idle() advances the main looper's clock so that delayed
 * sends run. sentToContact() counts the outgoing rows addressed to the contact. Tiles are found by
 * id rather than by position, and markOf() reads a tile's mark from a freshly made adapter view.
 */
package com.dalmenix.app.ui.activity.share;

import static com.dalmenix.app.data.DataTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.data.entity.AdditionalContact;
import com.dalmenix.app.data.entity.MessageInfo;
import com.dalmenix.app.data.entity.PhotoMessageInfo;
import com.dalmenix.app.data.entity.VideoMessageInfo;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.ui.activity.messages.outgoing.OutgoingMessageActivity;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mPhoto;
    private long mContactId;

    @Before
    public void setUp() throws Exception {
        // Butter Knife's click debounce is static; a test ending before its re-enable post would leave it off.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        mPhoto = new File(mApp.getFilesDir(), "p" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(mPhoto)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues cv = new ContentValues();
        cv.put("_name", "Ann");
        cv.put("_phone", "+79990001122");
        // parseId takes the id from the last path segment of the URI that insert returns.
        mContactId = ContentUris.parseId(mApp.getContentResolver().insert(DalmenixContentProvider.CONTACTS_URI, cv));
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis, running each task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int sentToContact() {
        try (Cursor c = mApp.getContentResolver().query(DalmenixContentProvider.OUTGOING_MESSAGES_URI, null,
                "_to = ?", new String[]{String.valueOf(mContactId)}, null)) {
            return c.getCount();
        }
    }

    private GridView openShare() throws InterruptedException {
        return openShare(new PhotoMessageInfo(mPhoto.getPath()));
    }

    private GridView openShare(MessageInfo info) throws InterruptedException {
        Activity host = Robolectric.setupActivity(Activity.class);
        ShareActivity.showActivity(host, info);
        return grid(Robolectric.buildActivity(ShareActivity.class, shadowOf(host).getNextStartedActivity()).setup().get(),
                R.id.share_contact_list);
    }

    private static GridView grid(Activity activity, int id) throws InterruptedException {
        GridView grid = (GridView) activity.findViewById(id);
        // Waits for a filled adapter whose last tile already has an id of zero or more.
        await(() -> grid.getAdapter().getCount() > 0 && grid.getAdapter().getItemId(grid.getAdapter().getCount() - 1) >= 0);
        return grid;
    }

    /**
     * Finds the tile by id, because positions depend on the tiles placed before the contact. A
     * missing id fails the test with "no tile".
     */
    private static int tap(GridView grid, long id) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == id) {
                grid.performItemClick(null, i, id);
                return i;
            }
        }
        throw new AssertionError("no tile " + id);
    }

    private static int markOf(GridView grid, int position) {
        // Asks the adapter for a new view without one to reuse, so the mark reflects the adapter's
        // state rather than a view on screen.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.share_contact_mark).getVisibility();
    }

    @Test
    public void previewGoesToShareWhereTapSendsAfterDelaySecondTapCancelsAndMoreContactsSends() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        OutgoingMessageActivity.showActivity(host, new PhotoMessageInfo(mPhoto.getPath()));
        Activity preview = Robolectric.buildActivity(OutgoingMessageActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.outgoing_image).getVisibility());
        preview.findViewById(R.id.outgoing_share_btn).performClick();
        Intent next = shadowOf(preview).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, next).setup().get();
        GridView grid = grid(share, R.id.share_contact_list);

        // A tap must mark the tile at once but send only after a delay. Nothing is sent at 1900 ms
        // and one message is sent by 2100 ms, so the delay lies between those two times.
        int position = tap(grid, mContactId);
        assertEquals(View.VISIBLE, markOf(grid, position));
        idle(1900);
        assertEquals(0, sentToContact());
        idle(200);
        assertEquals(1, sentToContact());

        // Two taps 1000 ms apart: the second cancels the first before its delay ends. After 3000
        // ms more, the count is still 1 and the mark from the earlier send stays.
        tap(grid, mContactId);
        idle(1000);
        tap(grid, mContactId);
        idle(3000);
        assertEquals(1, sentToContact());
        assertEquals(View.VISIBLE, markOf(grid, position));

        share.findViewById(R.id.share_more_contact_btn).performClick();
        Intent more = shadowOf(share).getNextStartedActivity();
        // The more-contacts button may start other activities as well. The loop skips recorded
        // intents until it reaches ShareMoreContactsActivity.
        while (more != null && !more.getComponent().getClassName().equals(ShareMoreContactsActivity.class.getName())) {
            more = shadowOf(share).getNextStartedActivity();
        }
        tap(grid(Robolectric.buildActivity(ShareMoreContactsActivity.class, more).setup().get(),
                R.id.share_more_contacts_list), mContactId);
        // A tap on the more-contacts list sends at once, with no idle, raising the count to 2.
        assertEquals(2, sentToContact());
    }

    @Test
    public void saveToGalleryAddsRowCopiesToDeviceAndMarksTile() throws Exception {
        DalmenixApplication.getComponent(mApp).galleryManager().setShouldSync(true);
        GridView grid = openShare();
        int position = tap(grid, AdditionalContact.SAVE_TO_GALLERY.getId());
        assertTrue(DalmenixApplication.getComponent(mApp).galleryManager().isFileInGallery(mPhoto.getPath()));
        assertEquals(View.VISIBLE, markOf(grid, position));
        // The copy keeps the photo's file name, sits in a PelnoVel folder under the public DCIM
        // directory, and must be the same size.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "PelnoVel/" + mPhoto.getName());
        await(copy::exists);
        assertEquals(mPhoto.length(), copy.length());

        // Reopening the share screen for the same photo must show the gallery tile marked at the
        // same position.
        GridView again = openShare();
        await(() -> markOf(again, position) == View.VISIBLE);
    }

    @Test
    public void vkNotInstalledOpensStorePageOrSaysSo() throws Exception {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for any intent
        // that no activity resolves. With nothing registered, tapping the AdditionalContact.VK
        // tile must end in the ERROR_VK_NOT_INSTALLED toast.
        shadowOf(mApp).checkActivities(true);
        GridView grid = openShare();
        tap(grid, AdditionalContact.VK.getId());
        assertEquals(mApp.getString(R.string.ERROR_VK_NOT_INSTALLED), ShadowToast.getTextOfLatestToast());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vkontakte.android"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "Store";
        // Registers an activity for the market details intent so that it now resolves. The next
        // tap must start that ACTION_VIEW intent.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(store, info);
        tap(grid, AdditionalContact.VK.getId());
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(store.getData(), started.getData());
    }

    @Test
    public void weChatVideoWhoseUploadFailsEndsWithAToast() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The test relies on a package installed under this name to make the
        // AdditionalContact.WECHAT tile behave as installed.
        shadowOf(mApp.getPackageManager()).installPackage(weChat);
        // missing.mp4 is never written, so the share cannot succeed, and a toast is the expected
        // end.
        tap(openShare(new VideoMessageInfo(new File(mApp.getFilesDir(), "missing.mp4").getPath(), null)),
                AdditionalContact.WECHAT.getId());
        await(() -> "Unsupported file type.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
