package com.dalmenix.app.net;

import com.dalmenix.app.data.entity.MessagePublicityType;
import com.dalmenix.app.data.entity.retrofit.UploadAvatarInfo;
import com.dalmenix.app.data.entity.retrofit.UploadFileInfo;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Func1;

/**
 * Uploads the app's files to backend storage: NetworkManager asks where a file goes, and
 * FileNetworkUtils moves the bytes there.
 */
public class FileUploader {
    private final NetworkManager mNetworkManager;
    private final FileNetworkUtils mFileNetworkUtils;

    @Inject
    public FileUploader(NetworkManager networkManager, FileNetworkUtils fileNetworkUtils) {
        mNetworkManager = networkManager;
        mFileNetworkUtils = fileNetworkUtils;
    }

    /**
     * Creates a new remote file for the local file at path and emits where to upload it and what
     * to share afterwards.
     */
    public Observable<UploadFileInfo> getRemoteFile(String path, String mimeType, MessagePublicityType publicityType) {
        return mNetworkManager.createRemoteFile(mimeType, publicityType);
    }

    /**
     * Uploads the file to uploadUrl, then emits sharedUrl: the public URL of a public file, or the
     * name a receiver asks for a private one by. The publicity was fixed when the remote file was
     * created, so it changes nothing here.
     */
    public Observable<String> uploadFile(String path, String uploadUrl, String contentType,
                                         MessagePublicityType publicityType, final String sharedUrl) {
        return mFileNetworkUtils.uploadFile(path, uploadUrl, contentType).map(new Func1<String, String>() {
            @Override
            public String call(String uploaded) {
                return sharedUrl;
            }
        });
    }

    /**
     * Uploads the photo at path as the user's avatar and emits the URL it is read from.
     */
    public Observable<String> uploadAvatar(final String path) {
        final String contentType = FileExtension.Photo.getContentType();
        return mNetworkManager.getUploadAvatarFile(contentType).flatMap(new Func1<UploadAvatarInfo, Observable<String>>() {
            @Override
            public Observable<String> call(UploadAvatarInfo uploadAvatarInfo) {
                return mFileNetworkUtils.uploadAvatar(path, contentType, uploadAvatarInfo);
            }
        });
    }
}
