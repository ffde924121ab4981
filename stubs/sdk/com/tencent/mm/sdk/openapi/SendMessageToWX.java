// Stand-in for the WeChat SDK's SendMessageToWX (a plain stand-in, not the vendor's code).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req {
        /** Send to a chat. */
        public static final int WXSceneSession = 0;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
