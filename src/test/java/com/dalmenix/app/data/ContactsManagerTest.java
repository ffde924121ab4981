/*
 * Checks ContactsManager's full sync and its change observer against a fake device address book.
 * DeviceContacts answers both the contact list query and the per-contact phone query. The test
 * logs in two phones, so the first phone's jid belongs to another app user. It inserts a row
 * holding only that jid, runs the sync and reads rows back from the app's contacts table through
 * row. After the first contact is renamed and the contacts URI is notified, the observer must sync
 * again and store the new name.
 */
package com.dalmenix.app.data;

import static android.provider.ContactsContract.CommonDataKinds.Phone;
import static com.dalmenix.app.data.DataTestSupport.await;
import static com.dalmenix.app.db.DalmenixContentProvider.CONTACTS_URI;
import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest {
    /**
     * sPhone is a fresh number that the test registers with the backend. sName is changed later to
     * act as an edit made in the address book.
     */
    static String sName = "Friend", sPhone = DataTestSupport.newPhone();

    /** The address book: Friend (home and mobile numbers), Stranger, and a contact with a service code. */
    public static class DeviceContacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Null selection args mean the contact list query; its rows fill the caller's projection
         * by position. Otherwise args[0] is a contact id and that contact's phones are returned.
         * Contact 1 gets a home number and a mobile number equal to the registered phone. Contact
         * 2 gets a mobile number with 7000 in place of the first four digits of sPhone. Contact 3
         * gets 112.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if (args == null) {
                for (Object[] row : new Object[][]{{"1", 1, sName, null}, {"2", 1, "Stranger", "p"}, {"3", 1, "Sos", null}}) c.addRow(row);
            } else if (args[0].equals("1")) {
                c.addRow(new Object[]{"+7 (111) 111-11-11", Phone.TYPE_HOME, 1});
                c.addRow(new Object[]{"+" + sPhone, Phone.TYPE_MOBILE, 0});
            } else {
                c.addRow(new Object[]{args[0].equals("2") ? "+7000" + sPhone.substring(4) : "112", Phone.TYPE_MOBILE, 1});
            }
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Returns the six listed columns of the first row matching the Android contact id, joined with
     * '|', or null when no row matches. androidId is placed into the SQL as written, so callers
     * pass a quoted id or NULL.
     */
    private static String row(ContentResolver cr, String androidId) {
        Cursor c = cr.query(CONTACTS_URI, new String[]{"_name", "_phone", "_jid", "_is_dalmenix_user",
                "_last_interaction_time", "_should_be_deleted"}, "_android_contact_id IS " + androidId, null, null);
        String row = null;
        // moveToFirst runs on every pass but only matters on the first one. With no row the loop
        // ends at once and null is returned.
        for (int i = 0; c.moveToFirst() && i < 6; i++) row = (i == 0 ? "" : row + "|") + c.getString(i);
        c.close();
        return row;
    }

    @Test
    public void syncStoresDeviceContactsWithJidsOfAppUsers() throws Exception {
        ApplicationComponent c = DalmenixApplication.getComponent(RuntimeEnvironment.getApplication());
        ContentResolver cr = c.contentResolver();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        String jid = DataTestSupport.login(c.preferences(), sPhone);
        // The second login overwrites the stored token and jid, so the first phone's jid now
        // belongs to another user, as a contact's would.
        DataTestSupport.login(c.preferences(), DataTestSupport.newPhone());
        ContentValues jidOnly = new ContentValues();
        jidOnly.put("_jid", jid);
        jidOnly.put("_last_interaction_time", 500);
        // After the sync, this jid and the interaction time of 500 show up on Friend's row, while
        // this row is left with its last column, _should_be_deleted, set to 1.
        cr.insert(CONTACTS_URI, jidOnly);
        ContactsManager manager = new ContactsManager(c.networkManager(), cr,
                new PhoneNumberValidator(c.preferences()), c.preferences());
        manager.requestFullContactsSync();
        await(() -> row(cr, "'2'") != null);
        // Friend is stored with the registered mobile number without '+', not the home number, and
        // is flagged 1 with the jid.
        assertEquals("Friend|" + sPhone + "|" + jid + "|1|500|0", row(cr, "'1'"));
        // Stranger's number has no account, so the row has no jid, a 0 flag and a 0 time.
        assertTrue(row(cr, "'2'").startsWith("Stranger|7000" + sPhone.substring(4) + "|null|0|0|"));
        // Contact 3, whose only number is 112, is not stored.
        assertNull(row(cr, "'3'"));
        assertTrue(row(cr, "NULL").endsWith("|1"));
        sName = "Best friend";
        manager.registerAndroidContactsObserver();
        cr.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // The observer's resync replaces the name and keeps the number and jid.
        await(() -> row(cr, "'1'").startsWith("Best friend|" + sPhone + "|" + jid + "|1|"));
    }
}
