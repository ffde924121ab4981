package com.dalmenix.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the latest rendered preview frame, scaled to fill the view and cropped at the sides or the
 * top and bottom. Frames may be handed over from any thread. Between onPause and onResume the view
 * is black.
 */
public class GL2SurfaceView extends View {

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mSource = new Rect();
    private final Rect mTarget = new Rect();

    private volatile Bitmap mFrame;
    private boolean mPaused = true;

    public GL2SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setFrame(Bitmap frame) {
        mFrame = frame;
        postInvalidate();
    }

    public void onResume() {
        mPaused = false;
        invalidate();
    }

    public void onPause() {
        mPaused = true;
        mFrame = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = mFrame;
        canvas.drawColor(Color.BLACK);
        if (mPaused || frame == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // The part of the frame with the view's aspect ratio, centred.
        float scale = Math.max((float) getWidth() / frame.getWidth(),
                (float) getHeight() / frame.getHeight());
        int width = Math.round(getWidth() / scale);
        int height = Math.round(getHeight() / scale);
        int left = (frame.getWidth() - width) / 2;
        int top = (frame.getHeight() - height) / 2;
        mSource.set(left, top, left + width, top + height);
        mTarget.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(frame, mSource, mTarget, mPaint);
    }
}
