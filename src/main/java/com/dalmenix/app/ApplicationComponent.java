/*
 * Declares the application-wide object graph that Dagger builds from three modules, and the
 * accessors other code uses to pull shared objects out of it. The @Singleton scope lets scoped
 * bindings be created once per component, and inject takes the application instance. Each method
 * with no arguments looks up one binding by its return type, plus a qualifier where two bindings
 * share a type.
 */
package com.dalmenix.app;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmenix.app.config.ConfigModule;
import com.dalmenix.app.config.DeviceCompatibilityManager;
import com.dalmenix.app.data.AnalyticsManager;
import com.dalmenix.app.data.ApplicationFolder;
import com.dalmenix.app.data.FilesEraser;
import com.dalmenix.app.data.FilesManager;
import com.dalmenix.app.data.FiltersManager;
import com.dalmenix.app.data.FiltersOrderer;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.PublicFolder;
import com.dalmenix.app.data.UserGalleryManager;
import com.dalmenix.app.data.chat.MessageManager;
import com.dalmenix.app.net.DalmenixApiService;
import com.dalmenix.app.net.NetworkManager;
import com.dalmenix.app.net.NetworkModule;
import com.dalmenix.app.net.ShorterApiService;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {DalmenixApplicationModule.class, NetworkModule.class, ConfigModule.class})
public interface ApplicationComponent {
    void inject(DalmenixApplication app);

    Application application();

    Context context();

    DalmenixPreferences preferences();

    LocalBroadcastManager localBroadcastManager();

    ContentResolver contentResolver();

    ShorterApiService shorterApiService();

    DalmenixApiService dalmenixApiService();

    NetworkManager networkManager();

    DownloadManager downloadManager();

    AnalyticsManager analyticsManager();

    MessageManager messageManager();

    DeviceCompatibilityManager deviceCompatibilityManager();

    // Both folder paths are plain strings, so the @PublicFolder and @ApplicationFolder qualifiers
    // are the only thing telling these two bindings apart; dropping one would leave two String
    // bindings in conflict.
    @PublicFolder
    String publicFolder();

    @ApplicationFolder
    String applicationFolder();

    FilesManager filesManager();

    UserGalleryManager galleryManager();

    FiltersManager filtersManager();

    FilesEraser filesEraser();

    FiltersOrderer filtersOrderer();
}
