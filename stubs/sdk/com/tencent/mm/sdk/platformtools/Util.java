// Stand-in for the WeChat SDK's platformtools.Util (a plain stand-in, not the vendor's code).
package com.tencent.mm.sdk.platformtools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

    /** PNG bytes of the bitmap, recycling it afterwards when asked to. */
    public static byte[] bmpToByteArray(final Bitmap bitmap, final boolean needRecycle) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
