// Stand-in for the WeChat SDK's WXVideoObject (a plain stand-in, not the vendor's code).
package com.tencent.mm.sdk.openapi;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;
}
