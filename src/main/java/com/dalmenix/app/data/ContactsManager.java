/*
 * Keeps the app's contacts table in step with the device address book and with the back end's
 * record of which phone numbers belong to app users. The content observer and the public request
 * methods queue syncContacts on a single-thread executor, and a new request is dropped while the
 * previous sync is still queued or running. A sync reads stored address-book rows and device
 * contacts, splits them into new and changed contacts, looks up user ids for due phone numbers,
 * flags jid-only rows that now match an address-book contact, and writes everything in one batch.
 * Lookup methods query the table on the calling thread.
 */
package com.dalmenix.app.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.net.NetworkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;

public class ContactsManager {
    private static final String TAG = ContactsManager.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Rows last checked with the back end more than this long ago, three days or 259,200,000 ms,
     * are checked again even on an incremental sync.
     */
    private static final long MILLIS_BEFORE_FULL_SYNC = TimeUnit.DAYS.toMillis(3);

    private NetworkManager mNetworkManager;
    private ContentResolver mContentResolver;
    private PhoneNumberValidator mPhoneNumberValidator;
    private DalmenixPreferences mPrefs;

    /**
     * One worker thread runs syncs, last-interaction updates and delete-all in submission order,
     * so these tasks never overlap one another.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Tracks only the latest sync task; volatile makes it visible across threads, while the
     * synchronized request method keeps the check and the submit together.
     */
    private volatile Future<?> mLastFuture = null;

    @Inject
    public ContactsManager(NetworkManager networkManager, ContentResolver contentResolver,
                           PhoneNumberValidator phoneNumberValidator, DalmenixPreferences dalmenixPreferences) {
        mNetworkManager = networkManager;
        mContentResolver = contentResolver;
        mPhoneNumberValidator = phoneNumberValidator;
        mPrefs = dalmenixPreferences;
    }

