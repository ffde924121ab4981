// Stand-in for the WeChat SDK's WXAPIFactory (a plain stand-in, not the vendor's code): the API
// it makes checks the device's PackageManager for WeChat and hands requests to the WeChat app by
// an ACTION_SEND intent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * The checkSignature argument is ignored in this stub, unlike the WeChat SDK, where it decides
     * whether the installed WeChat app's signature is verified before requests are sent.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId,
                                     final boolean checkSignature) {
        return new WXApi(context.getApplicationContext(), appId);
    }

    private static class WXApi implements IWXAPI {
        private final Context mContext;
        private String mAppId;

        WXApi(final Context context, final String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override public boolean registerApp(final String appId) {
            mAppId = appId;
            return isWeChatInstalled();
        }

        @Override public boolean sendReq(final SendMessageToWX.Req req) {
            if (!isWeChatInstalled()) {
                return false;
            }
            final WXMediaMessage message = req.message;
            final Intent intent = new Intent(Intent.ACTION_SEND)
                    .setPackage(WECHAT_PACKAGE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("_wxapi_appid", mAppId)
                    .putExtra("_wxapi_transaction", req.transaction)
                    .putExtra("_wxapi_scene", req.scene)
                    .putExtra(Intent.EXTRA_TITLE, message.title)
                    .putExtra("_wxobject_thumbdata", message.thumbData);
            if (message.mediaObject instanceof WXImageObject) {
                intent.setType("image/*").putExtra("_wxobject_imagedata",
                        ((WXImageObject) message.mediaObject).imageData);
            } else if (message.mediaObject instanceof WXVideoObject) {
                intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                        ((WXVideoObject) message.mediaObject).videoUrl);
            }
            mContext.startActivity(intent);
            return true;
        }

        private boolean isWeChatInstalled() {
            try {
                mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
