package com.dalmenix.app.utils;

import android.graphics.Bitmap;

import com.dalmenix.app.video.MjpegAviWriter;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FileUtils {

    private static final int THUMB_JPEG_QUALITY = 85;

    private FileUtils() {
    }

    /**
     * Closes a stream left open by a failed read or write; null and a failing close are ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes a JPEG thumbnail of the video to thumbFile: a frame the platform picks, or for the
     * camera's own Motion-JPEG recordings, which the platform can't read, their first frame.
     */
    public static void genThumbForVideo(File videoFile, File thumbFile) throws IOException {
        Bitmap thumb = Thumbnail.createVideoThumbnail(videoFile.getAbsolutePath());
        if (thumb == null) {
            thumb = MjpegAviWriter.readFirstFrame(videoFile);
        }
        if (thumb == null) {
            throw new IOException("No frame in " + videoFile.getAbsolutePath());
        }

        OutputStream out = new FileOutputStream(thumbFile);
        try {
            if (!thumb.compress(Bitmap.CompressFormat.JPEG, THUMB_JPEG_QUALITY, out)) {
                throw new IOException("Can't encode the thumbnail.");
            }
        } finally {
            out.close();
        }
    }
}
