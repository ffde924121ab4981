/*
 * Callback that SaveToGalleryAsyncTask invokes after its copy loop ends.
 */
package com.dalmenix.app.data;

public interface SyncGalleryListener {

    public void onSyncFinished();
}
