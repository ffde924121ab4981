package com.dalmenix.app.db.entities;

/**
 * Message states, stored by name in the _status column. An incoming message goes
 * InReceivedByJabber (remote files known) -> InReadyForDownload (local files assigned) ->
 * InInProgress (downloading) -> InDownloaded -> InViewed; a cancelled download goes back to
 * InReadyForDownload. An outgoing message goes OutNew -> OutInProgress (uploading and delivering)
 * -> OutSent, or OutFailed.
 */
public enum MessageStatus {
    InReceivedByJabber,
    InReadyForDownload,
    InInProgress,
    InDownloaded,
    InViewed,
    OutNew,
    OutInProgress,
    OutSent,
    OutFailed
}
