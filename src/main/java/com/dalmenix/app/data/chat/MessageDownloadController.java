package com.dalmenix.app.data.chat;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks SyncService, through a local broadcast, to download one incoming message. The service
 * keeps only the latest request running; the download reports its progress back with
 * PROGRESS_ACTION.
 */
public final class MessageDownloadController {
    public static final String DOWNLOAD_ACTION = MessageDownloadController.class.getName() + ".action.download";
    public static final String PROGRESS_ACTION = MessageDownloadController.class.getName() + ".action.progress";
    /** long: the incoming message's _id */
    public static final String MESSAGE_ID_EXTRA = "message_id";
    /** boolean: the message's _is_private flag */
    public static final String MESSAGE_IS_PRIVATE_EXTRA = "message_is_private";
    /** int: percent downloaded, with PROGRESS_ACTION */
    public static final String PROGRESS_EXTRA = "progress";

    private MessageDownloadController() {
    }

    public static void downloadMessage(Context context, long messageId, boolean isPrivate) {
        Intent intent = new Intent(DOWNLOAD_ACTION);
        intent.putExtra(MESSAGE_ID_EXTRA, messageId);
        intent.putExtra(MESSAGE_IS_PRIVATE_EXTRA, isPrivate);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
