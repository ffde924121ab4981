// Stand-in for the WeChat SDK's WXMediaMessage (a plain stand-in, not the vendor's code).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    public String title;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    /** What a message carries: {@link WXImageObject} or {@link WXVideoObject}. */
    public interface IMediaObject {
    }
}
