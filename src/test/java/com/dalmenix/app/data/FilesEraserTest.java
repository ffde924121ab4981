/*
 * Checks FilesEraser on files in the app folder's captured directory. Each file is dated two days
 * back, except one that is made current. Files are linked to a sent outgoing message, an unsent
 * one, an incoming downloaded one and the user gallery. After init the test waits for the sent
 * message's local-files row to disappear. It then expects the unlinked file and the sent one
 * deleted, the rest kept, and one outgoing message left. The second test runs both erasing passes
 * with the captured folders removed.
 */
package com.dalmenix.app.data;

import static com.dalmenix.app.data.DataTestSupport.await;
import static com.dalmenix.app.db.DalmenixContentProvider.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilesEraserTest {
    private final ApplicationComponent mC = DalmenixApplication.getComponent(RuntimeEnvironment.getApplication());
    private final ContentResolver mCr = mC.contentResolver();
    /**
     * Two days in milliseconds before now. The fresh file is reset to the current time so it
     * differs only in age from the unused one.
     */
    private final long mOld = System.currentTimeMillis() - 2 * 86400000L;

    private File file(String name) throws Exception {
        File f = new File(mC.applicationFolder() + "/captured", name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(mOld);
        return f;
    }

    /**
     * Inserts a local-files row for the path, then a message row pointing to it with the given
     * status and the old time, and returns the local-files id.
     */
    private long message(Uri uri, File file, String status) {
        ContentValues cv = new ContentValues();
        cv.put("_main_path", file.getAbsolutePath());
        long files = ContentUris.parseId(mCr.insert(LOCAL_FILES_URI, cv));
        cv = new ContentValues();
        cv.put("_local_files_id", files);
        cv.put("_status", status);
        cv.put("_time", mOld);
        mCr.insert(uri, cv);
        return files;
    }

    @Test
    public void erasesOldFilesNoMessageOrGalleryNeeds() throws Exception {
        File unused = file("unused.jpg"), sent = file("sent.jpg"), sending = file("sending.jpg"),
                incoming = file("incoming.jpg"), gallery = file("gallery.jpg"), fresh = file("fresh.jpg");
        fresh.setLastModified(System.currentTimeMillis());
        long sentFiles = message(OUTGOING_MESSAGES_URI, sent, "OutSent");
        message(OUTGOING_MESSAGES_URI, sending, "OutNew");
        message(INCOMING_MESSAGES_URI, incoming, "InDownloaded");
        ContentValues cv = new ContentValues();
        cv.put("_thumbnail_url", gallery.getAbsolutePath());
        mCr.insert(USER_GALLERY_URI, cv);
        FilesEraser eraser = mC.filesEraser();
        eraser.init();
        // The test waits until the sent message's files row is gone, then stops the eraser before
        // checking the files.
        await(() -> mCr.query(LOCAL_FILES_URI, null, "_id = " + sentFiles, null, null).getCount() == 0);
        eraser.deInit();
        assertFalse(unused.exists() || sent.exists());
        assertTrue(sending.exists() && incoming.exists() && gallery.exists() && fresh.exists());
        // One of the two outgoing messages is gone after the pass.
        assertEquals(1, mCr.query(OUTGOING_MESSAGES_URI, null, null, null, null).getCount());
    }

    @Test
    public void passGoesOnWithoutCapturedFolders() {
        FilesEraser eraser = mC.filesEraser();
        File captured = new File(mC.publicFolder() + "/captured"), privateCaptured = new File(mC.applicationFolder() + "/captured");
        // File.delete removes only empty directories; the assert confirms that both folders are
        // absent before the passes run.
        captured.delete();
        privateCaptured.delete();
        assertFalse(captured.exists() || privateCaptured.exists());
        eraser.startPublicErasing();
        // There is no assertion: the test passes if neither pass throws when its folder is
        // missing.
        eraser.startPrivateErasing();
    }
}
