package com.dalmenix.app.net.sync;

import android.os.Handler;
import android.os.HandlerThread;

import com.dalmenix.app.ui.activity.SyncServiceScope;

import dagger.Module;
import dagger.Provides;

/**
 * Gives the sync service's objects one Handler on a thread of their own. SyncService quits its
 * looper in onDestroy, so each service instance gets a new thread.
 */
@Module
public class SyncServiceModule {
    private final SyncService mSyncService;

    public SyncServiceModule(SyncService syncService) {
        mSyncService = syncService;
    }

    @Provides
    @SyncServiceScope
    Handler provideSyncThreadHandler() {
        HandlerThread thread = new HandlerThread(mSyncService.getClass().getSimpleName());
        thread.start();
        return new Handler(thread.getLooper());
    }
}
