/*
 * Reads one incoming message row, waits for both its remote and its local files entries, and then
 * picks the download path. A private message goes through FileDownloader with the sender. A public
 * message goes through FileNetworkUtils.downloadFile from the public link into the local main
 * path. The (bytes done, bytes total) pairs are turned into percents and broadcast. On completion
 * or error the message status is written through MessageManager, followed by a final 100 or -1.
 * The returned Subscription lets a caller unsubscribe; for a public message this stops
 * downloadFile's copy loop after the current chunk.
 */
package com.dalmenix.app.net;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import com.dalmenix.app.data.chat.MessageDownloadController;
import com.dalmenix.app.data.chat.MessageFilesManager;
import com.dalmenix.app.data.chat.MessageManager;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.db.entities.IncomingMessageEntity;
import com.dalmenix.app.db.entities.LocalFilesEntity;
import com.dalmenix.app.db.entities.MessageStatus;
import com.dalmenix.app.db.entities.RemoteFilesEntity;

import java.io.File;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Downloads the files of one incoming message into its local files: a private message's from the
 * sender's private storage, a public one's from its public link. The progress (percent, or -1 on
 * failure) goes out as a MessageDownloadController.PROGRESS_ACTION local broadcast; the message
 * ends InDownloaded, or back in InReadyForDownload on failure.
 */
public class MessagesDownloader {
    private static final String TAG = MessagesDownloader.class.getSimpleName();

    private final ContentResolver mContentResolver;
    private final MessageManager mMessageManager;
    private final MessageFilesManager mMessageFilesManager;
    private final FileDownloader mFileDownloader;
    private final FileNetworkUtils mFileNetworkUtils;
    private final LocalBroadcastManager mLocalBroadcastManager;

    @Inject
    public MessagesDownloader(ContentResolver contentResolver, MessageManager messageManager,
                              MessageFilesManager messageFilesManager, FileDownloader fileDownloader,
                              FileNetworkUtils fileNetworkUtils, LocalBroadcastManager localBroadcastManager) {
        mContentResolver = contentResolver;
        mMessageManager = messageManager;
        mMessageFilesManager = messageFilesManager;
        mFileDownloader = fileDownloader;
        mFileNetworkUtils = fileNetworkUtils;
        mLocalBroadcastManager = localBroadcastManager;
    }

    /**
     * The message row is read at once on the calling thread; only the file lookups and the
     * download move to an io thread. When no row matches, fromCursor is skipped and the message
     * stays as newly constructed.
     */
    public Subscription downloadMessage(final long messageId, final boolean isPrivate) {
        final IncomingMessageEntity message = new IncomingMessageEntity();
        Cursor cursor = mContentResolver.query(DalmenixContentProvider.INCOMING_MESSAGES_URI, null, "_id = ?",
                new String[]{String.valueOf(messageId)}, null);
        try {
            if (cursor.moveToFirst()) {
                message.fromCursor(cursor);
            }
        } finally {
            cursor.close();
        }

        // zip emits only once both lookups have produced an entry, so the download never starts
        // with only one of the two file records.
        return Observable.zip(mMessageFilesManager.getRemoteFilesById(message.getRemoteFilesId()),
                mMessageFilesManager.getLocalFilesById(message.getLocalFilesId()),
                new Func2<RemoteFilesEntity, LocalFilesEntity, Pair<RemoteFilesEntity, LocalFilesEntity>>() {
                    @Override
                    public Pair<RemoteFilesEntity, LocalFilesEntity> call(RemoteFilesEntity remoteFiles, LocalFilesEntity localFiles) {
                        return new Pair<>(remoteFiles, localFiles);
                    }
                })
                .flatMap(new Func1<Pair<RemoteFilesEntity, LocalFilesEntity>, Observable<Pair<Long, Long>>>() {
                    @Override
                    public Observable<Pair<Long, Long>> call(Pair<RemoteFilesEntity, LocalFilesEntity> files) {
                        // On the public path only the main file is fetched, into getMainPath. The
                        // other local paths are not written here.
                        return isPrivate
                                ? mFileDownloader.downloadPrivateFiles(files.first, files.second, message.getFrom())
                                : mFileNetworkUtils.downloadFile(files.first.getPublicLink(), new File(files.second.getMainPath()));
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Pair<Long, Long>>() {
                    @Override
                    public void onCompleted() {
                        // The status update is requested before the 100 broadcast goes out.
                        mMessageManager.updateIncomingStatus(messageId, MessageStatus.InDownloaded);
                        sendProgress(100);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Can't download message " + messageId, e);
                        // The message goes back to InReadyForDownload so that the download can be
                        // started again, and the broadcast sends -1 to mark the failure.
                        mMessageManager.updateIncomingStatus(messageId, MessageStatus.InReadyForDownload);
                        sendProgress(-1);
                    }

                    @Override
                    public void onNext(Pair<Long, Long> progress) {
                        // The product is computed in long before the int cast, so large sizes do
                        // not overflow. For example, 8192 of 32768 bytes gives 8192*100/32768 =
                        // 25. A total of 0 gives 0 rather than a division by zero. When the server
                        // sends no length, the first pair is (0, 0), which reports 0, and every
                        // later pair has done equal to total, which reports 100.
                        sendProgress(progress.second > 0 ? (int) (progress.first * 100 / progress.second) : 0);
                    }

                    // Every broadcast carries the message id, so listeners for several downloads
                    // can tell them apart.
                    private void sendProgress(int percent) {
                        mLocalBroadcastManager.sendBroadcast(new Intent(MessageDownloadController.PROGRESS_ACTION)
                                .putExtra(MessageDownloadController.MESSAGE_ID_EXTRA, messageId)
                                .putExtra(MessageDownloadController.PROGRESS_EXTRA, percent));
                    }
                });
    }
}
