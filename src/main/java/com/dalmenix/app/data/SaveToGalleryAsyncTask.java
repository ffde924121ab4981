/*
 * Copies files, given as paths, into a public folder for gallery apps one at a time, so a failure
 * on one path does not stop the rest. A file whose name already exists in the folder is skipped
 * without comparing contents. A missing source is logged and skipped. The listener is told when
 * the loop ends, however many copies succeeded.
 */
package com.dalmenix.app.data;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.dalmenix.app.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * On a background thread, copies files into DCIM/PelnoVel and asks the media scanner to index them so
 * they appear in galleries. The listener then runs on the main thread.
 */
public class SaveToGalleryAsyncTask extends AsyncTask<String, Void, Void> {
    private static final String TAG = SaveToGalleryAsyncTask.class.getSimpleName();

    private final Context mApplicationContext;
    private final SyncGalleryListener mListener;

    public SaveToGalleryAsyncTask(Context context, SyncGalleryListener listener) {
        // Keeps the application context rather than the caller's, because the asynchronous scanner
        // calls may outlive the task.
        mApplicationContext = context.getApplicationContext();
        mListener = listener;
    }

    @Override
    protected Void doInBackground(String... fileToShare) {
        final File publicDirPath = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "PelnoVel");
        // If the folder is missing and cannot be created, nothing is copied, but onPostExecute
        // still notifies the listener.
        if (!publicDirPath.exists() && !publicDirPath.mkdirs()) {
            Log.e(TAG, "Cannot create public dir " + publicDirPath);
        } else {
            for (final String filePath : fileToShare) {
                final File sharedFile = new File(filePath);
                if (sharedFile.exists() && sharedFile.isFile()) {
                    final File publicFile = new File(publicDirPath, sharedFile.getName());

                    // Skips by name only: a different file with the same name is neither copied
                    // nor scanned again.
                    if (publicFile.exists()) {
                        Log.i(TAG, "file was already saved " + publicFile.getAbsolutePath());
                        continue;
                    }

                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = new FileInputStream(sharedFile);
                        out = new FileOutputStream(publicFile);

                        // Copies in 1024-byte chunks until read returns -1 at the end of the file.
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        out.close();

                    } catch (IOException e) {
                        Log.e(TAG, String.format("Cannot copy file from `%s` to `%s`",
                                sharedFile.getAbsolutePath(), publicFile.getAbsolutePath()), e);
                        // A failed copy is removed, so a later save does not take it as already
                        // saved. The scan is skipped and the loop moves on to the next path.
                        FileUtils.closeQuietly(in);
                        FileUtils.closeQuietly(out);
                        publicFile.delete();
                        continue;
                    }

                    // scanFile returns at once and scans asynchronously, so the listener may run
                    // before these scan callbacks log.
                    MediaScannerConnection.scanFile(mApplicationContext,
                            new String[]{ publicFile.toString() }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i(TAG, "Scanned " + path + ":");
                                    Log.i(TAG, "-> uri=" + uri);
                                }
                            });

                } else {
                    Log.e(TAG, "Share file doesn't exists " + sharedFile.getAbsolutePath());
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The listener is optional, and a null listener skips the notification.
        if (mListener != null) mListener.onSyncFinished();
    }
}
