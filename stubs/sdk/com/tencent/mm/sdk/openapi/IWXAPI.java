// Stand-in for the WeChat SDK's IWXAPI (a plain stand-in, not the vendor's code).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    /** @return whether WeChat is installed to take this app's requests */
    boolean registerApp(String appId);

    /** @return whether the request was handed to WeChat */
    boolean sendReq(SendMessageToWX.Req req);
}
