/*
 * Each open picks a camera, a preview size near 640 by 480 and the turn needed to show the image
 * upright, and sizes the pixel array and the callback buffers to match. Each frame is converted
 * into that one array and handed to deliverFrame, then its buffer is given back to the camera. The
 * camera and its SurfaceTexture are created together in openCamera and freed together in
 * releaseCamera, which switchCamera and release call and which is also called after a failed open.
 */
package com.dalmenix.app.video.inputsource;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.List;

/**
 * The device camera as an input source. Preview frames arrive as NV21 bytes on the thread that
 * opened the camera (the UI thread) and are converted to upright ARGB pixels, mirrored for the
 * front camera as a mirror would show them. The front camera is used first.
 */
public class CameraTextureVideoInputSource extends TextureVideoInputSource
        implements Camera.PreviewCallback {

    private static final String TAG = CameraTextureVideoInputSource.class.getSimpleName();

    /**
     * The preview size closest to this many pixels is used; per-frame work grows with it.
     */
    private static final int PREFERRED_PREVIEW_PIXELS = 640 * 480;

    /**
     * One buffer can be filled while the other is being converted; each comes back through
     * addCallbackBuffer after its frame.
     */
    private static final int CALLBACK_BUFFERS = 2;

    private final Activity mActivity;

    private Camera mCamera;
    /**
     * The camera needs a target for its preview before it delivers frames; nothing draws it.
     */
    private SurfaceTexture mSurfaceTexture;

    /**
     * The wanted facing; openCamera overwrites it with the facing of the camera it actually
     * opened.
     */
    private boolean mCameraFront = true;

    private int mWidth;
    private int mHeight;
    /**
     * Degrees the sensor image is turned clockwise to show upright, one of 0, 90, 180 or 270.
     */
    private int mRotation;
    /**
     * One array is reused for every frame, so its contents change with the next frame.
     */
    private int[] mArgb;

    public CameraTextureVideoInputSource(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void startPreview() {
        if (mCamera != null) {
            return;
        }

        try {
            openCamera();
        } catch (RuntimeException e) {
            // Frees whatever openCamera managed to set up before it failed.
            releaseCamera();
            // Tells notifyError whether a missing camera permission is a likely cause.
            boolean noPermission = mActivity.checkCallingOrSelfPermission(
                    android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
            notifyError(e, noPermission);
        }
    }

    @Override
    public void release() {
        super.release();
        releaseCamera();
    }

    /**
     * Reopens the preview with the other camera. On a device with one camera that camera is
     * opened again and isCameraFront tells which one it is.
     */
    public void switchCamera() {
        mCameraFront = !mCameraFront;

        // With no preview running, only the wanted facing changes and the next startPreview uses
        // it.
        if (mCamera != null) {
            releaseCamera();
            startPreview();
        }
    }

    public boolean isCameraFront() {
        return mCameraFront;
    }

    private void openCamera() {
        int facing = mCameraFront ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        int id = findCamera(facing);
        if (id < 0) {
            // Falls back to a camera of the other facing.
            id = findCamera(mCameraFront ? Camera.CameraInfo.CAMERA_FACING_BACK
                    : Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        int sensorOrientation = 0;
        if (id >= 0) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            mCameraFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            sensorOrientation = info.orientation;
            mCamera = Camera.open(id);
        } else {
            // No camera is listed: the default (back) camera is asked for.
            mCameraFront = false;
            mCamera = Camera.open();
        }

        // Camera.open() returns null when the device has no back camera.
        if (mCamera == null) {
            throw new RuntimeException("No camera to open.");
        }

        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size size = choosePreviewSize(parameters);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);

        mWidth = size.width;
        mHeight = size.height;
        int displayDegrees = getDisplayDegrees();
        // Front sensor at 270 with display at 90 gives (270 + 90) % 360 = 0; back sensor at 90
        // with display at 0 gives 90.
        mRotation = mCameraFront ? (sensorOrientation + displayDegrees) % 360
                : (sensorOrientation - displayDegrees + 360) % 360;
        mArgb = new int[mWidth * mHeight];

        for (int i = 0; i < CALLBACK_BUFFERS; i++) {
            // NV21 takes 1.5 bytes a pixel: 640 by 480 needs 460800 bytes.
            mCamera.addCallbackBuffer(new byte[mWidth * mHeight * 3 / 2]);
        }
        mCamera.setPreviewCallbackWithBuffer(this);

        try {
            mSurfaceTexture = new SurfaceTexture(0);
            mCamera.setPreviewTexture(mSurfaceTexture);
        } catch (IOException e) {
            // Wrapped so that startPreview's catch cleans up and reports it.
            throw new RuntimeException(e);
        }
        mCamera.startPreview();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is removed first so that no frame arrives while the camera is being
            // stopped.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private static Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Strictly closer only, so on a tie the earlier size is kept; the camera's current
                // size is the starting candidate.
                if (Math.abs(size.width * size.height - PREFERRED_PREVIEW_PIXELS)
                        < Math.abs(best.width * best.height - PREFERRED_PREVIEW_PIXELS)) {
                    best = size;
                }
            }
        }
        return best;
    }

    private int getDisplayDegrees() {
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame arriving after releaseCamera is ignored, and its buffer is not given back.
        if (mCamera == null) {
            return;
        }

        if (data != null && data.length >= mWidth * mHeight * 3 / 2) {
            // At 90 or 270 degrees, width and height swap: 640 by 480 is delivered as 480 by 640.
            boolean swap = mRotation == 90 || mRotation == 270;
            nv21ToArgb(data);
            deliverFrame(mArgb, swap ? mHeight : mWidth, swap ? mWidth : mHeight);
        } else {
            Log.w(TAG, "Preview frame of unexpected size dropped.");
        }

        // The frame listener may have released the camera.
        if (mCamera != null && data != null) {
            mCamera.addCallbackBuffer(data);
        }
    }

    /**
     * Integer BT.601 conversion of an NV21 frame (Y plane, then interleaved V/U at half size),
     * written to mArgb turned by mRotation clockwise and mirrored for the front camera.
     */
    private void nv21ToArgb(byte[] yuv) {
        int w = mWidth;
        int h = mHeight;
        boolean swap = mRotation == 90 || mRotation == 270;
        int outW = swap ? h : w;

        for (int y = 0; y < h; y++) {
            // Chroma has one row per two luma rows: rows 4 and 5 both read chroma row 2, which
            // starts w * h + 2 * w into the buffer.
            int uvRow = w * h + (y >> 1) * w;
            for (int x = 0; x < w; x++) {
                // Fixed point with 10 fractional bits: the BT.601 factors are multiplied by 1024,
                // so clamp keeps 18 bits and the shifts below take bits 10 to 17 of each channel
                // into their byte of the colour.
                int luma = Math.max((yuv[y * w + x] & 0xff) - 16, 0) * 1192;
                // Each V/U pair serves two columns: x = 5 reads the pair at 4.
                int uv = uvRow + (x & ~1);
                int v = (yuv[uv] & 0xff) - 128;
                int u = (yuv[uv + 1] & 0xff) - 128;

                int r = clamp(luma + 1634 * v);
                int g = clamp(luma - 833 * v - 400 * u);
                int b = clamp(luma + 2066 * u);
                int color = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00)
                        | ((b >> 10) & 0xff);

                int dx;
                int dy;
                switch (mRotation) {
                    case 90:
                        // A clockwise turn: with w = 640 and h = 480, source pixel (0, 0) lands at
                        // (479, 0), the top right.
                        dx = h - 1 - y;
                        dy = x;
                        break;
                    case 180:
                        dx = w - 1 - x;
                        dy = h - 1 - y;
                        break;
                    case 270:
                        dx = y;
                        dy = w - 1 - x;
                        break;
                    default:
                        dx = x;
                        dy = y;
                }
                if (mCameraFront) {
                    // Mirrors across the output width after the turn.
                    dx = outW - 1 - dx;
                }
                mArgb[dy * outW + dx] = color;
            }
        }
    }

    private static int clamp(int value) {
        // 262143 is 255 in the 10-bit fixed point, plus its fraction.
        return value < 0 ? 0 : (value > 262143 ? 262143 : value);
    }
}
