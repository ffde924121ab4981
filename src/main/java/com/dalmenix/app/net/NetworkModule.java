/*
 * Dagger module of singletons. One cached thread pool, one main-thread executor, one OkHttp client
 * (15 s connect, 30 s read) and one error handler feed two RestAdapters, which are told apart by
 * @Named qualifiers. Only the API adapter gets the Gson converter and the request interceptor, so
 * shortener calls carry no Authorization or version header. The API service then feeds
 * NetworkManager, which in turn feeds FiltersOrderer. The module also provides the system
 * DownloadManager and the analytics tracker with its manager.
 */
package com.dalmenix.app.net;

import android.app.DownloadManager;
import android.content.Context;

import com.dalmenix.app.BuildConfig;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.AnalyticsManager;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.FiltersOrderer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.MainThreadExecutor;
import retrofit.client.OkClient;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/**
 * The backend clients: the Dalmenix REST API at Config.BACKEND.ENDPOINT and the URL shortener at
 * Config.BACKEND.SHORTER_ENDPOINT, sharing one OkHttp client, one request executor and one error
 * handler; callbacks run on the main thread. Also the objects built on them.
 */
@Module
public class NetworkModule {
    private static final String SHORTER = "shorter";
    private static final String DALMENIX = "dalmenix";

    /**
     * Property id passed to newTracker.
     */
    private static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";
    /**
     * The stored token is sent as this header's whole value, with no scheme prefix added.
     */
    private static final String AUTHORIZATION_HEADER = "Authorization";
    /** Lets the backend tell in /validate whether this version must be updated. */
    private static final String APP_VERSION_HEADER = "X-App-Version";

    @Provides
    @Singleton
    Executor provideRetrofitExecutor() {
        // Runs Retrofit's HTTP calls; a cached pool adds a thread for each concurrent call and
        // reuses idle ones.
        return Executors.newCachedThreadPool();
    }

    @Provides
    @Singleton
    MainThreadExecutor provideMainThreadExecutor() {
        // Retrofit delivers callbacks through this executor, which posts them to the Android main
        // thread.
        return new MainThreadExecutor();
    }

    @Provides
    @Singleton
    OkHttpClient provideOkHttp() {
        OkHttpClient client = new OkHttpClient();
        // Both timeouts apply to every call made through either adapter, since the two share this
        // client.
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        return client;
    }

    @Provides
    @Singleton
    ErrorHandler provideErrorHandler() {
        // One instance is passed to both adapters, so API and shortener failures go through the
        // same handler.
        return new DalmenixBackendErrorHandler();
    }

    @Provides
    @Singleton
    @Named(SHORTER)
    RestAdapter provideShorterRestAdapter(Executor executor, MainThreadExecutor mainThreadExecutor,
                                          OkHttpClient okHttpClient, ErrorHandler errorHandler) {
        // No converter or interceptor is set here, so Retrofit uses its default converter and adds
        // no headers of the app's own.
        return new RestAdapter.Builder()
                .setEndpoint(Config.BACKEND.SHORTER_ENDPOINT)
                .setExecutors(executor, mainThreadExecutor)
                .setClient(new OkClient(okHttpClient))
                .setErrorHandler(errorHandler)
                .build();
    }

    @Provides
    @Singleton
    ShorterApiService provideShorterApiService(@Named(SHORTER) RestAdapter restAdapter) {
        // Retrofit builds the interface implementation from its method annotations.
        return restAdapter.create(ShorterApiService.class);
    }

    @Provides
    @Singleton
    Converter provideConverter() {
        return new GsonConverter(new Gson());
    }

    /**
     * Sends the stored auth token, when there is one, with every API request, and the app's
     * version code.
     */
    @Provides
    @Singleton
    RequestInterceptor provideDalmenixRequestInterceptor(final DalmenixPreferences prefs) {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // The token is read on every request, so a new or removed token takes effect on
                // the next call without rebuilding the adapter.
                String token = prefs.getUserAuthToken();
                // When there is no token, the header is left off rather than sent empty.
                if (token != null) {
                    request.addHeader(AUTHORIZATION_HEADER, token);
                }
                // VERSION_CODE is sent as a decimal string.
                request.addHeader(APP_VERSION_HEADER, String.valueOf(BuildConfig.VERSION_CODE));
            }
        };
    }

    @Provides
    @Singleton
    @Named(DALMENIX)
    RestAdapter provideDalmenixRestAdapter(Executor executor, MainThreadExecutor mainThreadExecutor,
                                           OkHttpClient okHttpClient, Converter converter,
                                           RequestInterceptor requestInterceptor, ErrorHandler errorHandler) {
        // This adapter uses the same executors, client and error handler as the shortener one,
        // plus the Gson converter and the header interceptor.
        return new RestAdapter.Builder()
                .setEndpoint(Config.BACKEND.ENDPOINT)
                .setExecutors(executor, mainThreadExecutor)
                .setClient(new OkClient(okHttpClient))
                .setConverter(converter)
                .setRequestInterceptor(requestInterceptor)
                .setErrorHandler(errorHandler)
                .build();
    }

    @Provides
    @Singleton
    DalmenixApiService provideDalmenixApiService(@Named(DALMENIX) RestAdapter restAdapter) {
        return restAdapter.create(DalmenixApiService.class);
    }

    @Provides
    @Singleton
    FileNetworkUtils provideFileUploader() {
        // Dagger uses this method instead of the @Inject constructor, and @Singleton gives one
        // shared instance per component.
        return new FileNetworkUtils();
    }

    @Provides
    @Singleton
    NetworkManager provideNetworkManager(DalmenixPreferences prefs, FileNetworkUtils fileNetworkUtils,
                                         DalmenixApiService apiService, ShorterApiService shorterApiService,
                                         Context context) {
        return new NetworkManager(prefs, fileNetworkUtils, apiService, shorterApiService, context);
    }

    @Provides
    @Singleton
    DownloadManager provideDownloadManager(Context context) {
        // getSystemService returns Object, so the system download manager is cast here.
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Provides
    @Singleton
    Tracker provideTracker(Context context, DalmenixPreferences prefs) {
        // GoogleAnalytics.getInstance returns the process-wide instance; @Singleton keeps one
        // tracker per component.
        return GoogleAnalytics.getInstance(context).newTracker(GA_TRACKING_ID);
    }

    @Provides
    @Singleton
    AnalyticsManager provideAnalyticsManager(Tracker tracker, Context context, DalmenixPreferences prefs) {
        return new AnalyticsManager(tracker, context, prefs);
    }

    @Provides
    @Singleton
    FiltersOrderer provideFiltersOrderer(NetworkManager networkManager, DalmenixPreferences prefs) {
        // FiltersOrderer is built on the same NetworkManager singleton as the rest of the graph.
        return new FiltersOrderer(networkManager, prefs);
    }
}
