package com.dalmenix.app.video;

import android.graphics.Bitmap;

import com.dalmenix.app.ui.widget.GL2SurfaceView;
import com.dalmenix.app.video.inputsource.TextureVideoInputSource;

/**
 * Joins the capture pipeline: each input frame is rendered by the filter controller, shown on the
 * surface view and, while a recording runs, added to it.
 */
public class VideoProcessingController implements TextureVideoInputSource.FrameListener {

    private final VideoFilterController mFilterController;
    private final RecordingController mRecordingController;

    private GL2SurfaceView mSurfaceView;

    public VideoProcessingController(TextureVideoInputSource inputSource,
            VideoFilterController filterController, RecordingController recordingController) {
        mFilterController = filterController;
        mRecordingController = recordingController;
        inputSource.setFrameListener(this);
    }

    public void setGLSurfaceView(GL2SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    @Override
    public void onFrame(int[] argb, int width, int height) {
        Bitmap frame = mFilterController.renderFrame(argb, width, height);
        if (frame == null) {
            return;
        }

        if (mSurfaceView != null) {
            mSurfaceView.setFrame(frame);
        }
        mRecordingController.addFrame(frame, mFilterController.getFaceRect());
    }
}
