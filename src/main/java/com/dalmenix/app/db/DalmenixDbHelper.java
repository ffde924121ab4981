/*
 * Opens and builds the app's SQLite database through SQLiteOpenHelper, which calls onCreate for a
 * new database file and onUpgrade when the stored version is lower than DATABASE_VERSION. onCreate
 * issues seven CREATE TABLE statements, for contacts, gallery, user filters, incoming and outgoing
 * messages, and local and remote private file sets. onUpgrade drops every name in TABLES and then
 * runs onCreate again. TABLES and onCreate must therefore name the same tables, or an upgrade
 * either fails on a table that still exists or leaves an old one behind.
 */
package com.dalmenix.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables DalmenixContentProvider serves. The last-messages query joins the incoming
 * table with the contacts table without prefixing most columns, so each of _type, _status,
 * _local_files_id, _is_private and _from lives only in the message tables, and each of _name, _jid
 * and _photo_uri only in the contacts table. File ids default to 0 rather than NULL, so the
 * provider's NOT IN clean-up of unused file rows keeps working.
 */
public class DalmenixDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "dalmenix.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next getWritableDatabase or
     * getReadableDatabase, which empties every table.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every table onCreate makes must be listed here; an unlisted one survives the drops and makes
     * its CREATE TABLE fail because the table already exists.
     */
    private static final String[] TABLES = {"contacts_table", "gallery_table", "user_filters_table",
            "_incoming_messages_table", "_outgoing_messages_table", "_private_local_files_table",
            "_private_remote_files_table"};

    public DalmenixDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Flags such as _is_dalmenix_user, _has_photo and _should_be_deleted are 0 or 1 integers,
        // since SQLite has no boolean type; NOT NULL DEFAULT 0 makes an insert that omits one read
        // back as false.
        db.execSQL("CREATE TABLE contacts_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_jid TEXT, "
                + "_is_dalmenix_user INTEGER NOT NULL DEFAULT 0, "
                + "_phone TEXT, "
                + "_android_contact_id TEXT, "
                + "_last_interaction_time INTEGER NOT NULL DEFAULT 0, "
                + "_last_sync_time_with_back_end INTEGER NOT NULL DEFAULT 0, "
                + "_should_be_deleted INTEGER NOT NULL DEFAULT 0, "
                + "_has_photo INTEGER NOT NULL DEFAULT 0, "
                + "_name TEXT, "
                + "_photo_uri TEXT)");

        // UserGalleryItem.createFromCursor reads all seven columns by name, so renaming any of
        // them breaks it; a null _video_url makes the row a photo.
        db.execSQL("CREATE TABLE gallery_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_photo_url TEXT, "
                + "_video_url TEXT, "
                + "_thumbnail_url TEXT, "
                + "_metadata_url TEXT, "
                + "_audio_url TEXT, "
                + "_time INTEGER NOT NULL DEFAULT 0)");

        // _effects is a TEXT column, so a filter's list of effects has to be stored serialized as
        // a single string.
        db.execSQL("CREATE TABLE user_filters_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_filter_id TEXT, "
                + "_name TEXT, "
                + "_description TEXT, "
                + "_icon_url TEXT, "
                + "_icon_id TEXT, "
                + "_hint_id TEXT, "
                + "_filter_path TEXT, "
                + "_effects TEXT, "
                + "_version INTEGER NOT NULL DEFAULT 0, "
                + "_downloaded_version INTEGER NOT NULL DEFAULT 0, "
                + "_download_id INTEGER NOT NULL DEFAULT 0, "
                + "_purchase_type TEXT, "
                + "_is_visible_on_camera INTEGER NOT NULL DEFAULT 0, "
                + "_status TEXT, "
                + "_type TEXT, "
                + "_has_sound INTEGER NOT NULL DEFAULT 0, "
                + "_use_watermark INTEGER NOT NULL DEFAULT 0)");

        // _from is an INTEGER, so a sender is stored as a number rather than a jid;
        // IncomingMessageEntity maps every column here except _is_notification_sent.
        db.execSQL("CREATE TABLE _incoming_messages_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_message_id TEXT, "
                + "_from INTEGER NOT NULL DEFAULT 0, "
                + "_status TEXT, "
                + "_type TEXT, "
                + "_time INTEGER NOT NULL DEFAULT 0, "
                + "_is_private INTEGER NOT NULL DEFAULT 0, "
                + "_is_notification_sent INTEGER NOT NULL DEFAULT 0, "
                + "_local_files_id INTEGER NOT NULL DEFAULT 0, "
                + "_remote_files_id INTEGER NOT NULL DEFAULT 0)");

        // Outgoing rows name the receiver in _to and have no _type column, so _type in the
        // last-messages join can come only from the incoming table.
        db.execSQL("CREATE TABLE _outgoing_messages_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_message_id TEXT, "
                + "_to INTEGER NOT NULL DEFAULT 0, "
                + "_status TEXT, "
                + "_time INTEGER NOT NULL DEFAULT 0, "
                + "_is_private INTEGER NOT NULL DEFAULT 0, "
                + "_local_files_id INTEGER NOT NULL DEFAULT 0, "
                + "_remote_files_id INTEGER NOT NULL DEFAULT 0)");

        // Local paths of one capture's files; a message's _local_files_id refers to a row here,
        // and 0 means none because AUTOINCREMENT ids start at 1.
        db.execSQL("CREATE TABLE _private_local_files_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_main_path TEXT, "
                + "_thumb_path TEXT, "
                + "_audio_path TEXT, "
                + "_metadata_path TEXT)");

        // Remote file names and the public link of an upload; a message's _remote_files_id refers
        // to a row here in the same way.
        db.execSQL("CREATE TABLE _private_remote_files_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_public_link TEXT, "
                + "_main_file_name TEXT, "
                + "_audio_file_name TEXT, "
                + "_metadata_file_name TEXT)");
    }

    /**
     * Nothing stored here is kept across schema changes: every table is dropped and created again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS tolerates names that were never created, so an upgrade from any earlier layout
        // runs without error.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Running onCreate after the drops leaves the same empty schema that a new install gets.
        onCreate(db);
    }
}
