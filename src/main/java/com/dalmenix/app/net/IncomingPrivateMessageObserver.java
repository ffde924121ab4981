/*
 * Promotes incoming private messages from the received-by-jabber status to ready-for-download.
 * Each content change queries the matching rows and turns each row into an entity. For each row it
 * looks up the remote files record, turns it into a local files record, stores that record's id on
 * the message and saves the message with the new status. The mInFlightIds set is shared by all
 * passes, so a row already taken up by one pass is skipped by the others.
 */
package com.dalmenix.app.net;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.dalmenix.app.data.chat.MessageFilesManager;
import com.dalmenix.app.data.chat.MessageManager;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.db.entities.IncomingMessageEntity;
import com.dalmenix.app.db.entities.LocalFilesEntity;
import com.dalmenix.app.db.entities.MessageStatus;
import com.dalmenix.app.db.entities.RemoteFilesEntity;
import com.dalmenix.app.ui.activity.SyncServiceScope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.content.ContentObservable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

@SyncServiceScope
public class IncomingPrivateMessageObserver extends ContentObserver {
    private static final String TAG = IncomingPrivateMessageObserver.class.getSimpleName();

    private final ContentResolver mContentResolver;
    private final MessageFilesManager mMessageFilesManager;
    private final MessageManager mMessageManager;
    /**
     * Ids of the rows a pass has taken up. A failed row is removed again, so a later change retries
     * it.
     */
    private final Set<Long> mInFlightIds = Collections.synchronizedSet(new HashSet<Long>());

    @Inject
    public IncomingPrivateMessageObserver(Handler handler, ContentResolver contentResolver, MessageFilesManager messageFilesManager,
            MessageManager messageManager) {
        // With a Handler given, onChange runs on that Handler's thread, and so does the query
        // below.
        super(handler);
        mContentResolver = contentResolver;
        mMessageFilesManager = messageFilesManager;
        mMessageManager = messageManager;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The Uri is ignored, so both onChange variants run the same pass.
        onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // This query runs on the thread delivering onChange. Promoted rows no longer match it, and
        // rows still being promoted are skipped below.
        Cursor cursor = mContentResolver.query(DalmenixContentProvider.INCOMING_PRIVATE_MESSAGES_URI, null,
                "_status = ?", new String[]{MessageStatus.InReceivedByJabber.toString()}, null);
        // fromCursor emits the same cursor object once per row. map copies each row into a new
        // entity before the cursor moves on. subscribeOn moves the row walk and the file lookups
        // to the io scheduler, and observeOn delivers the saves there as well.
        ContentObservable.fromCursor(cursor)
                .map(new Func1<Cursor, IncomingMessageEntity>() {
                    @Override
                    public IncomingMessageEntity call(Cursor cursor) {
                        IncomingMessageEntity entity = new IncomingMessageEntity();
                        entity.fromCursor(cursor);
                        return entity;
                    }
                })
                .filter(new Func1<IncomingMessageEntity, Boolean>() {
                    // Set.add returns false when the id is already present, so a row is taken up
                    // at most once while its id stays in the set.
                    @Override
                    public Boolean call(IncomingMessageEntity message) {
                        // A row that an earlier pass has taken up is left to that pass.
                        return mInFlightIds.add(message.getId());
                    }
                })
                .flatMap(new Func1<IncomingMessageEntity, Observable<IncomingMessageEntity>>() {
                    @Override
                    public Observable<IncomingMessageEntity> call(final IncomingMessageEntity message) {
                        // The file steps run in order for each message. The message object is
                        // changed in place and passed on, so onNext receives the same entity the
                        // row produced.
                        return mMessageFilesManager.getRemoteFilesById(message.getRemoteFilesId())
                                .flatMap(new Func1<RemoteFilesEntity, Observable<LocalFilesEntity>>() {
                                    @Override
                                    public Observable<LocalFilesEntity> call(final RemoteFilesEntity remoteFiles) {
                                        return mMessageFilesManager.fromRemoteToLocal(remoteFiles);
                                    }
                                })
                                .map(new Func1<LocalFilesEntity, IncomingMessageEntity>() {
                                    @Override
                                    public IncomingMessageEntity call(LocalFilesEntity localFilesEntity) {
                                        message.setLocalFilesId(localFilesEntity.getId());
                                        return message;
                                    }
                                })
                                .onErrorResumeNext(new Func1<Throwable, Observable<IncomingMessageEntity>>() {
                                    @Override
                                    public Observable<IncomingMessageEntity> call(Throwable e) {
                                        // The message keeps its old status, so a later change
                                        // will try it again; the other rows go on.
                                        Log.e(TAG, "OnError.", e);
                                        mInFlightIds.remove(message.getId());
                                        return Observable.empty();
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<IncomingMessageEntity>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Only failures while reading rows reach here. A failing message is logged
                    // and skipped above.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(IncomingMessageEntity incomingMessageEntity) {
                        // The status is set on the entity and then saved. After a success the id
                        // stays in mInFlightIds, and the saved row no longer matches the status
                        // query anyway.
                        incomingMessageEntity.setStatus(MessageStatus.InReadyForDownload);
                        mMessageManager.update(incomingMessageEntity);
                    }
                });
    }
}
