/*
 * Declares the backend's REST endpoints as a Retrofit 1 interface; Retrofit builds the
 * implementation and NetworkManager makes the calls. Each method pairs an HTTP verb and relative
 * path with arguments bound by @Query, @Path or @Body. Its return shape decides how results and
 * errors arrive. Several endpoints come in both a Callback and an Observable form with the same
 * path and headers, so a change to one overload has to be copied to the other. NetworkManager
 * branches on the DalmenixBackendErrorHandler exception types raised by these calls.
 */
package com.dalmenix.app.net;

import com.dalmenix.app.data.entity.FilterDTO;
import com.dalmenix.app.data.entity.FilterStoreCategory;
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
import com.dalmenix.app.data.entity.retrofit.ResponseFileList;
import com.dalmenix.app.data.entity.retrofit.ResponseFilterStoreIndex;
import com.dalmenix.app.data.entity.retrofit.ResponseFiltersOrder;
import com.dalmenix.app.data.entity.retrofit.ResponseGetFilterFiles;
import com.dalmenix.app.data.entity.retrofit.ResponsePhoneNumber;
import com.dalmenix.app.data.entity.retrofit.ResponseUsername;
import com.dalmenix.app.data.entity.retrofit.SmsShareInfo;
import com.dalmenix.app.data.entity.retrofit.UploadAvatarInfo;
import com.dalmenix.app.data.entity.retrofit.UploadFileInfo;
import com.dalmenix.app.data.entity.retrofit.UrlInfo;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

/**
 * Retrofit interface for the app backend. A method ending in a Callback runs asynchronously and
 * reports to that callback; an Observable method reports through onError; a method returning a
 * plain type blocks the calling thread and throws whatever DalmenixBackendErrorHandler returns, so
 * it must not run on the Android main thread.
 */
public interface DalmenixApiService {

    /**
     * Phone, code and country code travel as query parameters on a GET; on success NetworkManager
     * stores the token and jid from AuthInfo.
     */
    @GET("/auth/login")
    void login(@Query("phone") String phone, @Query("authCode") String authcode, @Query("countryCode") String countryCode, Callback<AuthInfo> callback);

    @GET("/profile/me")
    Observable<UserProfile> myProfile();

    @GET("/store")
    Observable<ResponseFilterStoreIndex> getFilterStoreIndex();

    /**
     * The id fills the single path segment; NetworkManager.getFilterFiles calls this form, so no
     * version is sent from there.
     */
    @GET("/store/avatar/{avatarId}/files")
    Observable<ResponseGetFilterFiles> getFilterFiles(@Path("avatarId") String id);

    /**
     * Same endpoint with the version as an extra path segment after the id.
     */
    @GET("/store/avatar/{avatarId}/{avatarVersion}/files")
    Observable<ResponseGetFilterFiles> getFilterFiles(@Path("avatarId") String id, @Path("avatarVersion") int version);

    @GET("/store/avatar")
    Observable<List<FilterDTO>> getAllStoreFilters();

    /**
     * A blocking call that NetworkManager.getUserFilters passes through without catching anything,
     * so its exceptions reach that caller directly.
     */
    @GET("/store/me/avatars")
    List<FilterDTO> getUserFilters();

    @GET("/store/category/{categoryId}/avatars")
    Observable<List<FilterDTO>> getFiltersInStoreCategory(@Path("categoryId") long categoryId);

    @PUT("/store/me/avatars")
    Observable<Object> putFilterToUserFilters(@Body RequestPutFilterToUserFilters filterTouch);

    @GET("/store/category")
    Observable<List<FilterStoreCategory>> getFilterStoreCategories();

    @POST("/profile/me")
    Observable<UserProfile> updateProfile(@Body UserProfile userProfile);

    /**
     * The username becomes the first path segment, and the path keeps its trailing slash.
     */
    @GET("/{username}/profile/")
    void userProfile(@Path("username") String username, Callback<UserProfile> callback);

    @POST("/storage/private/upload")
    Observable<UploadFileInfo> getPrivateUploadInfo(@Body RequestFileInfo requestFileInfo);

    /**
     * A blocking call; NetworkManager.subscribeUser wraps a single receiver name in the
     * FileAccessInfo list and ignores the returned value.
     */
    @POST("/storage/private/acl")
    Object addToPrivateAccessList(@Body FileAccessInfo userName);

    /**
     * The x-goog-acl public-read header goes only on the public upload requests; the Observable
     * overload below carries the same header and must stay in step with this one.
     */
    @Headers("x-goog-acl: public-read")
    @POST("/storage/public/upload")
    void getPublicUploadInfo(@Body RequestFileInfo requestFileInfo, Callback<UploadFileInfo> callback);

    @Headers("x-goog-acl: public-read")
    @POST("/storage/public/upload")
    Observable<UploadFileInfo> getPublicUploadInfo(@Body RequestFileInfo requestFileInfo);

    /**
     * Requests upload details for an avatar; NetworkManager.uploadAvatar then hands the returned
     * UploadAvatarInfo to FileNetworkUtils.
     */
    @POST("/storage/public/avatar")
    void getUploadAvatarInfo(@Body RequestFileInfo requestFileInfo, Callback<UploadAvatarInfo> callback);

    @POST("/storage/public/avatar")
    Observable<UploadAvatarInfo> getUploadAvatarInfo(@Body RequestFileInfo requestFileInfo);

    @GET("/storage/private/shared/{userFrom}/{fileName}")
    Observable<UrlInfo> getSharedFile(@Path("userFrom") String usernameFrom, @Path("fileName") String fileName);

    @POST("/storage/private/file")
    void getPrivateFileUrl(@Body RequestFileInfo fileInfo, Callback<UrlInfo> callback);

    @GET("/storage/private/listing")
    void getPrivateListing(Callback<ResponseFileList> callback);

    @POST("/rate")
    void rateApp(@Body RequestRate rate, Callback<Object> callback);

    @GET("/validate")
    void validate(Callback<AppVersion> callback);

    /**
     * The attempt value comes from NetworkManager's per-number counter, starting at 0 for a number
     * not yet requested in this process.
     */
    @GET("/auth/code")
    void code(@Query("phone") String phone, @Query("attempt") int attemptsCount, Callback<Object> callback);

    @GET("/auth/logout")
    void logout(Callback<Object> callback);

    /**
     * This call and the two blocking resolve and contacts calls below are wrapped by
     * NetworkManager, which clears credentials on InvalidAuthorizationException and then rethrows.
     */
    @POST("/resolve/number")
    ResponseUsername getUserName(@Body RequestUserName number);

    @POST("/contacts")
    ResponseContacts getDalmenixUsers(@Body RequestContacts contacts);

    @POST("/share/sms/mass")
    Observable<Object> shareViaSms(@Body SmsShareInfo smsShareInfo);

    /**
     * A blocking call with an ignored result; NetworkManager.postDeviceToken does not catch its
     * exceptions.
     */
    @POST("/profile/deviceToken")
    Object postDeviceToken(@Body RequestPostDeviceToken postDeviceToken);

    @POST("/resolve/username")
    ResponsePhoneNumber getPhoneNumber(@Body RequestPhoneNumber phoneNumber);

    @GET("/clientapp/effectsorder")
    Observable<ResponseFiltersOrder> getFiltersOrder();

    /**
     * The sync time is sent as a path segment rather than a query; NetworkManager flattens the
     * returned list into single emissions.
     */
    @GET("/messages/group/{lastSyncTime}")
    Observable<List<GroupMessagesResponse>> getGroupMessages(@Path("lastSyncTime") long lastSyncTime);
}
