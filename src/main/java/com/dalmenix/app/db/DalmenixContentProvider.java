/*
 * Exposes the app's SQLite tables for contacts, gallery items, user filters, incoming and outgoing
 * messages, and local and remote files through one ContentProvider that routes each call by its
 * URI. The static UriMatcher maps a request URI to a code that is a UriTypes ordinal,
 * getUriTypesEnum turns that code back into the enum, and insert, query, update and delete each
 * switch on it to pick a table. Private and public message URIs have no tables of their own: they
 * are forced values or added filters on the _is_private column of the incoming or outgoing table.
 * Writes call notifyChange on the affected list URIs, and query attaches the request URI to every
 * cursor it returns, so observers of those cursors learn of later matching writes. The
 * last-messages URI serves a per-sender grouping of incoming messages and can only be queried.
 */
package com.dalmenix.app.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.dalmenix.app.db.tables.ContactsTable;
import com.dalmenix.app.db.tables.MessagesTable;

/**
 * Each CRUD method and getType calls getUriTypesEnum first, so a URI outside the registered paths
 * fails with IllegalArgumentException before any database is opened.
 */
@SuppressWarnings("unused")
public class DalmenixContentProvider extends ContentProvider {

    /**
     * The UriMatcher entries and every public URI below are built from this value, so it has to
     * equal the authority the provider is registered under, or no client URI will reach this
     * class.
     */
    public static final String AUTHORITY =
            "com.pelnovel.app.provider.authority.DalmenixContentProvider";
    public static final String BASE_PATH = "content://" + AUTHORITY + "/";
    /**
     * Begins with the same text as INCOMING_MESSAGES_PATH, but UriMatcher compares whole path
     * segments, so neither path ever matches the other's URIs.
     */
    public static final String LAST_MESSAGES_PATH = "_incoming_messages_table_last";
    public static final String CONTACT_PATH = "contacts_table";
    public static final String USER_GALLERY_PATH = "gallery_table";
    public static final String USER_FILTERS_PATH = "user_filters_table";
    public static final String INCOMING_MESSAGES_PATH = "_incoming_messages_table";
    public static final String INCOMING_PRIVATE_MESSAGES_PATH = "_incoming_messages_table_private";
    public static final String INCOMING_PUBLIC_MESSAGES_PATH = "_incoming_messages_table_public";
    public static final String OUTGOING_MESSAGES_PATH = "_outgoing_messages_table";
    public static final String OUTGOING_PRIVATE_MESSAGES_PATH = "_outgoing_messages_table_private";
    public static final String OUTGOING_PUBLIC_MESSAGES_PATH = "_outgoing_messages_table_public";
    public static final String LOCAL_FILES_PATH = "_private_local_files_table";
    public static final String REMOTE_FILES_PATH = "_private_remote_files_table";
    public static final String TAG = DalmenixContentProvider.class.getSimpleName();
    /**
     * Each list URI below is both what callers pass in and what the write methods notify; an item
     * URI is one of these with a numeric row id appended.
     */
    public static final Uri LAST_MESSAGES_URI =
            Uri.parse(BASE_PATH + LAST_MESSAGES_PATH);
    public static final Uri CONTACTS_URI =
            Uri.parse(BASE_PATH + CONTACT_PATH);
    public static final Uri USER_GALLERY_URI =
            Uri.parse(BASE_PATH + USER_GALLERY_PATH);
    public static final Uri USER_FILTERS_URI =
            Uri.parse(BASE_PATH + USER_FILTERS_PATH);
    public static final Uri INCOMING_MESSAGES_URI =
            Uri.parse(BASE_PATH + INCOMING_MESSAGES_PATH);
    public static final Uri INCOMING_PRIVATE_MESSAGES_URI =
            Uri.parse(BASE_PATH + INCOMING_PRIVATE_MESSAGES_PATH);
    public static final Uri INCOMING_PUBLIC_MESSAGES_URI =
            Uri.parse(BASE_PATH + INCOMING_PUBLIC_MESSAGES_PATH);
    public static final Uri OUTGOING_MESSAGES_URI =
            Uri.parse(BASE_PATH + OUTGOING_MESSAGES_PATH);
    public static final Uri OUTGOING_PRIVATE_MESSAGES_URI =
            Uri.parse(BASE_PATH + OUTGOING_PRIVATE_MESSAGES_PATH);
    public static final Uri OUTGOING_PUBLIC_MESSAGES_URI =
            Uri.parse(BASE_PATH + OUTGOING_PUBLIC_MESSAGES_PATH);

