/*
 * Wraps the backend interface for the rest of the app: it builds request bodies, keeps a little
 * per-instance state and reacts to failures. Callback-based calls turn the error handler's
 * exception classes into listener methods or into a forced relogin. Observable calls mostly return
 * the service's stream as is, leaving errors to subscribers. Blocking calls catch
 * InvalidAuthorizationException, clear credentials and rethrow. The shared state is the per-phone
 * count of code requests and a cache of shortened URLs. Login writes the token and jid into
 * DalmenixPreferences, while logout and processInvalidAuthToken clear them.
 */
package com.dalmenix.app.net;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalmenix.app.config.Config;
import com.dalmenix.app.config.RandomCodeGeneratorUtils;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.entity.FilterDTO;
import com.dalmenix.app.data.entity.FilterStoreCategory;
import com.dalmenix.app.data.entity.MessagePublicityType;
import com.dalmenix.app.data.entity.UserProfile;
import com.dalmenix.app.data.entity.retrofit.AppVersion;
import com.dalmenix.app.data.entity.retrofit.AuthInfo;
import com.dalmenix.app.data.entity.retrofit.FileAccessInfo;
import com.dalmenix.app.data.entity.retrofit.GroupMessagesResponse;
import com.dalmenix.app.data.entity.retrofit.RequestContacts;
import com.dalmenix.app.data.entity.retrofit.RequestFileInfo;
import com.dalmenix.app.data.entity.retrofit.RequestPhoneNumber;
import com.dalmenix.app.data.entity.retrofit.RequestPostDeviceToken;
import com.dalmenix.app.data.entity.retrofit.RequestPutFilterToUserFilters;
import com.dalmenix.app.data.entity.retrofit.RequestRate;
import com.dalmenix.app.data.entity.retrofit.RequestUserName;
import com.dalmenix.app.data.entity.retrofit.ResponseContacts;
import com.dalmenix.app.data.entity.retrofit.ResponseFilterStoreIndex;
import com.dalmenix.app.data.entity.retrofit.ResponseFiltersOrder;
import com.dalmenix.app.data.entity.retrofit.ResponseGetFilterFiles;
import com.dalmenix.app.data.entity.retrofit.ResponseShortUrl;
import com.dalmenix.app.data.entity.retrofit.ResponseUsername;
import com.dalmenix.app.data.entity.retrofit.SmsShareInfo;
import com.dalmenix.app.data.entity.retrofit.UploadAvatarInfo;
import com.dalmenix.app.data.entity.retrofit.UploadFileInfo;
import com.dalmenix.app.data.entity.retrofit.UrlInfo;
import com.dalmenix.app.net.listener.OnCodeSentListener;
import com.dalmenix.app.net.listener.OnLoginListener;
import com.dalmenix.app.ui.activity.auth.SendCodeActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.functions.Func1;

/**
 * Single entry point for backend calls. Wraps DalmenixApiService, converts some failures into
 * listener callbacks, and clears stored credentials when the token is rejected.
 */
@Singleton
public class NetworkManager {
    private static final String TAG = NetworkManager.class.getSimpleName();

    private final Context mApplicationContext;
    private final DalmenixApiService mApiService;
    private final ShorterApiService mShorterApiService;
    private final DalmenixPreferences mPrefs;
    private final FileNetworkUtils mFileNetworkUtils;
    /**
     * Maps a long URL to its short form; ConcurrentSkipListMap rejects null keys and values, so a
     * null long URL or a null short URL in the response throws.
     */
    Map<String, String> mShortUrlCache = new ConcurrentSkipListMap<>();
    /**
     * Per phone number, the attempt value to send next; it lives only in this instance, so it
     * starts again at 0 when the process restarts.
     */
    private Map<String, Integer> mGetCodeAttempts = new HashMap<>();


    @Inject
    public NetworkManager(DalmenixPreferences prefs, FileNetworkUtils fileNetworkUtils, DalmenixApiService apiService, ShorterApiService shorterApiService, Context applicationContext) {
        mPrefs = prefs;
        mApiService = apiService;
        mShorterApiService = shorterApiService;
        mFileNetworkUtils = fileNetworkUtils;
        mApplicationContext = applicationContext;
    }


