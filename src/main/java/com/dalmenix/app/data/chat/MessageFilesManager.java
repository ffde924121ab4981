/*
 * Turns message file sets into rows of the provider's local-files and remote-files tables and
 * reads single rows back by id. addFromMessageInfo and persist insert synchronously and return the
 * new row id, taken from the last segment of the Uri that insert returns. The two getters and
 * fromRemoteToLocal return observables that do nothing until subscribed, and they repeat their
 * work on each subscription. The getters share queryById, and fromRemoteToLocal goes through
 * newPrivateFile, which blocks on FilesManager for each file it creates.
 */
package com.dalmenix.app.data.chat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.dalmenix.app.data.FilesManager;
import com.dalmenix.app.data.entity.MessageInfo;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.db.entities.LocalFilesEntity;
import com.dalmenix.app.db.entities.RemoteFilesEntity;
import com.dalmenix.app.net.FileExtension;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;

/**
 * Stores the local and remote file sets that messages point at by id.
 */
public class MessageFilesManager {
    /**
     * Every read and insert goes through this resolver, so the rows land in the provider behind
     * the table Uris.
     */
    private final ContentResolver mContentResolver;
    /**
     * Used only by newPrivateFile, to create the empty files that fromRemoteToLocal records.
     */
    private final FilesManager mFilesManager;

    @Inject
    public MessageFilesManager(ContentResolver contentResolver, FilesManager filesManager) {
        mContentResolver = contentResolver;
        mFilesManager = filesManager;
    }

    /**
     * Records the files of a capture and returns the new local-files row id.
     */
    public long addFromMessageInfo(MessageInfo messageInfo) {
        // Photo and plain video captures give null audio and metadata paths, and a capture without
        // a thumbnail gives a null thumb path; these are stored as null columns.
        LocalFilesEntity localFiles = new LocalFilesEntity();
        localFiles.setMainPath(messageInfo.getMainFilePath());
        localFiles.setThumbPath(messageInfo.getThumbFilePath());
        localFiles.setAudioPath(messageInfo.getAudioFilePath());
        localFiles.setMetadataPath(messageInfo.getMetadataFilePath());
        // The caller keeps this id to refer to the files, for example as the _local_files_id of an
        // outgoing message.
        return ContentUris.parseId(mContentResolver.insert(DalmenixContentProvider.LOCAL_FILES_URI,
                localFiles.toContentValues()));
    }

    /**
     * Inserts the remote files row, sets the entity's id and returns it.
     */
    public long persist(RemoteFilesEntity remoteFiles) {
        // The new row id is the last path segment of the Uri that insert returns.
        long id = ContentUris.parseId(mContentResolver.insert(DalmenixContentProvider.REMOTE_FILES_URI,
                remoteFiles.toContentValues()));
        // Writing the id back means the caller's entity matches its row without a second query.
        remoteFiles.setId(id);
        return id;
    }

    /**
     * Emits the row and completes, or fails when there is no row with this id.
     */
    public Observable<RemoteFilesEntity> getRemoteFilesById(final long id) {
        // The query runs when a subscriber subscribes, on that subscriber's thread, and it runs
        // again for every new subscription.
        return Observable.create(new Observable.OnSubscribe<RemoteFilesEntity>() {
            @Override
            public void call(Subscriber<? super RemoteFilesEntity> subscriber) {
                Cursor cursor = queryById(DalmenixContentProvider.REMOTE_FILES_URI, id);
                try {
                    // The filter is on _id, so there is at most one row, and only the first row is
                    // read.
                    if (!cursor.moveToFirst()) {
                        // Returning from inside the try still runs the finally block, so the
                        // cursor is closed here too.
                        subscriber.onError(new Exception("No remote files with id " + id));
                        return;
                    }
                    RemoteFilesEntity remoteFiles = new RemoteFilesEntity();
                    remoteFiles.fromCursor(cursor);
                    subscriber.onNext(remoteFiles);
                    subscriber.onCompleted();
                } finally {
                    // Closing in finally releases the cursor on every path, including when
                    // fromCursor throws.
                    cursor.close();
                }
            }
        });
    }

    /**
     * Emits the row and completes, or fails when there is no row with this id.
     */
    public Observable<LocalFilesEntity> getLocalFilesById(final long id) {
        return Observable.create(new Observable.OnSubscribe<LocalFilesEntity>() {
            @Override
            public void call(Subscriber<? super LocalFilesEntity> subscriber) {
                // Mirrors getRemoteFilesById, but reads the local-files table into a
                // LocalFilesEntity.
                Cursor cursor = queryById(DalmenixContentProvider.LOCAL_FILES_URI, id);
                try {
                    if (!cursor.moveToFirst()) {
                        subscriber.onError(new Exception("No local files with id " + id));
                        return;
                    }
                    LocalFilesEntity localFiles = new LocalFilesEntity();
                    localFiles.fromCursor(cursor);
                    subscriber.onNext(localFiles);
                    subscriber.onCompleted();
                } finally {
                    // Closed on the no-row path, the success path and a throwing fromCursor alike.
                    cursor.close();
                }
            }
        });
    }

    /**
     * Creates an empty private file for each part the remote set has, records them as a new
     * local-files row and emits it. The main part is a photo when its name (or the public link)
     * says so, a video otherwise.
     */
    public Observable<LocalFilesEntity> fromRemoteToLocal(final RemoteFilesEntity remoteFiles) {
        return Observable.create(new Observable.OnSubscribe<LocalFilesEntity>() {
            @Override
            public void call(Subscriber<? super LocalFilesEntity> subscriber) {
                // Any failure while creating a file or inserting the row reaches the subscriber
                // through onError, so nothing is emitted for it.
                try {
                    LocalFilesEntity localFiles = new LocalFilesEntity();
                    // When the remote set has no main file name, the public link decides the main
                    // file's kind. If both are null, no main file is created.
                    String mainName = remoteFiles.getMainFileName() != null
                            ? remoteFiles.getMainFileName() : remoteFiles.getPublicLink();
                    if (mainName != null) {
                        // Only a Photo result from fromPath gives a photo file. Any other result,
                        // including an unrecognised extension, gives a video file.
                        localFiles.setMainPath(newPrivateFile(FileExtension.fromPath(mainName) == FileExtension.Photo
                                ? FileExtension.Photo : FileExtension.Video));
                    }
                    if (remoteFiles.getAudioFileName() != null) {
                        localFiles.setAudioPath(newPrivateFile(FileExtension.Audio));
                    }
                    if (remoteFiles.getMetadataFileName() != null) {
                        localFiles.setMetadataPath(newPrivateFile(FileExtension.MetaData));
                    }
                    // The files are created before the row is inserted, so the emitted entity
                    // holds both the paths and the new row id.
                    localFiles.setId(ContentUris.parseId(mContentResolver.insert(
                            DalmenixContentProvider.LOCAL_FILES_URI, localFiles.toContentValues())));
                    subscriber.onNext(localFiles);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * toBlocking().single() blocks the caller until FilesManager's observable finishes. It throws
     * unless exactly one file is emitted, and fromRemoteToLocal turns that into onError.
     */
    private String newPrivateFile(FileExtension extension) {
        return mFilesManager.createPrivateFileWithExtension(extension).toBlocking().single().getAbsolutePath();
    }

    private Cursor queryById(Uri uri, long id) {
        // A null projection returns every column, which fromCursor needs. The id is bound as a
        // string selection argument.
        return mContentResolver.query(uri, null, "_id = ?", new String[]{String.valueOf(id)}, null);
    }
}
