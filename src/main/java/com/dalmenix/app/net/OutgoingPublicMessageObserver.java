/*
 * Sends outgoing public messages from OUTGOING_PUBLIC_MESSAGES_URI for the base
 * OutgoingMessageObserver. The upload hook sends only the main file, and deliver passes the
 * resulting remote files and the contact to SmsSender. Audio and metadata paths of the local files
 * are never uploaded here.
 */
package com.dalmenix.app.net;

import android.content.ContentResolver;
import android.os.Handler;

import com.dalmenix.app.data.ContactsManager;
import com.dalmenix.app.data.SmsSender;
import com.dalmenix.app.data.chat.MessageFilesManager;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.data.entity.MessagePublicityType;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.db.entities.LocalFilesEntity;
import com.dalmenix.app.db.entities.RemoteFilesEntity;
import com.dalmenix.app.ui.activity.SyncServiceScope;

import javax.inject.Inject;

/**
 * Sends messages to people without the app: the main file becomes public, and the backend sends
 * them an SMS with a short link to it.
 */
@SyncServiceScope
public class OutgoingPublicMessageObserver extends OutgoingMessageObserver {
    private final SmsSender mSmsSender;

    @Inject
    public OutgoingPublicMessageObserver(Handler handler, ContentResolver contentResolver,
                                         MessageFilesManager messageFilesManager, ContactsManager contactsManager,
                                         FileUploader fileUploader, SmsSender smsSender) {
        super(handler, DalmenixContentProvider.OUTGOING_PUBLIC_MESSAGES_URI, MessagePublicityType.Public,
                contentResolver, messageFilesManager, contactsManager, fileUploader);
        mSmsSender = smsSender;
    }

    @Override
    protected RemoteFilesEntity upload(LocalFilesEntity localFiles, ContactEntity to) {
        // Only the main path is uploaded, and no receiver is subscribed to it, unlike the private
        // observer.
        return new RemoteFilesEntity(uploadFile(localFiles.getMainPath()));
    }

    @Override
    protected void deliver(String messageId, long time, RemoteFilesEntity remoteFiles, ContactEntity to) {
        // Blocks the calling thread until the SMS observable finishes. single() throws if it emits
        // no item or more than one, and an error from the observable is rethrown, so every failure
        // reaches the base class as an exception.
        mSmsSender.sendMessage(remoteFiles, to).toBlocking().single();
    }
}