    public void registerAndroidContactsObserver() {
        // Passing true also reports changes to URIs below the contacts URI.
        mContentResolver.registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, mAndroidContactsObserver);
    }

    public void unRegisterAndroidContactsObserver() {
        mContentResolver.unregisterContentObserver(mAndroidContactsObserver);
    }

    public void requestFullContactsSync() {
        requestSyncContacts(true);
    }

    public void requestIncrementalContactsSync() {
        requestSyncContacts(false);
    }

    /**
     * A request that arrives while a sync is queued or running is discarded rather than queued, so
     * a full-sync request made during an incremental sync has no effect.
     */
    private synchronized void requestSyncContacts(final boolean fullSync) {
        if (mLastFuture == null || mLastFuture.isDone()) {
            mLastFuture = mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    syncContacts(fullSync);
                }
            });
        }
    }

    @Nullable
    public ContactEntity getContactByJid(String jid) {
        Cursor cursor = null;
        try {
            // Rows are ordered by _android_contact_id descending, and when several share the jid
            // only the first is returned.
            cursor = mContentResolver.query(
                    DalmenixContentProvider.CONTACTS_URI,
                    null,
                    "_jid = ?",
                    new String[]{ jid },
                    "_android_contact_id DESC");

            if (cursor.moveToFirst()) {
                return ContactEntity.createFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    @Nullable
    public ContactEntity getContactById(long id) {
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    DalmenixContentProvider.CONTACTS_URI,
                    null,
                    "_id = ?",
                    new String[]{ String.valueOf(id) },
                    null);

            if (cursor.moveToFirst()) {
                return ContactEntity.createFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public Observable<ContactEntity> getContactObservableById(final long id) {
        // The query runs on the subscribing thread, and a missing row is reported through onError
        // rather than as an empty sequence.
        return Observable.create(new Observable.OnSubscribe<ContactEntity>() {
            @Override
            public void call(Subscriber<? super ContactEntity> subscriber) {
                ContactEntity contact = getContactById(id);
                if (contact == null) {
                    subscriber.onError(new Exception("No such contact."));
                    return;
                } else {
                    subscriber.onNext(contact);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Runs on the sync executor, so it waits behind any queued sync; observers of the contacts URI
     * are notified after the update.
     */
    public void updateContactLastInteractionById(final long contactId, final long timeMillis) {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("_last_interaction_time", timeMillis);
                mContentResolver.update(DalmenixContentProvider.CONTACTS_URI,
                        cv, "_id = ?", new String[]{String.valueOf(contactId)});
                mContentResolver.notifyChange(DalmenixContentProvider.CONTACTS_URI, null);
            }
        });
    }

    public void deleteAllContacts() {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                mContentResolver.delete(DalmenixContentProvider.CONTACTS_URI, null, null);
            }
        });
    }

    /**
     * Marks every row with this phone as a Dalmenix user; returns false when no row has that
     * phone.
     */
    public boolean updateContactJid(String phone, String jid) {
        // Unlike the other writes, this runs on the caller's thread and sends no change
        // notification.
        ContentValues contentValues = new ContentValues();
        contentValues.put("_jid", jid);
        contentValues.put("_is_dalmenix_user", true);
        int rows = mContentResolver.update(DalmenixContentProvider.CONTACTS_URI, contentValues,
                "_phone = ?", new String[]{ phone });
        return rows > 0;
    }

    private void syncContacts(boolean fullSync) {
        // Order matters: syncAndroidContactsWithLocal removes matched entries from both lists,
        // leaving newContacts with only device contacts that have no stored row and localContacts
        // with the stored rows that were not updated; the back-end step may then move local rows
        // into updatedContacts.
        List<ContactEntity> localContacts = getLocalAndroidContacts();
        List<ContactEntity> newContacts = getAndroidContactsWithPhones();
        List<ContactEntity> updatedContacts = syncAndroidContactsWithLocal(newContacts, localContacts);

        syncContactsWithBackEnd(fullSync, localContacts, newContacts, updatedContacts);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Jid-only rows can match only contacts being inserted or updated, so the lookup is
        // skipped when neither list has entries.
        if (!updatedContacts.isEmpty() || !newContacts.isEmpty()) {
            List<Long> jidContactIdsToHide = getJidContactIdsToHide(newContacts, updatedContacts);
            if (!jidContactIdsToHide.isEmpty()) {
                // The ids are joined straight into an IN clause; flagged rows stay in the table
                // but are excluded from later jid-only reads by their _should_be_deleted test.
                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newUpdate(DalmenixContentProvider.CONTACTS_URI)
                                .withSelection("_id IN ( "
                                        + TextUtils.join(",", jidContactIdsToHide)
                                        + ")", null)
                                .withValue("_should_be_deleted", true);

                operations.add(builder.build());
            }
        }

        for (ContactEntity contact : newContacts) {
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(DalmenixContentProvider.CONTACTS_URI)
                            .withValues(contact.toContentValues());

            operations.add(builder.build());
        }

        for (ContactEntity contact : updatedContacts) {
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newUpdate(DalmenixContentProvider.CONTACTS_URI)
                            .withSelection("_id = " + contact.getId(), null)
                            .withValues(contact.toContentValues());

            operations.add(builder.build());
        }

        // The hide flag, the inserts and the updates go to the provider in one applyBatch call, in
        // that order, and observers are notified only after it returns; a failure is logged and
        // the next sync starts from the table as it stands.
        try {
            mContentResolver.applyBatch(DalmenixContentProvider.AUTHORITY, operations);
            mContentResolver.notifyChange(DalmenixContentProvider.CONTACTS_URI, null);
        } catch (Exception e) {
            Log.e(TAG, "Can't save the synced contacts.", e);
        }
    }

    /**
     * Matches device and stored contacts by Android contact id, compared null-safely. A matched
     * device contact is always removed from androidContacts; the stored one is removed and
     * returned only when name or photo URI differ, carrying the device values. Example: stored
     * 'Ann' and device 'Anna' for id 7 gives one updated row named 'Anna' and drops id 7 from both
     * inputs. If either list is empty, nothing is matched and both lists stay as they were.
     */
    private List<ContactEntity> syncAndroidContactsWithLocal(List<ContactEntity> androidContacts, List<ContactEntity> localContacts) {
        List<ContactEntity> updatedContacts;

        if (!androidContacts.isEmpty() && !localContacts.isEmpty()) {
            updatedContacts = new ArrayList<>();
            Iterator<ContactEntity> androidContactsIterator = androidContacts.iterator();
            while (androidContactsIterator.hasNext()) {
                ContactEntity androidContact = androidContactsIterator.next();
                Iterator<ContactEntity> localContactsIterator = localContacts.iterator();
                while (localContactsIterator.hasNext()) {
                    ContactEntity localContact = localContactsIterator.next();
                    if (TextUtils.equals(androidContact.getAndroidContactId(), localContact.getAndroidContactId())) {

                        boolean updated = false;
                        if (!TextUtils.equals(androidContact.getName(), localContact.getName())) {
                            localContact.setName(androidContact.getName());
                            updated = true;
                        }
                        if (!TextUtils.equals(androidContact.getPhotoUri(), localContact.getPhotoUri())) {
                            localContact.setPhotoUri(androidContact.getPhotoUri());
                            updated = true;
                        }

                        if (updated) {
                            updatedContacts.add(localContact);
                            localContactsIterator.remove();
                        }

                        // Removing through the iterators keeps both loops valid, and break stops
                        // at the first stored row with that id.
                        androidContactsIterator.remove();
                        break;

                    }
                }
            }
        } else {
            updatedContacts = new ArrayList<>();
        }

        return updatedContacts;
    }

    /**
     * Runs only for an authorized user. New contacts are always looked up, while updated and
     * unchanged stored contacts are looked up on a full sync or when stale. One network call
     * resolves all the phones; each looked-up contact gets the returned jid, or null when the
     * number is not a user, and the current time as its sync time.
     */
    private void syncContactsWithBackEnd(boolean fullSync,
                                         List<ContactEntity> localContacts,
                                         List<ContactEntity> newContacts,
                                         List<ContactEntity> updatedContacts) {
        //Dalmenix back-end sync
        if (mPrefs.isAuthorized()) {
            List<String> phonesToSync = new ArrayList<>();

            for (ContactEntity contact : newContacts) {
                phonesToSync.add(contact.getPhoneNumber());
            }

            long currentTimeMillis = System.currentTimeMillis();
            // Example: a row last synced at 0 gives 0 + 259,200,000, which is below any current
            // time, so it is due; a row synced an hour ago is not.
            for (ContactEntity contact : updatedContacts) {
                //Sync on full sync, or if previous sync was made more than 3 days ago
                if (fullSync || contact.getLastSyncTimeWithBackEnd()
                        + MILLIS_BEFORE_FULL_SYNC < currentTimeMillis) {
                    phonesToSync.add(contact.getPhoneNumber());
                }
            }

            for (ContactEntity contact : localContacts) {
                //Sync on full sync, or if previous sync was made more than 3 days ago
                if (fullSync || contact.getLastSyncTimeWithBackEnd()
                        + MILLIS_BEFORE_FULL_SYNC < currentTimeMillis) {
                    phonesToSync.add(contact.getPhoneNumber());
                }
            }

            if (!phonesToSync.isEmpty()) {
                try {
                    // If this call throws, the catch below leaves every contact and list
                    // unchanged, and the sync continues with local changes only.
                    Map<String, String> dalmenixUsers = mNetworkManager.getDalmenixUsers(phonesToSync);

                    for (ContactEntity contact : newContacts) {
                        contact.setJid(dalmenixUsers.get(contact.getPhoneNumber()));
                        contact.setLastSyncTimeWithBackEnd(currentTimeMillis);
                    }

                    for (ContactEntity contact : updatedContacts) {
                        if (phonesToSync.contains(contact.getPhoneNumber())) {
                            contact.setJid(dalmenixUsers.get(contact.getPhoneNumber()));
                            contact.setLastSyncTimeWithBackEnd(currentTimeMillis);
                        }
                    }

                    // Stored rows that were looked up move into updatedContacts so that the batch
                    // writes their new jid and sync time.
                    Iterator<ContactEntity> localContactsIterator = localContacts.iterator();
                    while (localContactsIterator.hasNext()) {
                        ContactEntity contact = localContactsIterator.next();
                        if (phonesToSync.contains(contact.getPhoneNumber())) {
                            contact.setJid(dalmenixUsers.get(contact.getPhoneNumber()));
                            contact.setLastSyncTimeWithBackEnd(currentTimeMillis);

                            updatedContacts.add(contact);
                            localContactsIterator.remove();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Jid-only rows are stored rows with a jid but no Android contact id. For each one, the first
     * new contact with the same jid takes over its last-interaction time; failing that, the first
     * updated contact with that jid takes it if the row's time is later. Either match adds the
     * row's id to the list to hide. Returns an empty list when not authorized.
     */
    private List<Long> getJidContactIdsToHide(List<ContactEntity> newContacts, List<ContactEntity> updatedContacts) {
        List<Long> contactsToHide;

        if (!mPrefs.isAuthorized()) {
            contactsToHide = new ArrayList<>();
        } else {
            List<ContactEntity> jidContacts = getLocalJidContacts();
            contactsToHide = new ArrayList<>(); //to hide contacts

            for (ContactEntity jidContact : jidContacts) {
                boolean found = false;
                for (ContactEntity newContact : newContacts) {
                    // The query guarantees this jid is non-null, so a new contact without a jid
                    // simply fails to match.
                    if (jidContact.getJid().equals(newContact.getJid())) {
                        //make address book contact get last interaction and hide jid one
                        newContact.setLastInteractionTime(jidContact.getLastInteractionTime());
                        contactsToHide.add(jidContact.getId());
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    //maybe it is in updated contacts?
                    for (ContactEntity updatedContact : updatedContacts) {
                        if (jidContact.getJid().equals(updatedContact.getJid())) {
                            //make address book contact get last interaction and hide jid one
                            if (updatedContact.getLastInteractionTime()
                                    < jidContact.getLastInteractionTime()) {
                                updatedContact.setLastInteractionTime(jidContact.getLastInteractionTime());
                            }
                            contactsToHide.add(jidContact.getId());
                            break;
                        }
                    }
                }
            }
        }

        return contactsToHide;
    }

    private List<ContactEntity> getLocalAndroidContacts() {
        Cursor allContacts = null;
        List<ContactEntity> contacts = new ArrayList<>();

        try {
            // Reads stored rows linked to an address-book contact; jid-only rows are excluded here
            // and read by getLocalJidContacts.
            allContacts = mContentResolver.query(DalmenixContentProvider.CONTACTS_URI,
                    null, "_android_contact_id IS NOT NULL", null, null);

            if (allContacts.moveToFirst()) {
                do {
                    ContactEntity contact = ContactEntity.createFromCursor(allContacts);
                    contacts.add(contact);

                } while (allContacts.moveToNext());
            }
        } finally {
            if (allContacts != null) {
                allContacts.close();
            }
        }

        return contacts;
    }

    private List<ContactEntity> getLocalJidContacts() {
        Cursor allContacts = null;
        List<ContactEntity> contacts = new ArrayList<>();

        try {
            allContacts = mContentResolver.query(DalmenixContentProvider.CONTACTS_URI,
                    null, "_android_contact_id IS NULL and "
                            + "_jid"
                            + " IS NOT NULL and " + "_should_be_deleted" + " = 0", null, null);

            if (allContacts.moveToFirst()) {
                do {
                    ContactEntity contact = ContactEntity.createFromCursor(allContacts);
                    contacts.add(contact);

                } while (allContacts.moveToNext());
            }
        } finally {
            if (allContacts != null) {
                allContacts.close();
            }
        }

        return contacts;
    }

    private List<ContactEntity> getAndroidContactsWithPhones() {
        Cursor allContacts = null;
        List<ContactEntity> contacts = new ArrayList<>();

        try {
            // Only contacts flagged as having a phone number are read, sorted by display name, and
            // each one costs a further query for its numbers.
            allContacts = mContentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.PHOTO_URI },
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1",
                    null,
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC");

            if (allContacts.moveToFirst()) {
                do {
                    String id = allContacts.getString(allContacts.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String name = allContacts.getString(allContacts.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    String photoUri = allContacts.getString(allContacts.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI));

                    String formattedNumber = getFormattedPhoneFromAndroidContactId(id);

                    // Contacts for which no number is chosen are left out.
                    if (formattedNumber != null) {
                        ContactEntity contact = new ContactEntity();
                        contact.setAndroidContactId(id);
                        contact.setName(name);
                        contact.setPhoneNumber(formattedNumber);
                        contact.setPhotoUri(photoUri);

                        contacts.add(contact);
                    }
                } while (allContacts.moveToNext());
            }
        } finally {
            if (allContacts != null) {
                allContacts.close();
            }
        }

        return contacts;
    }

    /**
     * Each change to the device contacts requests an incremental sync, which is dropped if one is
     * already pending.
     */
    private ContentObserver mAndroidContactsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            requestIncrementalContactsSync();
        }
    };

    /**
     * Returns null when the contact has no phone rows, or when several rows all format to an empty
     * number. A single row is formatted and returned without the empty check; with several, empty
     * results are skipped and the highest-ranked number wins.
     */
    @Nullable
    private String getFormattedPhoneFromAndroidContactId(String contactId) {
        Cursor cur = null;
        try {
            cur = mContentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY },
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{ contactId },
                    null);

            if (cur.moveToFirst()) {
                if (cur.getCount() == 1) {
                    return mPhoneNumberValidator.toCommonFormat(
                            cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)));

                } else {
                    ArrayList<AndroidFormattedPhoneNumber> phoneNumberList = new ArrayList<>();

                    int numberColumnId = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int typeColumnId = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);
                    int isPrimaryColumnId = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY);

                    do {
                        String formattedNumber = mPhoneNumberValidator.toCommonFormat(cur.getString(numberColumnId));
                        if (!TextUtils.isEmpty(formattedNumber)) {
                            phoneNumberList.add(new AndroidFormattedPhoneNumber(
                                            formattedNumber,
                                            cur.getInt(typeColumnId),
                                            cur.getInt(isPrimaryColumnId) != 0)
                            );
                        }
                    } while (cur.moveToNext());

                    if (phoneNumberList.isEmpty()) {
                        return null;
                    }

                    // Sorting puts the highest score first, and ties keep cursor order because
                    // Collections.sort is stable.
                    Collections.sort(phoneNumberList, mAndroidPhoneNumbersComparator);
                    return phoneNumberList.get(0).phoneNumber;
                }
            } else {
                return null;
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Orders numbers by descending score. The primary flag adds 1000; a mobile scores
     * Integer.MAX_VALUE - 1030 and a work mobile one less, while any other type scores its type
     * code. So a primary mobile gets MAX_VALUE - 30, beating a primary work mobile at MAX_VALUE -
     * 31, and any mobile, primary or not, outranks the small codes of the other types.
     */
    private Comparator<? super AndroidFormattedPhoneNumber> mAndroidPhoneNumbersComparator =
            new Comparator<AndroidFormattedPhoneNumber>() {
                @Override
                public int compare(AndroidFormattedPhoneNumber lhs, AndroidFormattedPhoneNumber rhs) {
                    int lhsPoints = getPoints(lhs);
                    int rhsPoints = getPoints(rhs);

                    // Compares rather than subtracts, because scores near Integer.MAX_VALUE would
                    // overflow in a subtraction.
                    return lhsPoints > rhsPoints ? -1 : (lhsPoints < rhsPoints) ? 1 : 0;
                }

                public int getPoints(AndroidFormattedPhoneNumber number) {
                    final int extra = 1000;
                    int points = number.isPrimary ? extra : 0;

                    if (number.type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        points += (Integer.MAX_VALUE - extra - 30);
                    } else if (number.type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
                        points += (Integer.MAX_VALUE - extra - 31);
                    } else {
                        points += number.type;
                    }

                    return points;
                }
            };

    /**
     * Holds a formatted number with its address-book type and primary flag, which are the inputs
     * the comparator scores.
     */
    private static class AndroidFormattedPhoneNumber {
        public final String phoneNumber;
        public final int type;
        public final boolean isPrimary;

        public AndroidFormattedPhoneNumber(String phoneNumber, int type, boolean isPrimary) {
            this.phoneNumber = phoneNumber;
            this.type = type;
            this.isPrimary = isPrimary;
        }
    }
}
