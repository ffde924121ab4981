/*
 * Decodes bitmaps from file paths: one frame of a video through MediaMetadataRetriever, or an
 * image file through BitmapFactory in ARGB_8888. Both methods return null when nothing can be
 * decoded.
 */
package com.dalmenix.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

public class Thumbnail {

    public static Bitmap createVideoThumbnail(String filePath) {

        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(filePath);
            // A negative time lets the retriever return any frame it considers representative.
            bitmap = retriever.getFrameAtTime(-1);
        } catch (RuntimeException ex) {
            // No frame could be read; null is returned below
        } finally {
            try {
                // The retriever is released on every path, including after a failed read.
                retriever.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up
            }
        }

        if (bitmap == null) {
            return null;
        }

        // Produces a filtered bitmap with the frame's own width and height.
        return Bitmap.createScaledBitmap(bitmap,
                Math.round(bitmap.getWidth()),
                Math.round(bitmap.getHeight()), true);
    }

    public static Bitmap createBitmap(String imgPath) {

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null if the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(imgPath, bitmapOptions);
    }
}
