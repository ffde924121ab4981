/*
 * Exercises DalmenixContentProvider through the ContentResolver. It covers plain insert, update
 * and delete on each table URI; how deleting messages removes the file rows that no message
 * references any more; how the private and public views split the incoming and outgoing tables;
 * and the grouped last-messages query with its change notification.
 */
package com.dalmenix.app.db;

import static com.dalmenix.app.db.DalmenixContentProvider.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DalmenixContentProviderTest {
    private final ContentResolver mCr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * kv holds column and value pairs in turn, and every value is stored as its string form, so
     * ids and times go in as text. It returns the new row id parsed from the URI that insert gives
     * back.
     */
    private long insert(Uri uri, Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return ContentUris.parseId(mCr.insert(uri, cv));
    }

    /**
     * Counts the rows matching a raw selection, where null selects every row.
     */
    private int count(Uri uri, String selection) {
        Cursor c = mCr.query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void insertQueryUpdateDeleteEveryTable() {
        Uri[] uris = {CONTACTS_URI, USER_GALLERY_URI, USER_FILTERS_URI, INCOMING_MESSAGES_URI,
                OUTGOING_MESSAGES_URI, LOCAL_FILES_URI, REMOTE_FILES_URI};
        String[] cols = {"_name", "_photo_url", "_filter_id", "_message_id", "_message_id", "_main_path",
                "_public_link"};
        for (int i = 0; i < uris.length; i++) {
            long id = insert(uris[i], cols[i], "a");
            ContentValues cv = new ContentValues();
            cv.put(cols[i], "b");
            // The update goes to the item URI and also names the id in its selection, and it must
            // touch exactly one row.
            assertEquals(1, mCr.update(ContentUris.withAppendedId(uris[i], id), cv, "_id = " + id, null));
            assertEquals(1, count(uris[i], cols[i] + " = 'b'"));
        }
        // For contacts, gallery and filters, deleting without a selection removes the one row and
        // leaves none, so the difference is 1.
        for (int i = 0; i < 3; i++) {
            assertEquals(1, mCr.delete(uris[i], null, null) - count(uris[i], null));
        }
        // These local and remote file rows are referenced by the outgoing message inserted next.
        long used = insert(LOCAL_FILES_URI, "_main_path", "used");
        long usedRemote = insert(REMOTE_FILES_URI, "_public_link", "used");
        insert(OUTGOING_MESSAGES_URI, "_local_files_id", used, "_remote_files_id", usedRemote);
        // Deleting the one incoming row also drops the unreferenced "b" file rows from the loop,
        // so only the referenced local and remote rows remain, as "1 1 1" shows.
        assertEquals(1, mCr.delete(INCOMING_MESSAGES_URI, null, null));
        assertEquals("1 1 1", count(LOCAL_FILES_URI, "_id = " + used) + " " + count(LOCAL_FILES_URI, null) + " "
                + count(REMOTE_FILES_URI, null));
        // The two outgoing rows are the loop's row and the one holding the used files; once they
        // are gone, no file row is left.
        assertEquals(2, mCr.delete(OUTGOING_MESSAGES_URI, null, null));
        assertEquals(0, count(LOCAL_FILES_URI, null) + count(REMOTE_FILES_URI, null));
        // Deleting from the local files URI directly is refused with IllegalArgumentException.
        try {
            mCr.delete(LOCAL_FILES_URI, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void privateAndPublicViewsSplitBothMessageTables() {
        // Each row lists the private view, the public view and the whole table.
        Uri[][] views = {{INCOMING_PRIVATE_MESSAGES_URI, INCOMING_PUBLIC_MESSAGES_URI, INCOMING_MESSAGES_URI},
                {OUTGOING_PRIVATE_MESSAGES_URI, OUTGOING_PUBLIC_MESSAGES_URI, OUTGOING_MESSAGES_URI}};
        for (Uri[] v : views) {
            // Row p goes in through the private view, q through the public view with _is_private
            // set to 1, and r through the public view with no flag.
            insert(v[0], "_is_private", 0, "_message_id", "p");
            insert(v[1], "_is_private", 1, "_message_id", "q");
            insert(v[1], "_message_id", "r");
            // "3 1 0 2 0 0" means all three rows are in the table, the private view shows only p,
            // the public view shows q and r, and an empty selection filters nothing. The view an
            // insert goes through decides the row's privacy, even over an explicit _is_private.
            assertEquals("3 1 0 2 0 0", count(v[2], null) + " " + count(v[0], "_message_id = 'p'") + " "
                    + count(v[0], "_message_id = 'q'") + " " + count(v[1], "") + " " + count(v[1], "_message_id = 'p'")
                    + " " + count(v[0], "_message_id = 'q' OR _message_id = 'r'"));
        }
    }

    @Test
    public void lastMessagesGroupsBySenderWithEarliestMessage() {
        // Ann has a contact row, while sender 99 used later has none.
        long ann = insert(CONTACTS_URI, "_name", "Ann", "_jid", "ann@x");
        final boolean[] changed = {false};
        // The assert right after the next insert relies on this observer being notified before
        // that insert returns.
        mCr.registerContentObserver(LAST_MESSAGES_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        insert(INCOMING_PRIVATE_MESSAGES_URI, "_from", ann, "_status", "InDownloaded", "_time", 300);
        assertTrue(changed[0]);
        // Ann's 50 ms message is InViewed, a status not in the selection args, so it is not
        // counted.
        insert(INCOMING_MESSAGES_URI, "_from", ann, "_status", "InReadyForDownload", "_time", 100);
        insert(INCOMING_MESSAGES_URI, "_from", ann, "_status", "InViewed", "_time", 50);
        insert(INCOMING_MESSAGES_URI, "_from", 99, "_status", "InInProgress", "_time", 400);
        // The selection args list the statuses that count. The sort order is a word that is not
        // valid SQL, and the query still succeeds.
        Cursor c = mCr.query(LAST_MESSAGES_URI, null, null,
                new String[]{"InReadyForDownload", "InInProgress", "InDownloaded"}, "ignored");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Ann's group counts her two matching messages (300 and 100) and reports the earliest, at
        // 100, with its status; columns 6, 7, 10, 9 and 2 hold name, jid, count, time and status.
        assertEquals("Ann|ann@x|2|100|InReadyForDownload", c.getString(6) + "|" + c.getString(7) + "|"
                + c.getInt(10) + "|" + c.getLong(9) + "|" + c.getString(2));
        c.moveToNext();
        // Sender 99 has no contact row, so its group's name is null.
        assertNull(c.getString(6));
        c.close();
    }
}
