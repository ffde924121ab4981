package com.dalmenix.app.net;

import com.dalmenix.app.data.entity.retrofit.ResponseShortUrl;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

/**
 * Retrofit interface of the URL shortener at Config.BACKEND.SHORTER_ENDPOINT.
 */
public interface ShorterApiService {

    @GET("/shorten")
    Observable<ResponseShortUrl> getShortUrl(@Query("longUrl") String longUrl, @Query("key") String apiKey);
}
