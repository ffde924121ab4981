package com.dalmenix.app.utils.picasso.transformations;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Transformation;

/**
 * Keeps the parts of a bitmap where a mask drawable is opaque. The mask is stretched to the
 * bitmap's size.
 */
public class MaskTransformation implements Transformation {

    private final Resources mResources;
    private final int mMaskRes;

    public MaskTransformation(Resources resources, int maskRes) {
        mResources = resources;
        mMaskRes = maskRes;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Drawable mask = mResources.getDrawable(mMaskRes);
        mask.setBounds(0, 0, width, height);
        mask.draw(canvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);

        // Picasso requires the source to be recycled when another bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "mask(" + mMaskRes + ")";
    }
}
