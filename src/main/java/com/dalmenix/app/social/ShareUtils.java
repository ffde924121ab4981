/*
 * Sends a local image or video file to one of four messaging apps, and opens the app's Play Store
 * page when the target app is missing. VK, Instagram and WhatsApp each get an ACTION_SEND intent
 * aimed at their package, carrying the file URI, a MIME type taken from the extension, and the
 * text from getShareText. WeChat goes through its SDK instead. After an install check, an
 * AsyncTask shows a progress dialog and then sends either a JPEG as a bitmap or an MP4 as an
 * uploaded URL. It reports any failure with a toast.
 */
package com.dalmenix.app.social;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dalmenix.app.BuildConfig;
import com.dalmenix.app.R;
import com.dalmenix.app.data.entity.MessagePublicityType;
import com.dalmenix.app.data.entity.retrofit.UploadFileInfo;
import com.dalmenix.app.net.FileExtension;
import com.dalmenix.app.net.FileUploader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.File;
import java.util.Random;

import rx.Observable;
import rx.functions.Func1;

public final class ShareUtils {
    private ShareUtils() {
    }

    /**
     * Each package name is both the setPackage target of its share intent and the id in the store
     * link opened when that app is absent.
     */
    private static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";
    private static final String VK_PACKAGE_NAME = "com.vkontakte.android";
    private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
    private static final String WHATS_APP_PACKAGE_NAME = "com.whatsapp";

    /**
     * Used both to create the WeChat API object and to register the app before any request is
     * sent.
     */
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * The transaction id is the given prefix followed by the current time in milliseconds, so
     * "img" gives "img" plus that count; a null prefix yields the bare time.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @NonNull
    public static boolean shareToWeChat(@NonNull final Context context, @NonNull final String filePath,
                                        @NonNull final FileUploader fileUploader) {
        // The result only says whether sharing was started: true means the background task was
        // launched, not that WeChat got the file, and failures inside the task show up as a toast.
        boolean result = true;
        // Checked up front because the WeChat path uses the SDK rather than an intent, so there is
        // no ActivityNotFoundException to catch.
        if (!isPackageInstalled(WECHAT_PACKAGE_NAME, context)) {
            openWeChatInGooglePlay(context);
            result = false;
        } else {
            final WeChatShareObject wcObj = new WeChatShareObject(context, filePath, fileUploader);
            new shareWithWeChatAsyncTask(wcObj).execute();
        }
        return result;
    }