    /**
     * The counter advances only on success or InternalServerError, so a connection or other
     * failure retries with the same value; success, connection error, retry sends 0, 1, 1.
     */
    public void getCode(final String phoneNumber, final OnCodeSentListener listener) {
        if (!mGetCodeAttempts.containsKey(phoneNumber)) {
            mGetCodeAttempts.put(phoneNumber, 0);
        }
        // Captured before the request, so each callback stores one more than the value that
        // request actually sent.
        final int attempt = mGetCodeAttempts.get(phoneNumber);
        mApiService.code(phoneNumber, attempt, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.d(TAG, "success get code");
                mGetCodeAttempts.put(phoneNumber, attempt + 1);
                listener.onSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "failure get code", error);
                // Retrofit hands the handler's exception to failure as the cause of the
                // RetrofitError, which is why the checks read getCause rather than the error
                // itself.
                if (error.getCause() instanceof DalmenixBackendErrorHandler.InternalServerError) {
                    mGetCodeAttempts.put(phoneNumber, attempt + 1);
                    listener.onInternalServerError();
                } else if (error.getCause() instanceof DalmenixBackendErrorHandler.ConnectionException) {
                    listener.onConnectionError();
                } else {
                    listener.onFailure();
                }
            }
        });
    }

    public void doLogin(String userName, String authCode, String countryCode, final OnLoginListener listener) {
        mApiService.login(userName, authCode, countryCode, new Callback<AuthInfo>() {
            @Override
            public void success(AuthInfo authInfo, Response response) {
                Log.d(TAG, " login success " + authInfo);
                // Token and jid are stored before onLoginSuccess, so the listener can already read
                // them from preferences.
                mPrefs.setUserAuthToken(authInfo.getAuthToken());
                mPrefs.setUserJid(authInfo.getJid());
                listener.onLoginSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Login failure.", error);
                if (error.getCause() instanceof DalmenixBackendErrorHandler.InvalidAuthCodeException) {
                    listener.onInvalidAuthCode();
                } else if (error.getCause() instanceof DalmenixBackendErrorHandler.ConnectionException) {
                    listener.onConnectionError();
                } else {
                    listener.onLoginFailed();
                }
            }
        });
    }

    public void doLogout() {
        mApiService.logout(new Callback<Object>() {
            @Override
            public void success(Object result, Response response) {
                // Credentials are cleared only when the server confirms the logout; on failure
                // they stay stored and the failure is only logged.
                mPrefs.setUserAuthToken(null);
                mPrefs.setUserJid(null);
                Log.d(TAG, "logout success");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "logout failure ", error);
            }
        });
    }

    /**
     * A null or empty avatarUrl leaves the avatar unset, so only the status is sent.
     */
    public Observable<UserProfile> updateProfile(String status, String avatarUrl) {
        UserProfile userProfile = new UserProfile(status);
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            userProfile.setAvatarUrl(avatarUrl);
        }

        return mApiService.updateProfile(userProfile);
    }


    public Observable<UserProfile> updateUserAvatar(String url) {
        UserProfile userProfile = new UserProfile();
        userProfile.setAvatarUrl(url);
        return mApiService.updateProfile(userProfile);
    }

    public Observable<UserProfile> getProfile() {
        return mApiService.myProfile();
    }

    public void getUserProfile(String userName) {
        mApiService.userProfile(userName, new Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile, Response response) {
                // The fetched profile is only logged; nothing is returned or stored.
                Log.d(TAG, "getUserProfile success " + userProfile);
            }

            @Override
            public void failure(RetrofitError error) {
                // A rejected token clears credentials and restarts at SendCodeActivity; every
                // other failure is only logged.
                if (error.getCause() instanceof DalmenixBackendErrorHandler.InvalidAuthorizationException) {
                    processInvalidAuthToken();
                }
                Log.d(TAG, "getUserProfile failure ", error);
            }
        });
    }

    public Observable<UrlInfo> getTemporaryDownloadLink(String filePath, String senderUserName) {
        // The sender fills the first path segment and the file path the second, the reverse of
        // this method's parameter order.
        return mApiService.getSharedFile(senderUserName, filePath);
    }

    /**
     * Two steps: first fetch upload details from the backend, then pass them with the local file
     * name to FileNetworkUtils, which performs the upload.
     */
    public void uploadAvatar(final String contentType, final String fileName) {
        RequestFileInfo requestFileInfo = new RequestFileInfo(contentType);
        mApiService.getUploadAvatarInfo(requestFileInfo, new Callback<UploadAvatarInfo>() {
            @Override
            public void success(UploadAvatarInfo uploadAvatarInfo, Response response) {
                Log.d(TAG, "uploadAvatar success " + uploadAvatarInfo);
                mFileNetworkUtils.uploadAvatar(fileName, contentType, uploadAvatarInfo);
            }

            @Override
            public void failure(RetrofitError error) {
                if (error.getCause() instanceof DalmenixBackendErrorHandler.InvalidAuthorizationException) {
                    processInvalidAuthToken();
                }
                Log.d(TAG, "uploadAvatar failure ", error);
            }
        });
    }

    public Observable<UploadAvatarInfo> getUploadAvatarFile(String contentType) {
        RequestFileInfo requestFileInfo = new RequestFileInfo(contentType);
        return mApiService.getUploadAvatarInfo(requestFileInfo);
    }

    public Observable<UploadFileInfo> createNewPublicRemoteFile(String contentType) {
        Log.i(TAG, "Create new public remote file.");
        final RequestFileInfo requestFileInfo = new RequestFileInfo(contentType);
        // Only when the user is not authorized does the request carry a code from
        // RandomCodeGeneratorUtils, derived from the content type.
        if (!mPrefs.isAuthorized()) {
            requestFileInfo.setCode(RandomCodeGeneratorUtils.generateCode(contentType));
        }
        return mApiService.getPublicUploadInfo(requestFileInfo);
    }

    /**
     * Blocks the calling thread; InvalidAuthorizationException clears credentials and is rethrown
     * so the caller still fails, and other exceptions propagate unchanged.
     */
    public String getContactUserName(String number) throws Exception {
        try {
            ResponseUsername responseUsername = mApiService.getUserName(new RequestUserName(number));
            return responseUsername.getUsername();
        } catch (DalmenixBackendErrorHandler.InvalidAuthorizationException e) {
            processInvalidAuthToken();
            throw e;
        }
    }

    /**
     * Sends the whole number list in one request and returns the server's contacts map; token
     * handling is the same as in getContactUserName.
     */
    public Map<String, String> getDalmenixUsers(List<String> phoneNumbers) throws Exception {
        try {
            ResponseContacts users = mApiService.getDalmenixUsers(new RequestContacts(phoneNumbers));
            return users.getContacts();
        } catch (DalmenixBackendErrorHandler.InvalidAuthorizationException e) {
            processInvalidAuthToken();
            throw e;
        }

    }

    public Observable<Object> shareViaSms(String numberTo, String smsText) {
        // The single recipient is wrapped in a one-element list, and the code is built from both
        // the number and the text.
        final SmsShareInfo smsShareInfo = new SmsShareInfo(Arrays.asList(numberTo), smsText,
                RandomCodeGeneratorUtils.generateSmsCode(numberTo, smsText));
        return mApiService.shareViaSms(smsShareInfo);
    }

    public Observable<UploadFileInfo> createNewPrivateRemoteFile(String contentType) {
        Log.i(TAG, "Create new private remote file.");
        RequestFileInfo requestFileInfo = new RequestFileInfo(contentType);
        return mApiService.getPrivateUploadInfo(requestFileInfo);
    }

    public Observable<UploadFileInfo> createRemoteFile(String contentType, MessagePublicityType publicityType) {
        // Anything other than Private, null included, takes the public path.
        return publicityType == MessagePublicityType.Private ?
                createNewPrivateRemoteFile(contentType) : createNewPublicRemoteFile(contentType);
    }

    /**
     * A blocking call that grants one receiver access to the file; the server's reply is
     * discarded.
     */
    public void subscribeUser(String receiverName, String filename) throws Exception {
        try {
            mApiService.addToPrivateAccessList(new FileAccessInfo(Arrays.asList(receiverName), filename));
        } catch (DalmenixBackendErrorHandler.InvalidAuthorizationException e) {
            processInvalidAuthToken();
            throw e;
        }
    }

    /**
     * A blocking call with the same rethrow-after-relogin handling as the other blocking resolve
     * calls.
     */
    public String getPhoneNumber(String contact) throws Exception {
        try {
            return mApiService.getPhoneNumber(new RequestPhoneNumber(contact)).getNumber();
        } catch (DalmenixBackendErrorHandler.InvalidAuthorizationException e) {
            processInvalidAuthToken();
            throw e;
        }
    }

    public Observable<String> makeUrlShort(final String longUrl) {
        // The cache is checked when makeUrlShort is called, not on subscribe; a hit returns
        // without any request.
        if (mShortUrlCache.containsKey(longUrl)) {
            return Observable.just(mShortUrlCache.get(longUrl));
        }
        return mShorterApiService.getShortUrl(longUrl, Config.BACKEND.SHORTER_API_KEY).map(new Func1<ResponseShortUrl, String>() {
            @Override
            public String call(ResponseShortUrl responseShortUrl) {
                // Stored only after a successful response, so failures are never cached; two
                // misses for the same URL before the first reply each make a request.
                mShortUrlCache.put(longUrl, responseShortUrl.getShortUrl());
                return responseShortUrl.getShortUrl();
            }
        });
    }

    public Observable<ResponseFilterStoreIndex> getFilterStoreIndex() {
        return mApiService.getFilterStoreIndex();
    }

    public Observable<List<FilterStoreCategory>> getFilterStoreCategories() {
        return mApiService.getFilterStoreCategories();
    }

    public Observable<List<FilterDTO>> getFiltersInStoreCategory(FilterStoreCategory category) {
        // this stub category id stands for all store filters
        if (category.getId() == FilterStoreCategory.ALL_FILTERS_ID) {
            return mApiService.getAllStoreFilters();
        } else {
            // Any id other than the stub goes to the per-category endpoint.
            return mApiService.getFiltersInStoreCategory(category.getId());
        }
    }

    public Observable<List<FilterDTO>> getAllStoreFilters() {
        return mApiService.getAllStoreFilters();
    }

    public Observable<Object> putFilterToUserFilters(FilterDTO filterDTO) {
        // Only the filter id is sent in the request body.
        return mApiService.putFilterToUserFilters(new RequestPutFilterToUserFilters(filterDTO.getFilterId()));
    }

    public Observable<ResponseGetFilterFiles> getFilterFiles(FilterDTO filterDTO) {
        // Calls the one-argument overload, so the request names no version.
        return mApiService.getFilterFiles(filterDTO.getFilterId());
    }

    public List<FilterDTO> getUserFilters() {
        return mApiService.getUserFilters();
    }

    public void postDeviceToken(String regId) {
        // Blocking and unguarded, so any handler exception, including
        // InvalidAuthorizationException, reaches the caller without a relogin.
        mApiService.postDeviceToken(new RequestPostDeviceToken(regId));
    }

    private void processInvalidAuthToken() {
        Log.e(TAG, "Invalid authtoken, relogin.");
        // Token and jid are cleared before the activity starts, so the next screen sees the user
        // as logged out.
        mPrefs.setUserAuthToken(null);
        mPrefs.setUserJid(null);
        // Starting from the application context needs NEW_TASK, and CLEAR_TASK asks Android to
        // replace the current task so the previous screens are gone.
        SendCodeActivity.showActivity(mApplicationContext, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public void rateApp(Integer rate, String feedback) {
        // The rating is sent as a string; a null rate throws here before any request, and the
        // outcome is only logged.
        mApiService.rateApp(new RequestRate(rate.toString(), feedback), new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.d(TAG, "send rate app success " + response);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "send rate app failure ", error);
            }
        });
    }

    public void isBackendAvailable(Callback<AppVersion> callback) {
        // Calls the same validate endpoint as checkAppVersion and hands the caller's callback
        // straight to it.
        mApiService.validate(callback);
    }

    public Observable<GroupMessagesResponse> getGroupMessages(long lastSyncTime) {
        // flatMap emits each element of the list separately; an empty list completes without
        // emitting anything.
        return mApiService.getGroupMessages(lastSyncTime).flatMap(new Func1<List<GroupMessagesResponse>, Observable<GroupMessagesResponse>>() {
            @Override
            public Observable<GroupMessagesResponse> call(List<GroupMessagesResponse> groupMessagesResponses) {
                return Observable.from(groupMessagesResponses);
            }
        });
    }

    public void checkAppVersion(Callback<AppVersion> callback) {
        mApiService.validate(callback);
    }

    public Observable<ResponseFiltersOrder> getFiltersOrder() {
        return mApiService.getFiltersOrder();
    }
}
