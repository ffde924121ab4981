// Stand-in for the WeChat SDK's WXImageObject (a plain stand-in, not the vendor's code): the
// image is kept as PNG bytes, so the bitmap may be recycled after the request is sent.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.platformtools.Util;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;

    public WXImageObject(final Bitmap bitmap) {
        imageData = Util.bmpToByteArray(bitmap, false);
    }
}
