/*
 * Captures a still photo from the camera preview. capture reads the frame from CurrentFrame on the
 * calling thread. An RxJava io thread writes it as a JPEG to a new public file from FilesManager.
 * The saved path or the error goes to the callback on the main thread. When writing fails, the
 * file is deleted before the error is reported.
 */
package com.dalmenix.app.photo;

import android.graphics.Bitmap;

import com.dalmenix.app.data.FilesManager;
import com.dalmenix.app.data.entity.PhotoMessageInfo;
import com.dalmenix.app.video.CurrentFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Takes photos from the camera preview: the current frame, as rendered through the current
 * filter, saved as a JPEG in the public captured folder.
 */
public class PhotoManager {

    /**
     * JPEG quality on the 0 to 100 scale of Bitmap.compress.
     */
    private static final int JPEG_QUALITY = 95;

    public interface PhotoCapturedCallback {
        void onPhotoCaptured(PhotoMessageInfo messageInfo);

        void onPhotoCaptureFailed(Throwable throwable);
    }

    private final FilesManager mFilesManager;

    @Inject
    public PhotoManager(FilesManager filesManager) {
        mFilesManager = filesManager;
    }

    /**
     * The frame is taken at the call; the file is written on an io thread. The callback runs on
     * the UI thread, with onPhotoCaptureFailed when there is no frame yet or writing fails.
     */
    public void capture(final PhotoCapturedCallback callback) {
        // Read before subscribing, so the photo uses the frame that is current at the call, not
        // whichever frame exists when the io thread runs.
        final Bitmap frame = CurrentFrame.get();

        Observable.create(new Observable.OnSubscribe<PhotoMessageInfo>() {
            @Override
            public void call(Subscriber<? super PhotoMessageInfo> subscriber) {
                try {
                    // A missing frame becomes an IOException, so it takes the same onError path as
                    // a write failure.
                    if (frame == null) {
                        throw new IOException("No preview frame to take a photo from.");
                    }
                    File photo = mFilesManager.getNewPublicFileForPhoto();
                    try {
                        writeJpeg(frame, photo);
                    } catch (IOException e) {
                        // Tries to remove the partly written file so a failed capture does not
                        // leave a broken JPEG in the public folder. The result of delete is not
                        // checked.
                        photo.delete();
                        throw e;
                    }
                    subscriber.onNext(new PhotoMessageInfo(photo.getAbsolutePath()));
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PhotoMessageInfo>() {
                    // Nothing to do on completion, because the single result is handled in onNext.
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onPhotoCaptureFailed(e);
                    }

                    @Override
                    public void onNext(PhotoMessageInfo messageInfo) {
                        callback.onPhotoCaptured(messageInfo);
                    }
                });
    }

    /**
     * A false return from Bitmap.compress becomes an IOException. The stream is closed in finally
     * whether encoding succeeds or not. An IOException from close also reaches capture, which then
     * deletes the file.
     */
    private static void writeJpeg(Bitmap frame, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            if (!frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Can't encode the photo.");
            }
        } finally {
            out.close();
        }
    }
}