    /**
     * File URIs are notified only by their own insert and update branches; the file rows pruned
     * during message deletes produce no notification on these URIs.
     */
    public static final Uri LOCAL_FILES_URI =
            Uri.parse(BASE_PATH + LOCAL_FILES_PATH);
    public static final Uri REMOTE_FILES_URI =
            Uri.parse(BASE_PATH + REMOTE_FILES_PATH);

    /**
     * Each constant's ordinal is both the code registered with uriMatcher and the index
     * getUriTypesEnum reads back, so the two stay in step whatever the declaration order. Dir
     * types stand for list URIs and item types for single-row URIs.
     */
    enum UriTypes {
        LastMessages("vnd.android.cursor.dir/com.dalmenix.chat.last_messages"),
        LastMessagesId("vnd.android.cursor.item/com.dalmenix.chat.last_message"),
        Contact("vnd.android.cursor.dir/com.dalmenix.chat.contact"),
        ContactId("vnd.android.cursor.item/com.dalmenix.chat.contact"),
        UserGallery("vnd.android.cursor.dir/com.dalmenix.chat.user_gallery"),
        UserGalleryId("vnd.android.cursor.item/com.dalmenix.chat.user_gallery"),
        UserFilters("vnd.android.cursor.dir/com.dalmenix.chat.user_filters"),
        UserFilterId("vnd.android.cursor.item/com.dalmenix.chat.user_filter"),
        IncomingMessages("vnd.android.cursor.dir/com.dalmenix.chat.in_messages"),
        IncomingMessagesId("vnd.android.cursor.item/com.dalmenix.chat.in_messages"),
        IncomingPrivateMessages(
                "vnd.android.cursor.dir/com.dalmenix.chat.incoming_private_messages"),
        IncomingPrivateMessagesId(
                "vnd.android.cursor.item/com.dalmenix.chat.incoming_private_messages"),
        IncomingPublicMessages(
                "vnd.android.cursor.dir/com.dalmenix.chat.incoming_public_messages"),
        IncomingPublicMessagesId(
                "vnd.android.cursor.item/com.dalmenix.chat.incoming_public_messages"),
        OutgoingMessages("vnd.android.cursor.dir/com.dalmenix.chat.out_messages"),
        OutgoingMessagesId("vnd.android.cursor.item/com.dalmenix.chat.out_messages"),
        OutgoingPrivateMessages(
                "vnd.android.cursor.dir/com.dalmenix.chat.outgoing_private_messages"),
        OutgoingPrivateMessagesId(
                "vnd.android.cursor.item/com.dalmenix.chat.outgoing_private_messages"),
        OutgoingPublicMessages(
                "vnd.android.cursor.dir/com.dalmenix.chat.outgoing_public_messages"),
        OutgoingPublicMessagesId(
                "vnd.android.cursor.item/com.dalmenix.chat.outgoing_public_messages"),
        LocalFiles("vnd.android.cursor.dir/com.dalmenix.chat.local_files"),
        LocalFilesId("vnd.android.cursor.item/com.dalmenix.chat.local_files"),
        RemoteFiles("vnd.android.cursor.dir/com.dalmenix.chat.remote_files"),
        RemoteFilesId("vnd.android.cursor.item/com.dalmenix.chat.remote_files");

        /**
         * Returned by getType; vnd.android.cursor.dir marks a set of rows and
         * vnd.android.cursor.item a single row.
         */
        private final String mMimeType;

        UriTypes(final String mimeType) {
            mMimeType = mimeType;
        }

        public String getMimeType() {
            return mMimeType;
        }
    }

