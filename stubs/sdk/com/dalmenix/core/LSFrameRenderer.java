// Stand-in for the maker's native core library's frame renderer (a plain stand-in, not the
// vendor's code): it applies a filter's core filters to ARGB frames in plain Java. "Post" colours
// the whole frame (effectId none, sepia, mono, vivid), "Grain" adds film grain (amount 0..1) and
// "Mask" draws a texture from the filter's folder (or a band in its colour when there is none)
// over the tracked face. Other core filters are left out. A filter folder's filter.json may name a
// "sound", played through LSSoundManager each time a face is found after none.
package com.dalmenix.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LSFrameRenderer {
    public static final String POST = "Post";
    public static final String GRAIN = "Grain";
    public static final String MASK = "Mask";

    private static final String TAG = "LSFrameRenderer";

    private final LSFaceTracker mTracker = new LSFaceTracker();
    /** Core filter id to its parameters, in the filter's order. */
    private final Map<String, Map<String, String>> mCoreFilters = new LinkedHashMap<>();
    /** Loaded mask textures by core filter id; null values mark textures that failed to load. */
    private final Map<String, Bitmap> mTextures = new HashMap<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private String mFilesPath;
    private String mSound;
    private String mWatermark;
    private Rect mFace;
    private int mNoiseSeed = 1;

    /**
     * Loads a filter. filesPath is the filter's folder relative to LSCoreManager.sResourcesPath
     * (null when it has none); coreFilters maps each core filter id to its parameters.
     */
    public synchronized void setFilter(String filesPath, Map<String, Map<String, String>> coreFilters) {
        mFilesPath = filesPath;
        mCoreFilters.clear();
        for (Map.Entry<String, Map<String, String>> entry : coreFilters.entrySet()) {
            mCoreFilters.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        mTextures.clear();
        mFace = null;
        mSound = filesPath != null ? readSound(new File(LSCoreManager.sResourcesPath + filesPath,
                "filter.json")) : null;
        LSSoundManager.release();
    }

    public synchronized void setParameter(String coreFilter, String name, String value) {
        Map<String, String> parameters = mCoreFilters.get(coreFilter);
        if (parameters == null) {
            parameters = new HashMap<>();
            mCoreFilters.put(coreFilter, parameters);
        }
        parameters.put(name, value);
        mTextures.remove(coreFilter);
    }

    /** Text drawn in a corner of every frame, or null for none. */
    public synchronized void setWatermark(String text) {
        mWatermark = text;
    }

    public void restartTracking() {
        mTracker.restart();
    }

    /** The face found in the last rendered frame, or null. */
    public synchronized Rect getFaceRect() {
        return mFace;
    }

    /**
     * Renders one frame. The pixels are changed in place; the result is a new bitmap.
     */
    public synchronized Bitmap render(int[] argb, int width, int height) {
        Rect face = mTracker.track(argb, width, height);
        if (face != null && mFace == null && mSound != null) {
            LSSoundManager.play(mSound);
        }
        mFace = face;

        for (Map.Entry<String, Map<String, String>> entry : mCoreFilters.entrySet()) {
            if (POST.equals(entry.getKey())) {
                ColorMatrix matrix = postEffect(entry.getValue().get("effectId"));
                if (matrix != null) {
                    applyColorMatrix(argb, width * height, matrix.getArray());
                }
            } else if (GRAIN.equals(entry.getKey())) {
                addGrain(argb, width * height, parseFloat(entry.getValue().get("amount")));
            }
        }

        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.setPixels(argb, 0, width, 0, 0, width, height);
        Canvas canvas = new Canvas(frame);

        for (Map.Entry<String, Map<String, String>> entry : mCoreFilters.entrySet()) {
            if (MASK.equals(entry.getKey()) && mFace != null) {
                drawMask(canvas, entry.getKey(), entry.getValue());
            }
        }

        if (mWatermark != null) {
            mPaint.setColorFilter(null);
            mPaint.setColor(Color.argb(180, 255, 255, 255));
            mPaint.setTextSize(height / 24f);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mWatermark, width - height / 48f, height - height / 48f, mPaint);
        }
        return frame;
    }

    public synchronized void release() {
        mCoreFilters.clear();
        mTextures.clear();
        mTracker.restart();
        mFace = null;
    }

    /** The full path of the sound filter.json names, or null. */
    private static String readSound(File filterJson) {
        if (!filterJson.exists()) {
            return null;
        }
        try {
            byte[] data = new byte[(int) filterJson.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(filterJson));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            String sound = new JSONObject(new String(data, "UTF-8")).optString("sound", null);
            return sound != null ? new File(filterJson.getParentFile(), sound).getAbsolutePath() : null;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Can't read " + filterJson, e);
            return null;
        }
    }

    private static ColorMatrix postEffect(String effectId) {
        ColorMatrix matrix = new ColorMatrix();
        if ("mono".equals(effectId)) {
            matrix.setSaturation(0);
        } else if ("sepia".equals(effectId)) {
            matrix.setSaturation(0);
            ColorMatrix tone = new ColorMatrix();
            tone.setScale(1f, 0.85f, 0.65f, 1f);
            matrix.postConcat(tone);
        } else if ("vivid".equals(effectId)) {
            matrix.setSaturation(1.6f);
        } else {
            return null;
        }
        return matrix;
    }

    private static void applyColorMatrix(int[] argb, int count, float[] m) {
        for (int i = 0; i < count; i++) {
            int c = argb[i];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            argb[i] = (c & 0xff000000)
                    | (clamp(m[0] * r + m[1] * g + m[2] * b + m[4]) << 16)
                    | (clamp(m[5] * r + m[6] * g + m[7] * b + m[9]) << 8)
                    | clamp(m[10] * r + m[11] * g + m[12] * b + m[14]);
        }
    }

    /** Adds the same random offset, up to amount * 64, to the three channels of each pixel. */
    private void addGrain(int[] argb, int count, float amount) {
        int range = (int) (amount * 128);
        if (range <= 0) {
            return;
        }
        int seed = mNoiseSeed;
        for (int i = 0; i < count; i++) {
            seed ^= seed << 13;
            seed ^= seed >>> 17;
            seed ^= seed << 5;
            int noise = ((seed >>> 8) % range) - range / 2;
            int c = argb[i];
            argb[i] = (c & 0xff000000)
                    | (clamp(((c >> 16) & 0xff) + noise) << 16)
                    | (clamp(((c >> 8) & 0xff) + noise) << 8)
                    | clamp((c & 0xff) + noise);
        }
        mNoiseSeed = seed;
    }

    private void drawMask(Canvas canvas, String coreFilter, Map<String, String> parameters) {
        RectF area = anchorArea(mFace, parameters.get("anchor"));
        Integer color = parseColor(parameters.get("color"));
        Bitmap texture = loadTexture(coreFilter, parameters);

        if (texture != null) {
            mPaint.setColorFilter(color != null
                    ? new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY) : null);
            canvas.drawBitmap(texture, null, area, mPaint);
        } else {
            mPaint.setColorFilter(null);
            mPaint.setColor(color != null ? color : Color.BLACK);
            mPaint.setAlpha(200);
            canvas.drawRoundRect(area, area.height() / 4, area.height() / 4, mPaint);
        }
    }

    /**
     * The texture is named by the "texture" parameter, or by "mask" plus ".png", and read from the
     * filter's folder.
     */
    private Bitmap loadTexture(String coreFilter, Map<String, String> parameters) {
        if (!mTextures.containsKey(coreFilter)) {
            String name = parameters.get("texture");
            if (name == null && parameters.get("mask") != null) {
                name = parameters.get("mask") + ".png";
            }
            Bitmap texture = null;
            File file = new File(LSCoreManager.sResourcesPath + mFilesPath, String.valueOf(name));
            if (name != null && mFilesPath != null && file.isFile()) {
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        texture = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Can't read " + file, e);
                }
            }
            mTextures.put(coreFilter, texture);
        }
        return mTextures.get(coreFilter);
    }

    private static RectF anchorArea(Rect face, String anchor) {
        float w = face.width();
        float h = face.height();
        if ("forehead".equals(anchor)) {
            return new RectF(face.left - w * 0.1f, face.top - h * 0.5f, face.right + w * 0.1f,
                    face.top + h * 0.25f);
        } else if ("eyes".equals(anchor)) {
            return new RectF(face.left, face.top + h * 0.2f, face.right, face.top + h * 0.5f);
        } else if ("mouth".equals(anchor)) {
            return new RectF(face.left + w * 0.15f, face.top + h * 0.55f, face.right - w * 0.15f,
                    face.top + h * 0.85f);
        }
        return new RectF(face);
    }

    private static Integer parseColor(String name) {
        if (name == null) {
            return null;
        }
        if ("ginger".equals(name)) {
            return 0xffc8652a;
        }
        try {
            return Color.parseColor(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static float parseFloat(String value) {
        try {
            return value != null ? Float.parseFloat(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : (value > 255 ? 255 : (int) value);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
