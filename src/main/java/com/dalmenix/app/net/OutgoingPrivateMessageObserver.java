/*
 * Sends outgoing private messages for the base OutgoingMessageObserver, which is built here to
 * watch OUTGOING_PRIVATE_MESSAGES_URI with the given Handler and ContentResolver. The upload hook
 * sends the main file, plus the audio and metadata files when they exist. After each file is
 * uploaded, the receiver's jid is subscribed to that remote name through NetworkManager. The
 * RemoteFilesEntity that upload builds is what deliver puts into the chat message for the contact.
 * Exceptions from any step are thrown on to the base class.
 */
package com.dalmenix.app.net;

import android.content.ContentResolver;
import android.os.Handler;

import com.dalmenix.app.data.ContactsManager;
import com.dalmenix.app.data.chat.LsChatManager;
import com.dalmenix.app.data.chat.MessageFilesManager;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.data.entity.MessagePublicityType;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.db.entities.LocalFilesEntity;
import com.dalmenix.app.db.entities.MessageType;
import com.dalmenix.app.db.entities.RemoteFilesEntity;
import com.dalmenix.app.ui.activity.SyncServiceScope;

import javax.inject.Inject;

/**
 * Sends messages to app users: the files go to the sender's private storage, the receiver is let
 * read them, and the message goes over the chat connection.
 */
@SyncServiceScope
public class OutgoingPrivateMessageObserver extends OutgoingMessageObserver {
    private final NetworkManager mNetworkManager;
    private final LsChatManager mLsChatManager;

    @Inject
    public OutgoingPrivateMessageObserver(Handler handler, ContentResolver contentResolver,
                                          MessageFilesManager messageFilesManager, ContactsManager contactsManager,
                                          FileUploader fileUploader, NetworkManager networkManager,
                                          LsChatManager lsChatManager) {
        super(handler, DalmenixContentProvider.OUTGOING_PRIVATE_MESSAGES_URI, MessagePublicityType.Private,
                contentResolver, messageFilesManager, contactsManager, fileUploader);
        mNetworkManager = networkManager;
        mLsChatManager = lsChatManager;
    }

    @Override
    protected RemoteFilesEntity upload(LocalFilesEntity localFiles, ContactEntity to) throws Exception {
        RemoteFilesEntity remoteFiles = new RemoteFilesEntity();
        // The main file is always uploaded. The audio and metadata paths are optional, and their
        // remote names stay unset when the paths are null. A failure on any file throws out of
        // upload, so later files are not sent.
        remoteFiles.setMainFileName(uploadFile(localFiles.getMainPath(), to));
        if (localFiles.getAudioPath() != null) {
            remoteFiles.setAudioFileName(uploadFile(localFiles.getAudioPath(), to));
        }
        if (localFiles.getMetadataPath() != null) {
            remoteFiles.setMetadataFileName(uploadFile(localFiles.getMetadataPath(), to));
        }
        return remoteFiles;
    }

    /**
     * Uploads through the base class's uploadFile, then subscribes the receiver to the returned
     * remote name so that contact can read the file. If subscribing throws, the name is not
     * returned even though the file was uploaded.
     */
    private String uploadFile(String path, ContactEntity to) throws Exception {
        String fileName = uploadFile(path);
        mNetworkManager.subscribeUser(to.getJid(), fileName);
        return fileName;
    }

    @Override
    protected void deliver(String messageId, long time, RemoteFilesEntity remoteFiles, ContactEntity to) throws Exception {
        // Any extension other than Photo, including an unknown one, is sent as a Video message.
        MessageType type = FileExtension.fromPath(remoteFiles.getMainFileName()) == FileExtension.Photo
                ? MessageType.Photo : MessageType.Video;
        mLsChatManager.sendMessage(to.getJid(), new LsChatManager.ChatMessage(messageId, type, time, remoteFiles));
    }
}
