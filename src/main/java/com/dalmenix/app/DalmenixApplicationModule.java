/*
 * Dagger module that hands out the application, its context, the default shared preferences, a
 * local broadcast manager, the content resolver and two folder paths, all taken from the one
 * DalmenixApplication given to the constructor. The application, context, shared preferences and
 * both folder paths are @Singleton, so each is made once per component. The preferences wrapper,
 * broadcast manager and resolver are fetched again on each injection.
 */
package com.dalmenix.app;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmenix.app.data.ApplicationFolder;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.PublicFolder;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * Android objects of the application and the app's two folders.
 */
@Module
public class DalmenixApplicationModule {
    private final DalmenixApplication mApplication;

    public DalmenixApplicationModule(DalmenixApplication application) {
        mApplication = application;
    }

    @Provides
    @Singleton
    Application application() {
        return mApplication;
    }

    @Provides
    @Singleton
    Context provideApplicationContext() {
        return mApplication.getApplicationContext();
    }

    @Provides
    @Singleton
    SharedPreferences provideSharedPreferences() {
        // The default preferences file, so any other code that reads default shared preferences
        // sees the same stored values.
        return PreferenceManager.getDefaultSharedPreferences(mApplication);
    }

    @Provides
    DalmenixPreferences providePreferencesManager(SharedPreferences sharedPreferences) {
        // A new wrapper per injection, but every wrapper reads and writes the same singleton
        // SharedPreferences.
        return new DalmenixPreferences(sharedPreferences);
    }

    @Provides
    LocalBroadcastManager provideLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(mApplication);
    }

    @Provides
    ContentResolver provideContentResolver() {
        return mApplication.getContentResolver();
    }

    /**
     * The app's private files folder.
     */
    @Provides
    @Singleton
    @ApplicationFolder
    String provideApplicationFolder() {
        // Resolved once under @Singleton; consumers get the absolute path as a plain String, told
        // apart from the public folder only by the qualifier.
        return mApplication.getFilesDir().getAbsolutePath();
    }

    /**
     * The app's folder on external storage, where DownloadManager can write.
     */
    @Provides
    @Singleton
    @PublicFolder
    String providePublicFolder() {
        return mApplication.getExternalFilesDir(null).getAbsolutePath();
    }
}
