/*
 * Periodically sweeps the public and private "captured" folders and deletes files older than one
 * day that the message manager reports as not useful and that are not in the user gallery. After
 * the folder sweeps, each run asks the message manager to delete outgoing messages. init starts a
 * single background thread that repeats this sweep, and deInit stops it.
 */
package com.dalmenix.app.data;

import android.util.Log;

import com.dalmenix.app.data.chat.MessageManager;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FilesEraser {
    private static final String TAG = FilesEraser.class.getSimpleName();

    private final File mApplicationFolder;
    private final File mPublicFolder;
    private final MessageManager mMessageManager;
    private final UserGalleryManager mUserGalleryManager;

    /**
     * Created by init and null until then, so deInit only works after init has run.
     */
    private ScheduledExecutorService mScheduler;

    @Inject public FilesEraser(@ApplicationFolder String applicationFolder,
                               @PublicFolder String publicFolder,
                               MessageManager messageManager,
                               UserGalleryManager userGalleryManager) {
        // Only the "captured" subfolders, where FilesManager creates the files, are swept.
        mApplicationFolder = new File(applicationFolder +"/captured");
        mPublicFolder = new File(publicFolder + "/captured");
        mMessageManager = messageManager;
        mUserGalleryManager = userGalleryManager;
    }

    public void init() {
        mScheduler = Executors.newSingleThreadScheduledExecutor();
        // The first sweep starts immediately. Each later sweep starts five minutes after the
        // previous one finishes, so sweeps never overlap on the single thread. If a sweep throws,
        // the executor suppresses all later runs.
        mScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Start erasing files.");
                startPublicErasing();
                startPrivateErasing();
                startDbErasing();
            }
        }, 0, 5, TimeUnit.MINUTES);
    }

    public void deInit() {
        // shutdown lets a sweep that is already running finish, but starts no further ones.
        mScheduler.shutdown();
    }

    public void startPublicErasing() {
        File[] files = mPublicFolder.listFiles();
        // A missing or unreadable folder lists as null and has nothing to erase.
        if (files == null) {
            return;
        }
        Log.i(TAG, "Public files in directory: " + files.length);
        // A file is deleted only when all three checks pass. The result of delete is ignored, so a
        // file that could not be removed is tried again on the next sweep.
        for (File file : files) {
            if (isFileOld(file)) {
                Log.i(TAG, "Public old file.");
                if (mMessageManager.isFileNotUseful(file.getAbsolutePath()) && !mUserGalleryManager.isFileInGallery(file.getAbsolutePath())) {
                    Log.i(TAG, "Public file not in progress. Deleting.");
                    file.delete();
                }
            }
        }
    }

    /**
     * Age comes from the last-modified time. A file written 25 hours ago gives 25h > 24h and
     * counts as old, while one written 23 hours ago is kept. A file whose time cannot be read
     * reports 0 and so counts as old.
     */
    private boolean isFileOld(File file) {
        return System.currentTimeMillis() - file.lastModified() > TimeUnit.DAYS.toMillis(1);
    }

    public void startPrivateErasing() {
        File[] files = mApplicationFolder.listFiles();
        // A missing or unreadable folder lists as null and has nothing to erase.
        if (files == null) {
            return;
        }
        Log.i(TAG, "Private files in directory: " + files.length);
        for (File file : files) {
            // Uses the same rules as the public sweep, joined into one condition. The age check
            // comes first, so the manager lookups run only for old files.
            if (isFileOld(file) && mMessageManager.isFileNotUseful(file.getAbsolutePath()) && !mUserGalleryManager.isFileInGallery(file.getAbsolutePath())) {
                Log.i(TAG, "Private file not in progress. Deleting.");
                file.delete();
            }
        }
    }

    /**
     * Runs after both folder sweeps in every scheduled run.
     */
    public void startDbErasing() {
        mMessageManager.deleteOutgoingMessages();
    }
}
