/*
 * Creates uniquely named empty files for captured media and metadata in a private and a public
 * "captured" folder, and classifies paths by their extension. The constructor makes both folders
 * and puts a .nomedia marker in the public root. Every factory method then goes through one
 * synchronized helper, which builds each name from a timestamp and a running counter. The Rx
 * variants run that helper on the io scheduler and deliver either one file or the error.
 */
package com.dalmenix.app.data;

import android.util.Log;

import com.dalmenix.app.net.FileExtension;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

@Singleton
public class FilesManager {
    private final static String NOMEDIA_EXTENSION = ".nomedia";
    /**
     * Shared by all instances, and only used inside the synchronized createFileWithExtension.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Grows by one for each created file and is never reset during the process. Two files made in
     * the same second therefore still get different names.
     */
    private static int mCounter = 1;
    private final static String TAG = FilesManager.class.getSimpleName();
    private File mCapturedFolder;
    private File mPublicFolder;

    /**
     * A failure to create a folder is only logged. Creating a file in that folder later fails with
     * an IOException thrown from createFileWithExtension.
     */
    @Inject @DebugLog public FilesManager(@ApplicationFolder String applicationFolderPath, @PublicFolder String publicFolder) {
        mCapturedFolder = new File(applicationFolderPath + "/captured");
        mPublicFolder = new File(publicFolder + "/captured");

        if (!mCapturedFolder.exists()) {
            if (!mCapturedFolder.mkdirs()) {
                Log.e(TAG, "Can't create dir: " + mCapturedFolder.getAbsolutePath());
            }
        }

        if (!mPublicFolder.exists()) {
            if (!mPublicFolder.mkdirs()) {
                Log.e(TAG, "Can't create dir: " + mPublicFolder.getAbsolutePath());
            }
        }

        // The marker goes in the public root, not in its captured subfolder. Media scanners skip a
        // folder that holds a .nomedia file, together with its subfolders.
        createNoMediaFile(publicFolder);
    }

    public static void createNoMediaFile(String pathToFolder) {
        // For a folder "/x" the path is "/x/.nomedia". A marker that already exists is left as it
        // is.
        String pathToFile = pathToFolder + File.separator + NOMEDIA_EXTENSION;
        File file = new File(pathToFile);
        if (!file.exists()) {
            try {
                boolean wasCreated = file.createNewFile();
                if (!wasCreated) {
                    Log.e(TAG, "Can't create file: " + file);
                }
            } catch (IOException e) {
                Log.e(TAG, "Can't create file: " + file, e);
            }
        }
    }

    /**
     * Each check is null-safe and compares the category that FileExtension derives from the path.
     */
    public static boolean isPhotoFile(String file) {
        return file != null && FileExtension.fromPath(file) == FileExtension.Photo;
    }

    public static boolean isVideoFile(String file) {
        return file != null && FileExtension.fromPath(file) == FileExtension.Video;
    }

    public static boolean isMetadataFile (String file) {
        return file != null && FileExtension.fromPath(file) == FileExtension.MetaData;
    }

    public static boolean isAudioFile (String file) {
        return file != null && FileExtension.fromPath(file) == FileExtension.Audio;
    }

    public File getNewPublicFileForPhoto() throws IOException {
        return createFileWithExtension(FileExtension.Photo.getExtension(), mPublicFolder);
    }
    public File getNewPublicFileForVideo() throws IOException {
        return createFileWithExtension(FileExtension.Video.getExtension(), mPublicFolder);
    }
    public File getNewPrivateFileForPhoto() throws IOException {
        return createFileWithExtension(FileExtension.Photo.getExtension(), mCapturedFolder);
    }
    public File getNewPrivateFileForVideo() throws IOException {
        return createFileWithExtension(FileExtension.Video.getExtension(), mCapturedFolder);
    }

    public File getNewPrivateFileForMetadata() throws IOException {
        return createFileWithExtension(FileExtension.MetaData.getExtension(), mPublicFolder);
    }

    /**
     * Synchronized so that only one caller at a time formats the date and reads and increments the
     * counter. The name is the formatted timestamp, an underscore, the counter value, then the
     * extension; the third file made gets "_3" before its extension.
     */
    private synchronized File createFileWithExtension(String extension, File parentFolder) throws IOException {
        String timeStamp = sDateFormat.format(new Date()) + "_" + (mCounter++);
        File file = new File(parentFolder, timeStamp + extension);
        Log.i(TAG, "File created : " + file.getAbsolutePath());
        // createNewFile returns false when a file with that name already exists. That case becomes
        // an IOException, so callers never receive a file they did not create.
        boolean created = file.createNewFile();
        if (!created) {
            throw new IOException("Could not be created file: " + file.getAbsolutePath());
        }
        return file;
    }

    /**
     * No file is created until someone subscribes. The work runs on the io scheduler and emits one
     * file and then completes, or emits the IOException. Unlike the public variant, it does not
     * check for unsubscription.
     */
    public Observable<File> createPrivateFileWithExtension(final FileExtension extension) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override public void call(Subscriber<? super File> subscriber) {
                try {
                    subscriber.onNext(createFileWithExtension(extension.getExtension(), mCapturedFolder));
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    // Notifies the subscriber only while it is still subscribed.
    public Observable<File> createPublicFileWithExtension(final FileExtension extension) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override public void call(Subscriber<? super File> subscriber) {
                try {
                    // If the subscriber has left before the io thread reaches this point, no file
                    // is created at all.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(createFileWithExtension(extension.getExtension(), mPublicFolder));
                        subscriber.onCompleted();                        
                    }

                } catch (IOException e) {
                    if (!subscriber.isUnsubscribed()) {                    
                        subscriber.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