    public static boolean shareToVk(@NonNull final Context context, @NonNull final String filePath) {
        // The intent is bound to one package, so startActivity throws ActivityNotFoundException
        // when VK is not installed, and the catch turns that into a store link and a false result.
        // Instagram and WhatsApp below follow the same steps with their own package.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage(VK_PACKAGE_NAME);
        // The type comes from the file extension only, e.g. "clip.mp4" gives "video/mp4".
        shareIntent.setType(getMimeType(filePath));
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText(context, "http://app.example/app"));
        boolean result = true;
        try {
            context.startActivity(shareIntent);
        } catch (final ActivityNotFoundException e) {
            openVkInGooglePlay(context);
            result = false;
        }
        return result;
    }

    public static boolean shareToInstagram(@NonNull final Context context, @NonNull final String filePath) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage(INSTAGRAM_PACKAGE_NAME);
        shareIntent.setType(getMimeType(filePath));
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText(context, "http://app.example/app"));
        boolean result = true;
        try {
            context.startActivity(shareIntent);
        } catch (final ActivityNotFoundException e) {
            openInstagramInGooglePlay(context);
            result = false;
        }
        return result;
    }

    public static boolean shareToWhatsApp(@NonNull final Context context, @NonNull final String filePath) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage(WHATS_APP_PACKAGE_NAME);
        shareIntent.setType(getMimeType(filePath));
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText(context, "http://app.example/app"));
        boolean result = true;
        try {
            context.startActivity(shareIntent);
        } catch (final ActivityNotFoundException e) {
            openWhatsAppInGooglePlay(context);
            result = false;
        }
        return result;
    }

    public static void openWeChatInGooglePlay(@NonNull final Context context) {
        openAppInGooglePlay(context, WECHAT_PACKAGE_NAME, R.string.ERROR_WECHAT_NOT_INSTALLED);
    }

    public static void openVkInGooglePlay(@NonNull final Context context) {
        openAppInGooglePlay(context, VK_PACKAGE_NAME, R.string.ERROR_VK_NOT_INSTALLED);
    }

    public static void openInstagramInGooglePlay(@NonNull final Context context) {
        openAppInGooglePlay(context, INSTAGRAM_PACKAGE_NAME, R.string.ERROR_INSTAGRAM_NOT_INSTALLED);
    }

    public static void openWhatsAppInGooglePlay(@NonNull final Context context) {
        openAppInGooglePlay(context, WHATS_APP_PACKAGE_NAME, R.string.ERROR_WHATSAPP_NOT_INSTALLED);
    }

    /**
     * For every flavor except "pelnovel" (in any case), one entry is picked at random from each of
     * three string arrays and the three are joined with spaces. Only the end part has its
     * "[[[LINK]]]" marker replaced. With begin "Look", middle "at this" and end "on [[[LINK]]]",
     * the result is "Look at this on " followed by the link. The "pelnovel" flavor gets the bare
     * link. Each array must be non-empty, because Random.nextInt(0) throws.
     */
    public static String getShareText(@NonNull final Context context, @NonNull final String link) {
        String result = link;
        if (!"pelnovel".equalsIgnoreCase(BuildConfig.FLAVOR_app)) {
            final String[] shareMessageBeginArray = context.getResources().getStringArray(R.array.share_message_begin);
            final String[] shareMessageMiddleArray =
                    context.getResources().getStringArray(R.array.share_message_middle);
            final String[] shareMessageEndArray = context.getResources().getStringArray(R.array.share_message_end);
            final String shareMessageBegin = shareMessageBeginArray[new Random().nextInt(shareMessageBeginArray.length)];
            final String shareMessageMiddle =
                    shareMessageMiddleArray[new Random().nextInt(shareMessageMiddleArray.length)];
            final String shareMessageEnd = shareMessageEndArray[new Random().nextInt(shareMessageEndArray.length)];
            result = shareMessageBegin + " " + shareMessageMiddle + " " + shareMessageEnd.replace("[[[LINK]]]", link);
        }
        return result;
    }

    private static void openAppInGooglePlay(@NonNull final Context context, @NonNull final String packageName,
                                            final int errorStringResId) {
        try {
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (final android.content.ActivityNotFoundException anfe) {
            Toast.makeText(context, errorStringResId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Derives the type from the extension, never from the file contents: "/sdcard/a.jpg" gives
     * "image/jpeg". An extension with no mapping leaves null, which the WeChat task treats as
     * unsupported.
     */
    private static String getMimeType(String url) {
        String type = null;
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Asks the PackageManager for the package's info and reads a NameNotFoundException as "not
     * installed"; any other outcome counts as installed.
     */
    private static boolean isPackageInstalled(final String packagename, final Context context) {
        boolean installed = true;
        final PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (final PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Bundles the three inputs of a WeChat share so the task constructor takes a single argument.
     */
    private static class WeChatShareObject {
        public Context mContext;
        public String mFilePath;
        public FileUploader mFileUploader;

        public WeChatShareObject(@NonNull final Context context, @NonNull final String filePath,
                                 @NonNull final FileUploader fileUploader) {
            mContext = context;
            mFilePath = filePath;
            mFileUploader = fileUploader;
        }
    }

    /**
     * Runs the WeChat share off the main thread. onPreExecute shows the dialog, doInBackground
     * builds and sends the request, and onPostExecute closes the dialog and reports a false
     * result.
     */
    private static class shareWithWeChatAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final Context mContext;
        private final FileUploader mFileUploader;
        private final String mFilePath;
        private ProgressDialog mDialog;

        public shareWithWeChatAsyncTask(@NonNull final WeChatShareObject wcShareObject) {
            mContext = wcShareObject.mContext;
            mFileUploader = wcShareObject.mFileUploader;
            mFilePath = wcShareObject.mFilePath;
            // Created in the constructor so that onPreExecute only has to set the message and show
            // it.
            mDialog = new ProgressDialog(mContext);
        }

        @Override
        protected void onPreExecute() {
            mDialog.setMessage(mContext.getString(R.string.PROCESSING));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            final File file = new File(mFilePath);
            // The API object is created and registered on every run, before the type check, so
            // even an unsupported file causes a registration.
            final IWXAPI api = WXAPIFactory.createWXAPI(mContext, WECHAT_APP_ID, true);
            api.registerApp(WECHAT_APP_ID);

            boolean result = true;
            final String fileMimeType = getMimeType(mFilePath);
            // Unknown extension: treat as unsupported type
            if (fileMimeType == null) {
                return false;
            }
            // Only JPEG images and MP4 videos are handled; any other type, such as "image/png",
            // falls to the default branch and fails.
            switch (fileMimeType) {
                case "image/jpeg":
                    final SendMessageToWX.Req imageReq = new SendMessageToWX.Req();
                    final WXMediaMessage imageMsg = new WXMediaMessage();
                    imageMsg.title = "PelnoVel";
                    final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // The full-size bitmap becomes the shared image, and a 150 by 150 copy becomes
                    // the thumbnail. The scaling ignores aspect ratio, so the thumbnail of a 3000
                    // by 1500 photo is squeezed into a square.
                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
                    final Bitmap thumbBmpImage = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                    final WXImageObject imgObj = new WXImageObject(bitmap);
                    imageMsg.mediaObject = imgObj;
                    imageMsg.thumbData = Util.bmpToByteArray(thumbBmpImage, true);
                    imageReq.transaction = buildTransaction("img");
                    imageReq.message = imageMsg;
                    imageReq.scene = SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(imageReq);
                    // Recycled only after sendReq returns, since the image object built from it is
                    // part of the request until then.
                    bitmap.recycle();
                    break;
                case "video/mp4":
                    // Video is not sent as a file. It is uploaded first, and WeChat receives the
                    // shared URL. getRemoteFile yields the upload target, flatMap performs the
                    // upload, and toBlocking waits on this worker thread. A failed or empty upload
                    // gives no URL, and the task reports failure.
                    result = mFileUploader.getRemoteFile(mFilePath, fileMimeType, MessagePublicityType.Public)
                            .flatMap(new Func1<UploadFileInfo, Observable<String>>() {
                                @Override
                                public Observable<String> call(UploadFileInfo uploadFileInfo) {
                                    return mFileUploader.uploadFile(mFilePath, uploadFileInfo.getUploadUrl(),
                                            FileExtension.fromPath(mFilePath).getContentType(),
                                            MessagePublicityType.Public, uploadFileInfo.getSharedUrl());
                                }
                            }).onErrorResumeNext(Observable.<String>empty())
                            .toBlocking().firstOrDefault(null, new Func1<String, Boolean>() {
                        // The predicate given to firstOrDefault does the sending. It builds the
                        // video request from the uploaded URL and a micro thumbnail of the local
                        // file, sends it and returns true. The first URL emitted is therefore both
                        // sent and returned, and a non-null result means success.
                        @Override
                        public Boolean call(String s) {
                            final SendMessageToWX.Req videoReq = new SendMessageToWX.Req();
                            final WXVideoObject video = new WXVideoObject();

                            final Bitmap thumbBmpVideo =
                                    ThumbnailUtils.createVideoThumbnail(mFilePath, MediaStore.Video.Thumbnails.MICRO_KIND);
                            final WXMediaMessage videoMsg = new WXMediaMessage();
                            videoMsg.title = "PelnoVel";

                            video.videoUrl = s;
                            videoMsg.mediaObject = video;
                            videoMsg.thumbData = Util.bmpToByteArray(thumbBmpVideo, true);
                            videoReq.transaction = buildTransaction("video");
                            videoReq.message = videoMsg;
                            videoReq.scene = SendMessageToWX.Req.WXSceneSession;
                            api.sendReq(videoReq);

                            return true;
                        }
                    }) != null;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed only if it is still showing. The toast text covers every
            // false result, including a failed or empty video upload, not just unsupported types.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (!result) {
                Toast.makeText(mContext, "Unsupported file type.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
