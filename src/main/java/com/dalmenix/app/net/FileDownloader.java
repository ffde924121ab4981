/*
 * Downloads the files of one private message and merges their download streams into a single
 * stream of summed pairs. downloadPrivateFiles starts one download for each of the main, audio and
 * metadata file names that is not null. Each download looks up the sender contact, asks the
 * network layer for a temporary link for that file name and sender jid, then downloads from that
 * link into the matching local path. The per-file pairs are chained through combineLatest and
 * added field by field.
 */
package com.dalmenix.app.net;

import android.util.Pair;

import com.dalmenix.app.data.ContactsManager;
import com.dalmenix.app.data.FilesManager;
import com.dalmenix.app.data.chat.MessageManager;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.data.entity.retrofit.UrlInfo;
import com.dalmenix.app.db.entities.LocalFilesEntity;
import com.dalmenix.app.db.entities.RemoteFilesEntity;

import java.io.File;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

public class FileDownloader {
    private static final String TAG = FileDownloader.class.getSimpleName();

    private final NetworkManager mNetworkManager;
    private final FilesManager mFilesManager;
    private final ContactsManager mContactsManager;
    private final FileNetworkUtils mFileNetworkUtils;

    @Inject
    public FileDownloader(NetworkManager networkManager, FilesManager filesManager, MessageManager messageManager,
            ContactsManager contactsManager, FileNetworkUtils fileNetworkUtils) {
        mNetworkManager = networkManager;
        mFilesManager = filesManager;
        mContactsManager = contactsManager;
        mFileNetworkUtils = fileNetworkUtils;
    }

    /**
     * Three steps run in sequence: contact by fromId, then a temporary link for filename and the
     * contact's jid, then the download into localFile. An error at any step ends this stream with
     * that error, and combineLatest passes it on to the combined stream.
     */
    private Observable<Pair<Long, Long>> downloadPrivateFile(final File localFile, final String filename, long fromId) {
        return mContactsManager.getContactObservableById(fromId)
                .flatMap(new Func1<ContactEntity, Observable<UrlInfo>>() {
                    @Override
                    public Observable<UrlInfo> call(ContactEntity contactEntity) {
                        return mNetworkManager.getTemporaryDownloadLink(filename, contactEntity.getJid());
                    }
                })
                .flatMap(new Func1<UrlInfo, Observable<Pair<Long, Long>>>() {
                    @Override
                    public Observable<Pair<Long, Long>> call(final UrlInfo urlInfo) {
                        return mFileNetworkUtils.downloadFile(urlInfo.getUrl(), localFile);
                    }
                });
    }

    public Observable<Pair<Long, Long>> downloadPrivateFiles(RemoteFilesEntity remoteFiles, LocalFilesEntity localFiles, long fromId) {
        // The (0, 0) seed gives the first combineLatest a source and makes the sums start at zero.
        // If all three names are null, the result emits only (0, 0) and completes.
        Observable<Pair<Long, Long>> progressObservable = Observable.just(new Pair<>(0L, 0L));

        Func2<Pair<Long, Long>, Pair<Long, Long>, Pair<Long, Long>> combineFunction = new Func2<Pair<Long, Long>, Pair<Long, Long>, Pair<Long, Long>>() {
            @Override
            public Pair<Long, Long> call(Pair<Long, Long> prev, Pair<Long, Long> current) {
                // Fields are added one by one. Example: seed (0, 0) with main (40, 100) gives (40,
                // 100); that result with audio (10, 50) gives (50, 150).
                return new Pair<>(prev.first + current.first, prev.second + current.second);
            }
        };

        // combineLatest emits nothing until each of its sources has emitted once. The combined
        // stream is therefore silent until every started download has emitted, and it then
        // re-emits the sum whenever any download emits.
        if (remoteFiles.getMainFileName() != null) {
            progressObservable = Observable.combineLatest(progressObservable,
                    downloadPrivateFile(new File(localFiles.getMainPath()), remoteFiles.getMainFileName(), fromId),
                    combineFunction);
        }

        if (remoteFiles.getAudioFileName() != null) {
            progressObservable = Observable.combineLatest(progressObservable,
                    downloadPrivateFile(new File(localFiles.getAudioPath()), remoteFiles.getAudioFileName(), fromId),
                    combineFunction);
        }

        if (remoteFiles.getMetadataFileName() != null) {
            progressObservable = Observable.combineLatest(progressObservable,
                    downloadPrivateFile(new File(localFiles.getMetadataPath()), remoteFiles.getMetadataFileName(), fromId),
                    combineFunction);
        }

        return progressObservable;
    }
}
