/*
 * Promotes incoming public messages from the received-by-jabber status to ready-for-download. Each
 * content change queries the matching rows and walks them on the thread that delivers onChange.
 * Each new row gets its own inner stream, subscribed on the io scheduler, that looks up the remote
 * files record, turns it into a local files record, stores that id on the message and saves the
 * message with the new status. The mInFlightIds set keeps a row from being taken up twice, and an
 * inner failure removes the id again so that a later change retries the row.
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
public class IncomingPublicMessageObserver extends ContentObserver {
    private static final String TAG = IncomingPublicMessageObserver.class.getSimpleName();

    @Inject
    public IncomingPublicMessageObserver(Handler handler, ContentResolver contentResolver, MessageFilesManager messageFilesManager,
            MessageManager messageManager) {
        // With a Handler given, onChange is posted to that Handler's thread.
        super(handler);
        mContentResolver = contentResolver;
        mMessageFilesManager = messageFilesManager;
        mMessageManager = messageManager;
    }

    /**
     * The fields are final and assigned in the constructor above. Declaring them after it does not
     * change that.
     */
    private final ContentResolver mContentResolver;
    private final MessageFilesManager mMessageFilesManager;
    private final MessageManager mMessageManager;
    /**
     * Ids of the rows a pipeline has taken up. A failed row is removed again, so a later change
     * retries it.
     */
    private final Set<Long> mInFlightIds = Collections.synchronizedSet(new HashSet<Long>());

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The Uri is ignored, so both onChange variants run the same pass.
        onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);


        // The outer chain has no scheduler, so both this query and the walk over the cursor run on
        // the thread delivering onChange.
        Cursor cursor = mContentResolver.query(DalmenixContentProvider.INCOMING_PUBLIC_MESSAGES_URI, null,
                "_status = ?", new String[]{MessageStatus.InReceivedByJabber.toString()}, null);
        ContentObservable.fromCursor(cursor)
                .map(new Func1<Cursor, IncomingMessageEntity>() {
                    @Override
                    public IncomingMessageEntity call(Cursor cursor) {
                        // fromCursor hands over the same cursor for each row, so each row is
                        // copied into a new entity before the cursor moves on.
                        IncomingMessageEntity entity = new IncomingMessageEntity();
                        entity.fromCursor(cursor);
                        return entity;
                    }
                })
                .filter(new Func1<IncomingMessageEntity, Boolean>() {
                    // Set.add returns false for an id that is already present, so only rows not
                    // yet taken up go on to onNext.
                    @Override
                    public Boolean call(IncomingMessageEntity message) {
                        // A row that an earlier pass has taken up is left to that pass.
                        return mInFlightIds.add(message.getId());
                    }
                })
                .subscribe(new Subscriber<IncomingMessageEntity>() {
                    // The outer stream only walks rows. The per-row work and its errors live in
                    // the inner streams, so outer completion says nothing about whether they
                    // finished.
                    @Override
                    public void onCompleted() {

                    }

                    // Only a failure while reading rows reaches here, and it ends the walk without
                    // a log entry.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(IncomingMessageEntity incomingMessageEntity) {
                        // Each row gets its own stream and subscriber, so a failure ends only that
                        // row's chain and the other rows go on. subscribeOn and observeOn move the
                        // file lookups and the save to the io scheduler.
                        Observable.just(incomingMessageEntity)
                                .flatMap(new Func1<IncomingMessageEntity, Observable<IncomingMessageEntity>>() {
                                    @Override
                                    public Observable<IncomingMessageEntity> call(final IncomingMessageEntity incomingMessage) {
                                        // Each row is found through its remote files id and then
                                        // turned into a local files record. The message object is
                                        // changed in place and passed on.
                                        return mMessageFilesManager.getRemoteFilesById(incomingMessage.getRemoteFilesId())
                                                .flatMap(new Func1<RemoteFilesEntity, Observable<LocalFilesEntity>>() {
                                                    @Override
                                                    public Observable<LocalFilesEntity> call(RemoteFilesEntity remoteFilesEntity) {
                                                        return mMessageFilesManager.fromRemoteToLocal(remoteFilesEntity);
                                                    }
                                                })
                                                .map(new Func1<LocalFilesEntity, IncomingMessageEntity>() {
                                                    @Override
                                                    public IncomingMessageEntity call(LocalFilesEntity localFilesEntity) {
                                                        incomingMessage.setLocalFilesId(localFilesEntity.getId());
                                                        return incomingMessage;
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

                                    @Override
                                    public void onError(Throwable e) {
                                        Log.e(TAG, "OnError.", e);
                                        // Here the name refers to the outer onNext parameter.
                                        // Removing its id lets a later change take the row up
                                        // again, while the row keeps its received-by-jabber
                                        // status.
                                        mInFlightIds.remove(incomingMessageEntity.getId());
                                    }

                                    @Override
                                    public void onNext(IncomingMessageEntity incomingMessageEntity) {
                                        // This parameter shadows the outer one but holds the same
                                        // object. After the save, the id stays in mInFlightIds,
                                        // and the row no longer matches the status query.
                                        incomingMessageEntity.setStatus(MessageStatus.InReadyForDownload);
                                        mMessageManager.update(incomingMessageEntity);
                                    }
                                });
                    }
                });
    }
}
