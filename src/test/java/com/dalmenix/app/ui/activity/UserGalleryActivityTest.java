package com.dalmenix.app.ui.activity;

import static com.dalmenix.app.data.DataTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.DataTestSupport;
import com.dalmenix.app.data.entity.PhotoMessageInfo;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.ui.activity.messages.outgoing.OutgoingMessageActivity;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class UserGalleryActivityTest {
    /**
     * The port is read once, at class load. If the property is unset, System.getProperty gives
     * null, every URL gets "null" as its port, and get() fails.
     */
    private static final String BASE = "http://127.0.0.1:" + System.getProperty("dalmenix.backend.port");
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ApplicationComponent mComponent = DalmenixApplication.getComponent(mApp);
    private final DalmenixPreferences mPrefs = mComponent.preferences();
    private String mToken;

    /** Butter Knife's click debounce is static; a test ending before its re-enable post would leave it off. */
    @Before
    public void enableClicks() {
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    /**
     * Returns the whole response body, because the \A delimiter matches only at the start of
     * input, so next() yields everything as one token. An error status makes getInputStream throw,
     * and an empty body makes next() throw NoSuchElementException, so either one fails the calling
     * test.
     */
    private String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        if (mToken != null) c.setRequestProperty("Authorization", mToken);
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    private void login(String phone) throws Exception {
        DataTestSupport.login(mPrefs, phone);
        // Keeps whatever token DataTestSupport.login left in the preferences, for get() to send.
        mToken = mPrefs.getUserAuthToken();
        // The name test relies on this stored number: after the name field is cleared, it expects
        // the name to fall back to this phone.
        mPrefs.setUserPhoneNumber(phone);
    }

    private File photo(int width, int height) throws Exception {
        File file = new File(mApp.getFilesDir(), "p" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void itemsShowEmptyMessageFollowsCountAndDeleteRemovesRows() throws Exception {
        Activity activity = Robolectric.setupActivity(UserGalleryActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.user_profile_gallery);
        View empty = activity.findViewById(R.id.no_videos_message);
        assertEquals(View.VISIBLE, empty.getVisibility());
        File[] files = {photo(4, 4), photo(4, 4), photo(4, 4)};
        for (File file : files) mComponent.galleryManager().addToGallery(new PhotoMessageInfo(file.getPath()));
        // Once the adapter reports the three rows, the empty message is expected to be INVISIBLE
        // rather than GONE.
        await(() -> grid.getAdapter().getCount() == 3 && empty.getVisibility() == View.INVISIBLE);

        // Position 1 is the middle of three items. The preview has an item before it, so the
        // previous button shows. One step forward reaches the last item, where the next button
        // must be GONE.
        grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
        Activity preview = Robolectric.buildActivity(OutgoingMessageActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.outgoing_previous_btn).getVisibility());
        preview.findViewById(R.id.outgoing_next_btn).performClick();
        assertEquals(View.GONE, preview.findViewById(R.id.outgoing_next_btn).getVisibility());

        for (int i = 0; i < 3; i++) grid.setItemChecked(i, true);
        // AbsListView keeps the multi-choice ActionMode in its private mChoiceActionMode field
        // once items are checked. The test reads it there to run the delete action as the action
        // bar would.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        // performIdentifierAction returns true only when an item with that id handled the call.
        assertTrue(mode.getMenu().performIdentifierAction(R.id.action_delete, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> grid.getAdapter().getCount() == 0 && empty.getVisibility() == View.VISIBLE);
        assertEquals(0, mApp.getContentResolver().query(DalmenixContentProvider.USER_GALLERY_URI,
                null, null, null, null).getCount());
        // Deleting a gallery item must delete its photo file too, not only its row.
        for (File file : files) assertFalse(file.exists());
    }

    @Test
    public void changedNameIsSentOnceAndServerNameStored() throws Exception {
        // Builds a fresh number on each run, "7" plus up to nine digits of nanoTime, so the
        // backend sees a new account. For example, nanoTime 5123456789012 gives "7456789012".
        String phone = "7" + (System.nanoTime() % 1000000000L);
        login(phone);
        Activity activity = Robolectric.setupActivity(UserGalleryActivity.class);
        EditText name = (EditText) activity.findViewById(R.id.user_profile_name);
        name.setText("Neo");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> "Neo".equals(mPrefs.getUserName()));
        assertTrue(get("/api/profile/me").contains("\"fullName\":\"Neo\""));
        // Presses Done again with the name unchanged. Over all three Done actions, only two toasts
        // are expected.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        name.setText("");
        // An empty name is expected to end up as the phone number, both in the preferences and
        // written back into the field.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> phone.equals(mPrefs.getUserName()) && phone.equals(name.getText().toString()));
        // Gives toasts from background work time to be posted, then runs them on the main looper
        // so shownToastCount counts them.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void croppedAvatarIsUploadedAndItsUrlStored() throws Exception {
        login("7" + (System.nanoTime() % 1000000000L));
        Activity activity = Robolectric.setupActivity(UserGalleryActivity.class);
        activity.findViewById(R.id.user_profile_avatar).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        shadow.receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra(CameraActivity.EXTRA_PHOTO, photo(8, 4).getPath()));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(1, crop.intent.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.intent.getIntExtra("aspect_y", 0));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File square = photo(6, 6);
        // Plays the crop screen: writes the 6x6 square where the crop request asked for its
        // output, replacing anything already there.
        Files.copy(square.toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        String avatar = Config.BACKEND.GOOGLE_STORAGE + mPrefs.getUserJid() + "/avatar";
        // The stored avatar is the storage URL of the user's avatar file followed by a query
        // string. await keeps checking until the upload and the profile update are done.
        await(() -> mPrefs.getUserAvatar() != null && mPrefs.getUserAvatar().startsWith(avatar + "?"));
        assertTrue(get("/api/profile/me").contains(mPrefs.getUserAvatar()));
        // Fetches the file without the query. Its Content-Length must equal the 6x6 square's file
        // size, which shows that the cropped output was uploaded, not the 8x4 camera photo.
        assertEquals(square.length(), new URL(avatar).openConnection().getContentLengthLong());
    }
}