    /**
     * Shared by all instances and filled once in the static block. NO_MATCH, which is -1, is what
     * match returns for an unregistered URI, and it cannot collide with an ordinal because
     * ordinals start at 0.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each kind is registered twice, once as the bare path for the list and once as path/# for
        // one row. The # matches a single numeric segment, so .../contacts_table/42 yields
        // ContactId while .../contacts_table/abc yields NO_MATCH.
        uriMatcher.addURI(AUTHORITY, LAST_MESSAGES_PATH, UriTypes.LastMessages.ordinal());
        uriMatcher.addURI(AUTHORITY, LAST_MESSAGES_PATH + "/#", UriTypes.LastMessagesId.ordinal());

        uriMatcher.addURI(AUTHORITY, CONTACT_PATH, UriTypes.Contact.ordinal());
        uriMatcher.addURI(AUTHORITY, CONTACT_PATH + "/#", UriTypes.ContactId.ordinal());

        uriMatcher.addURI(AUTHORITY, USER_GALLERY_PATH, UriTypes.UserGallery.ordinal());
        uriMatcher.addURI(AUTHORITY, USER_GALLERY_PATH + "/#", UriTypes.UserGalleryId.ordinal());

        uriMatcher
                .addURI(AUTHORITY, INCOMING_MESSAGES_PATH, UriTypes.IncomingMessages.ordinal());
        uriMatcher.addURI(AUTHORITY, INCOMING_MESSAGES_PATH + "/#",
                UriTypes.IncomingMessagesId.ordinal());

        uriMatcher.addURI(AUTHORITY, INCOMING_PRIVATE_MESSAGES_PATH,
                UriTypes.IncomingPrivateMessages.ordinal());
        uriMatcher.addURI(AUTHORITY, INCOMING_PRIVATE_MESSAGES_PATH + "/#",
                UriTypes.IncomingPrivateMessagesId.ordinal());

        uriMatcher.addURI(AUTHORITY, INCOMING_PUBLIC_MESSAGES_PATH,
                UriTypes.IncomingPublicMessages.ordinal());
        uriMatcher.addURI(AUTHORITY, INCOMING_PUBLIC_MESSAGES_PATH + "/#",
                UriTypes.IncomingPublicMessagesId.ordinal());

        uriMatcher
                .addURI(AUTHORITY, OUTGOING_MESSAGES_PATH, UriTypes.OutgoingMessages.ordinal());
        uriMatcher.addURI(AUTHORITY, OUTGOING_MESSAGES_PATH + "/#",
                UriTypes.OutgoingMessagesId.ordinal());

        uriMatcher.addURI(AUTHORITY, OUTGOING_PRIVATE_MESSAGES_PATH,
                UriTypes.OutgoingPrivateMessages.ordinal());
        uriMatcher.addURI(AUTHORITY, OUTGOING_PRIVATE_MESSAGES_PATH + "/#",
                UriTypes.OutgoingPrivateMessagesId.ordinal());

        uriMatcher.addURI(AUTHORITY, OUTGOING_PUBLIC_MESSAGES_PATH,
                UriTypes.OutgoingPublicMessages.ordinal());
        uriMatcher.addURI(AUTHORITY, OUTGOING_PUBLIC_MESSAGES_PATH + "/#",
                UriTypes.OutgoingPublicMessagesId.ordinal());

        uriMatcher.addURI(AUTHORITY, LOCAL_FILES_PATH, UriTypes.LocalFiles.ordinal());
        uriMatcher.addURI(AUTHORITY, LOCAL_FILES_PATH + "/#", UriTypes.LocalFilesId.ordinal());

        uriMatcher.addURI(AUTHORITY, REMOTE_FILES_PATH, UriTypes.RemoteFiles.ordinal());
        uriMatcher.addURI(AUTHORITY, REMOTE_FILES_PATH + "/#", UriTypes.RemoteFilesId.ordinal());

        // Filters are registered last, yet their codes are still their own ordinals, so
        // registration order has no effect on which code a URI gets.
        uriMatcher.addURI(AUTHORITY, USER_FILTERS_PATH, UriTypes.UserFilters.ordinal());
        uriMatcher.addURI(AUTHORITY, USER_FILTERS_PATH + "/#", UriTypes.UserFilterId.ordinal());
    }

    /**
     * Set once in onCreate and never replaced; every CRUD method opens its database through it.
     */
    private DalmenixDbHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // The framework calls onCreate before it routes any request here, so mDbHelper is already
        // set when insert, query, update or delete run; returning true reports that the provider
        // loaded.
        mDbHelper = new DalmenixDbHelper(getContext());
        return true;
    }

    /**
     * Inserts one row into the table chosen by the URI and returns the new row's item URI, made by
     * appending the row id to the list URI. List and item forms behave the same because any id on
     * the incoming URI is not read. SQLiteDatabase.insert returns -1 when no row is inserted, and
     * that value is appended like any other id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final UriTypes type = getUriTypesEnum(uri);

        // Get the database
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Fetched once before the switch because most branches notify two to four URIs.
        final ContentResolver contentResolver = getContext().getContentResolver();
        switch (type) {
            case Contact:
            case ContactId:
                //Create the contact
                long newCId = db.insert("contacts_table", null, values);
                // Unlike every other insert branch, this one sends no notifyChange, so a cursor on
                // CONTACTS_URI is not told about the new contact.
                return ContentUris.withAppendedId(CONTACTS_URI, newCId);

            case UserGallery:
            case UserGalleryId:
                //Create the gallery item
                long newPId = db.insert("gallery_table", null, values);
                final Uri galleryItemUri = ContentUris.withAppendedId(USER_GALLERY_URI, newPId);
                // Both the new item URI and the list URI are notified, so observers of either the
                // single row or the whole gallery hear of it.
                contentResolver.notifyChange(galleryItemUri, null);
                contentResolver.notifyChange(USER_GALLERY_URI, null);
                return galleryItemUri;

            case UserFilters:
            case UserFilterId:
                //Create the filter
                long newUFId = db.insert("user_filters_table", null, values);
                final Uri userFilterUri = ContentUris.withAppendedId(USER_FILTERS_URI, newUFId);
                contentResolver.notifyChange(userFilterUri, null);
                contentResolver.notifyChange(USER_FILTERS_URI, null);
                return userFilterUri;

            case IncomingMessages:
            case IncomingMessagesId:
                //Create the message
                long newIMId = db.insert("_incoming_messages_table", null, values);
                final Uri incomingUri = ContentUris.withAppendedId(INCOMING_MESSAGES_URI, newIMId);
                contentResolver.notifyChange(incomingUri, null);
                contentResolver.notifyChange(INCOMING_MESSAGES_URI, null);
                // Last messages are computed from the incoming table, so every incoming insert
                // also notifies LAST_MESSAGES_URI. The outgoing branches leave it out because that
                // query never reads the outgoing table.
                contentResolver.notifyChange(LAST_MESSAGES_URI, null);
                return incomingUri;

            case IncomingPrivateMessages:
            case IncomingPrivateMessagesId:
                //Create the message
                values.put("_is_private", 1);
                long newIPId = db.insert("_incoming_messages_table", null, values);
                final Uri incomingPrivateUri =
                        ContentUris.withAppendedId(INCOMING_PRIVATE_MESSAGES_URI, newIPId);
                contentResolver.notifyChange(incomingPrivateUri, null);
                contentResolver.notifyChange(INCOMING_PRIVATE_MESSAGES_URI, null);
                // The combined incoming list and last messages are notified as well, but not the
                // public view, whose rows do not change.
                contentResolver.notifyChange(INCOMING_MESSAGES_URI, null);
                contentResolver.notifyChange(LAST_MESSAGES_URI, null);
                return incomingPrivateUri;

            case IncomingPublicMessages:
            case IncomingPublicMessagesId:
                //Create the message
                values.put("_is_private", 0);
                long newIPubId = db.insert("_incoming_messages_table", null, values);
                final Uri incomingPublicUri =
                        ContentUris.withAppendedId(INCOMING_PUBLIC_MESSAGES_URI, newIPubId);
                contentResolver.notifyChange(incomingPublicUri, null);
                contentResolver.notifyChange(INCOMING_PUBLIC_MESSAGES_URI, null);
                contentResolver.notifyChange(INCOMING_MESSAGES_URI, null);
                contentResolver.notifyChange(LAST_MESSAGES_URI, null);
                return incomingPublicUri;

            case OutgoingMessages:
            case OutgoingMessagesId:
                //Create the message
                long newOMId = db.insert("_outgoing_messages_table", null, values);
                final Uri outgoingUri = ContentUris.withAppendedId(OUTGOING_MESSAGES_URI, newOMId);
                contentResolver.notifyChange(outgoingUri, null);
                contentResolver.notifyChange(OUTGOING_MESSAGES_URI, null);
                return outgoingUri;

            case OutgoingPrivateMessages:
            case OutgoingPrivateMessagesId:
                //Create the message
                values.put("_is_private", 1);
                long newOPId = db.insert("_outgoing_messages_table", null, values);
                final Uri outgoingPrivateUri =
                        ContentUris.withAppendedId(OUTGOING_PRIVATE_MESSAGES_URI, newOPId);
                contentResolver.notifyChange(outgoingPrivateUri, null);
                contentResolver.notifyChange(OUTGOING_PRIVATE_MESSAGES_URI, null);
                contentResolver.notifyChange(OUTGOING_MESSAGES_URI, null);
                return outgoingPrivateUri;

            case OutgoingPublicMessages:
            case OutgoingPublicMessagesId:
                //Create the message
                values.put("_is_private", 0);
                long newOPubId = db.insert("_outgoing_messages_table", null, values);
                final Uri outgoingPublicUri =
                        ContentUris.withAppendedId(OUTGOING_PUBLIC_MESSAGES_URI, newOPubId);
                contentResolver.notifyChange(outgoingPublicUri, null);
                contentResolver.notifyChange(OUTGOING_PUBLIC_MESSAGES_URI, null);
                contentResolver.notifyChange(OUTGOING_MESSAGES_URI, null);
                return outgoingPublicUri;

            case LocalFiles:
            case LocalFilesId:
                //Create the local file
                long newLFId = db.insert("_private_local_files_table", null, values);
                final Uri localFileUri = ContentUris.withAppendedId(LOCAL_FILES_URI, newLFId);
                contentResolver.notifyChange(localFileUri, null);
                contentResolver.notifyChange(LOCAL_FILES_URI, null);
                return localFileUri;

            case RemoteFiles:
            case RemoteFilesId:
                //Create the remote file
                long newRFId = db.insert("_private_remote_files_table", null, values);
                final Uri remoteFileUri = ContentUris.withAppendedId(REMOTE_FILES_URI, newRFId);
                contentResolver.notifyChange(remoteFileUri, null);
                contentResolver.notifyChange(REMOTE_FILES_URI, null);
                return remoteFileUri;

            default:
                // Reached only by LastMessages and LastMessagesId, since last messages are a
                // computed grouping and not a table that can take rows.
                throw new IllegalArgumentException("Unknown uri type: " + type);
        }
    }

    /**
     * Runs the query on the table chosen by the URI and returns the cursor with the request URI
     * set as its notification URI. In every branch except last messages, projection, selection,
     * selectionArgs and sortOrder go to SQLiteDatabase.query without change, with no grouping or
     * having. The id of an item URI is not added to the selection, so the caller's selection alone
     * decides which rows come back.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        final UriTypes type = getUriTypesEnum(uri);

        // A readable database is enough, since no branch here writes.
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();

        final Cursor cursor;

        switch (type) {
            case Contact:
            case ContactId:
                //Return the contact
                cursor = db
                        .query("contacts_table", projection, selection, selectionArgs,
                                null,
                                null, sortOrder);
                break;

            case UserGallery:
            case UserGalleryId:
                //Return the gallery
                cursor = db
                        .query("gallery_table", projection, selection,
                                selectionArgs, null, null, sortOrder);
                break;

            case UserFilters:
            case UserFilterId:
                //Return the filters
                cursor = db
                        .query("user_filters_table", projection, selection,
                                selectionArgs, null, null, sortOrder);
                break;

            case IncomingMessages:
            case IncomingMessagesId:
                //Return the message
                cursor = db
                        .query("_incoming_messages_table", projection, selection,
                                selectionArgs,
                                null, null, sortOrder);
                break;

            case IncomingPrivateMessages:
            case IncomingPrivateMessagesId:
                // Private and public are views over one table, split by the _is_private column.
                // The flag test is ANDed with the bracketed caller's selection; a null or empty
                // selection becomes the flag test alone.
                if (selection != null && !selection.isEmpty()) {
                    // The brackets keep a caller's OR inside the flag test: a = ? OR b = ? becomes
                    // (a = ? OR b = ?) AND _is_private = 1, instead of letting any row with b
                    // match on its own. selectionArgs is passed on as is, because the added test
                    // uses a literal and not a placeholder.
                    selection = "(" + selection + ") AND " + "_is_private" + " = 1";
                } else {
                    selection = "_is_private" + " = 1";
                }
                //Return the message
                cursor = db
                        .query("_incoming_messages_table", projection, selection,
                                selectionArgs,
                                null, null, sortOrder);
                break;

            case IncomingPublicMessages:
            case IncomingPublicMessagesId:
                if (selection != null && !selection.isEmpty()) {
                    // Same wrapping as the private branch but with 0, so the private and public
                    // results of one table never overlap.
                    selection = "(" + selection + ") AND " + "_is_private" + " = 0";
                } else {
                    selection = "_is_private" + " = 0";
                }
                //Return the message
                cursor = db.query("_incoming_messages_table", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;

            case OutgoingMessages:
            case OutgoingMessagesId:
                //Return the message
                cursor = db
                        .query("_outgoing_messages_table", projection, selection,
                                selectionArgs,
                                null, null, sortOrder);
                break;

            case OutgoingPrivateMessages:
            case OutgoingPrivateMessagesId:
                // The outgoing private and public views wrap the selection exactly as the incoming
                // ones do, but query the outgoing table.
                if (selection != null && !selection.isEmpty()) {
                    selection = "(" + selection + ") AND " + "_is_private" + " = 1";
                } else {
                    selection = "_is_private" + " = 1";
                }

                //Return the message
                cursor = db
                        .query("_outgoing_messages_table", projection, selection,
                                selectionArgs,
                                null, null, sortOrder);
                break;


            case OutgoingPublicMessages:
            case OutgoingPublicMessagesId:
                if (selection != null && !selection.isEmpty()) {
                    selection = "(" + selection + ") AND " + "_is_private" + " = 0";
                } else {
                    selection = "_is_private" + " = 0";
                }

                //Return the message
                cursor = db
                        .query("_outgoing_messages_table", projection, selection,
                                selectionArgs,
                                null, null, sortOrder);
                break;

            case LocalFiles:
            case LocalFilesId:
                //Return the local file
                cursor = db
                        .query("_private_local_files_table", projection, selection,
                                selectionArgs, null, null, sortOrder);
                break;

            case RemoteFiles:
            case RemoteFilesId:
                //Return the remote file
                cursor = db
                        .query("_private_remote_files_table", projection, selection,
                                selectionArgs, null, null, sortOrder);
                break;
            // This branch ignores projection, selection and sortOrder: the SQL is fixed, and only
            // selectionArgs is used, which has to hold the three status values for its three
            // placeholders.
            case LastMessages:
            case LastMessagesId:
                // One row per sender, filtered by three status values from selectionArgs
                final String query =
                        "SELECT " + MessagesTable.addPrefix("_id") + ","
                                + "_type" + ","
                                + "_status" + ","
                                + "_local_files_id" + ","
                                + "_is_private" + ","
                                + "_from" + ","
                                + "_name" + ","
                                + "_jid" + ","
                                + "_photo_uri" + ","

                                + " MIN("
                                + MessagesTable.addPrefix("_time")
                                + ")"
                                + " AS "
                                + "MSG_TIME" + ","

                                + " COUNT(*)"
                                + " AS "
                                + "MSG_USER_COUNT"
                                + " FROM "
                                + "_incoming_messages_table"
                                + " AS " + "MSG"

                                + " LEFT OUTER JOIN "
                                + "contacts_table"
                                + " AS " + "USR"
                                + " ON "
                                + MessagesTable.addPrefix("_from")
                                + " = "
                                + ContactsTable.addPrefix("_id")

                                + " WHERE "

                                + MessagesTable.addPrefix("_status")
                                + " = ? OR "
                                + MessagesTable.addPrefix("_status")
                                + " = ? OR "
                                + MessagesTable.addPrefix("_status")
                                + " = ?"

                                + " GROUP BY "
                                + MessagesTable.addPrefix("_from");

                // Writes the full SQL to the debug log under the tag SQL each time last messages
                // are queried.
                Log.d("SQL", query);
                // All of a sender's messages whose _status equals any of the three arguments
                // collapse into one row, where MSG_USER_COUNT counts them and MSG_TIME is their
                // earliest _time. With a single MIN aggregate, SQLite takes bare columns such as
                // _status from that earliest row. The LEFT OUTER JOIN keeps senders with no
                // contacts_table row, and their contact columns come back null. For example,
                // sender 7 with matching times 100, 200 and 300 gives one row with MSG_TIME 100
                // and MSG_USER_COUNT 3.
                cursor = db.rawQuery(query, selectionArgs);
                break;
            default:
                // Every UriTypes constant has a branch above, so this throws only if a constant is
                // later added without one.
                throw new IllegalArgumentException("Unknown uri type: " + type);
        }

        // The cursor is registered against the exact request URI. A cursor on the public incoming
        // list, for example, is told about public inserts and updates, but not about private ones,
        // which notify other URIs.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Applies values to the rows that selection matches in the table chosen by the URI and returns
     * SQLite's count of changed rows. Last-messages URIs fall to the default branch and throw.
     * numberOfRows starts at 0, but every branch that does not throw overwrites it.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final UriTypes type = getUriTypesEnum(uri);

        // Get the database
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int numberOfRows = 0;

        switch (type) {
            case Contact:
            case ContactId:
                //Update the contact
                numberOfRows = db
                        .update("contacts_table", values, selection, selectionArgs);
                break;

            case UserGallery:
            case UserGalleryId:
                //Update  the gallery
                numberOfRows = db
                        .update("gallery_table", values, selection,
                                selectionArgs);
                // Only the list URI is notified, since an update can change many rows and no
                // single row id is known here.
                getContext().getContentResolver().notifyChange(USER_GALLERY_URI, null);
                break;

            case UserFilters:
            case UserFilterId:
                //Update  the filters
                numberOfRows = db
                        .update("user_filters_table", values, selection,
                                selectionArgs);
                getContext().getContentResolver().notifyChange(USER_FILTERS_URI, null);
                break;

            case IncomingMessages:
            case IncomingMessagesId:
                //Update  the message
                numberOfRows = db
                        .update("_incoming_messages_table", values, selection,
                                selectionArgs);
                getContext().getContentResolver().notifyChange(INCOMING_MESSAGES_URI, null);
                getContext().getContentResolver().notifyChange(LAST_MESSAGES_URI, null);
                break;

            case IncomingPrivateMessages:
            // The caller's selection is used as given, with no _is_private test added: the rows
            // changed are whatever selection matches anywhere in the incoming table, and the URI
            // only decides which lists are notified.
            case IncomingPrivateMessagesId:
                //Update the message
                numberOfRows = db
                        .update("_incoming_messages_table", values, selection,
                                selectionArgs);
                // Notifies the private, combined and last-messages lists, the same set as the
                // private insert but without an item URI.
                getContext().getContentResolver().notifyChange(INCOMING_PRIVATE_MESSAGES_URI, null);
                getContext().getContentResolver().notifyChange(INCOMING_MESSAGES_URI, null);
                getContext().getContentResolver().notifyChange(LAST_MESSAGES_URI, null);
                break;

            case IncomingPublicMessages:
            case IncomingPublicMessagesId:
                //Update the message
                numberOfRows = db
                        .update("_incoming_messages_table", values, selection,
                                selectionArgs);
                getContext().getContentResolver().notifyChange(INCOMING_PUBLIC_MESSAGES_URI, null);
                getContext().getContentResolver().notifyChange(INCOMING_MESSAGES_URI, null);
                getContext().getContentResolver().notifyChange(LAST_MESSAGES_URI, null);
                break;

            case OutgoingMessages:
            case OutgoingMessagesId:
                //Update the message
                numberOfRows = db
                        .update("_outgoing_messages_table", values, selection,
                                selectionArgs);
                getContext().getContentResolver().notifyChange(OUTGOING_MESSAGES_URI, null);
                break;

            case OutgoingPrivateMessages:
            case OutgoingPrivateMessagesId:
                //Update the message
                numberOfRows = db
                        .update("_outgoing_messages_table", values, selection,
                                selectionArgs);
                getContext().getContentResolver()
                        .notifyChange(OUTGOING_PRIVATE_MESSAGES_URI, null);
                getContext().getContentResolver().notifyChange(OUTGOING_MESSAGES_URI, null);
                break;

            case OutgoingPublicMessages:
            case OutgoingPublicMessagesId:
                //Update the message
                numberOfRows = db
                        .update("_outgoing_messages_table", values, selection,
                                selectionArgs);
                // Outgoing updates never notify LAST_MESSAGES_URI, since that grouping reads only
                // incoming rows.
                getContext().getContentResolver().notifyChange(OUTGOING_PUBLIC_MESSAGES_URI, null);
                getContext().getContentResolver().notifyChange(OUTGOING_MESSAGES_URI, null);
                break;

            case LocalFiles:
            case LocalFilesId:
                //Update the local file
                numberOfRows = db
                        .update("_private_local_files_table", values, selection,
                                selectionArgs);
                getContext().getContentResolver().notifyChange(LOCAL_FILES_URI, null);
                break;

            case RemoteFiles:
            case RemoteFilesId:
                //Update  the remote file
                numberOfRows = db
                        .update("_private_remote_files_table", values, selection,
                                selectionArgs);
                getContext().getContentResolver().notifyChange(REMOTE_FILES_URI, null);
                break;

            default:
                throw new IllegalArgumentException("Unknown uri type: " + type);
        }

        return numberOfRows;
    }

    /**
     * Deletes the rows that selection matches in the chosen table and returns SQLite's count of
     * deleted message or other rows; the file rows pruned afterwards are not part of that count.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final UriTypes type = getUriTypesEnum(uri);

        // Get the database
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int numberOfRows = 0;

        // Deletes are handled only for contacts, gallery, filters, incoming and outgoing rows.
        // Files, last-messages and the private or public message views fall through to the
        // exception.
        switch (type) {
            case Contact:
            case ContactId:
                //Delete the contacts
                numberOfRows = db.delete("contacts_table", selection, selectionArgs);
                break;

            case UserGallery:
            case UserGalleryId:
                //Delete from the gallery
                numberOfRows = db.delete("gallery_table", selection,
                        selectionArgs);
                break;

            case UserFilters:
            case UserFilterId:
                //Delete the filters
                numberOfRows = db.delete("user_filters_table", selection,
                        selectionArgs);
                break;

            case IncomingMessages:
            case IncomingMessagesId:
                //Delete the matching incoming messages
                numberOfRows = db.delete("_incoming_messages_table", selection,
                        selectionArgs);
                // Runs after the message delete on the same handle, so the messages just removed
                // no longer count as references when file rows are pruned.
                deleteNotUsedFiles(db);
                getContext().getContentResolver().notifyChange(INCOMING_MESSAGES_URI, null);
                getContext().getContentResolver().notifyChange(LAST_MESSAGES_URI, null);
                break;

            case OutgoingMessages:
            case OutgoingMessagesId:
                //Delete the matching outgoing messages
                numberOfRows = db.delete("_outgoing_messages_table", selection,
                        selectionArgs);
                deleteNotUsedFiles(db);
                getContext().getContentResolver().notifyChange(OUTGOING_MESSAGES_URI, null);
                break;

            default:
                throw new IllegalArgumentException("Unknown uri type: " + type);
        }
        // Every successful branch also notifies the URI it was called with. For contact, gallery
        // and filter deletes, this is the only notification.
        getContext().getContentResolver().notifyChange(uri, null);

        return numberOfRows;
    }

    // Removes file rows no longer referenced by any incoming or outgoing message
    private void deleteNotUsedFiles(final SQLiteDatabase db) {
        // A local file row is kept while its _id appears as _local_files_id in either message
        // table, and remote rows are checked the same way against _remote_files_id. For example,
        // local file 5 that is still referenced by an outgoing message survives an incoming
        // delete, and the first message delete after no row in either table holds 5 removes it.
        db.delete("_private_local_files_table",
                "_id" + " NOT IN (" + "SELECT "
                        + "_local_files_id"
                        + " FROM " + "_incoming_messages_table" + " ) AND "
                        + "_id" + " NOT IN ( " + "SELECT "
                        + "_local_files_id"
                        + " FROM " + "_outgoing_messages_table" + " )", null);

        db.delete("_private_remote_files_table",
                "_id" + " NOT IN (" + "SELECT "
                        + "_remote_files_id"
                        + " FROM " + "_incoming_messages_table" + " ) AND "
                        + "_id" + " NOT IN ( " + "SELECT "
                        + "_remote_files_id" + " FROM "
                        + "_outgoing_messages_table" + " )", null);
    }

    @Override
    public String getType(Uri uri) {
        // An unmatched URI throws IllegalArgumentException instead of returning null. A matched
        // list path gives its dir type and path/# gives its item type.
        return getUriTypesEnum(uri).getMimeType();
    }

    private UriTypes getUriTypesEnum(Uri uri) {
        final int uriType = uriMatcher.match(uri);
        if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Wrong URI " + uri);
        }
        // Indexing values() with the match code works because every code was registered as an
        // ordinal. For example, code 3 is ContactId, the fourth constant after LastMessages,
        // LastMessagesId and Contact.
        return UriTypes.values()[uriType];
    }

}
