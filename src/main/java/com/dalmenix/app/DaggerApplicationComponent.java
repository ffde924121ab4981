/*
 * Implements the application component by wiring one provider per binding and passing each
 * accessor call to its provider. The builder collects the modules and fills in defaults, and the
 * constructor runs initialize, which builds the whole provider graph up front but creates none of
 * the bound objects. Objects appear only when an accessor or a dependent provider calls get().
 * Bindings wrapped in ScopedProvider are built on their first get() and then reused for the life
 * of this component, while the rest call their factory again on every get(). Each provider holds
 * the providers it depends on, so values flow from module methods up through these chains.
 */
package com.dalmenix.app;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.Tracker;
import com.dalmenix.app.config.ConfigModule;
import com.dalmenix.app.config.DeviceCompatibilityManager;
import com.dalmenix.app.config.DeviceCompatibilityManager_Factory;
import com.dalmenix.app.data.AnalyticsManager;
import com.dalmenix.app.data.ContactsManager;
import com.dalmenix.app.data.ContactsManager_Factory;
import com.dalmenix.app.data.FilesEraser;
import com.dalmenix.app.data.FilesEraser_Factory;
import com.dalmenix.app.data.FilesManager;
import com.dalmenix.app.data.FilesManager_Factory;
import com.dalmenix.app.data.FiltersManager;
import com.dalmenix.app.data.FiltersManager_Factory;
import com.dalmenix.app.data.FiltersOrderer;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.PhoneNumberValidator;
import com.dalmenix.app.data.PhoneNumberValidator_Factory;
import com.dalmenix.app.data.UserGalleryManager;
import com.dalmenix.app.data.UserGalleryManager_Factory;
import com.dalmenix.app.data.chat.MessageFilesManager;
import com.dalmenix.app.data.chat.MessageFilesManager_Factory;
import com.dalmenix.app.data.chat.MessageManager;
import com.dalmenix.app.data.chat.MessageManager_Factory;
import com.dalmenix.app.net.FileNetworkUtils;
import com.dalmenix.app.net.DalmenixApiService;
import com.dalmenix.app.net.NetworkManager;
import com.dalmenix.app.net.NetworkModule;
import com.dalmenix.app.net.NetworkModule_ProvideAnalyticsManagerFactory;
import com.dalmenix.app.net.NetworkModule_ProvideConverterFactory;
import com.dalmenix.app.net.NetworkModule_ProvideDownloadManagerFactory;
import com.dalmenix.app.net.NetworkModule_ProvideErrorHandlerFactory;
import com.dalmenix.app.net.NetworkModule_ProvideFileUploaderFactory;
import com.dalmenix.app.net.NetworkModule_ProvideFiltersOrdererFactory;
import com.dalmenix.app.net.NetworkModule_ProvideDalmenixApiServiceFactory;
import com.dalmenix.app.net.NetworkModule_ProvideDalmenixRequestInterceptorFactory;
import com.dalmenix.app.net.NetworkModule_ProvideDalmenixRestAdapterFactory;
import com.dalmenix.app.net.NetworkModule_ProvideMainThreadExecutorFactory;
import com.dalmenix.app.net.NetworkModule_ProvideNetworkManagerFactory;
import com.dalmenix.app.net.NetworkModule_ProvideOkHttpFactory;
import com.dalmenix.app.net.NetworkModule_ProvideRetrofitExecutorFactory;
import com.dalmenix.app.net.NetworkModule_ProvideShorterApiServiceFactory;
import com.dalmenix.app.net.NetworkModule_ProvideShorterRestAdapterFactory;
import com.dalmenix.app.net.NetworkModule_ProvideTrackerFactory;
import com.dalmenix.app.net.ShorterApiService;
import com.squareup.okhttp.OkHttpClient;

import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.MainThreadExecutor;
import retrofit.converter.Converter;

public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Providers for every binding, including ones no accessor exposes, such as the phone number
   * validator and contacts manager, which exist only to feed other providers. Every field is
   * written once, in initialize, and never reassigned.
   */
  private Provider<Application> applicationProvider;
  private Provider<Context> provideApplicationContextProvider;
  private Provider<SharedPreferences> provideSharedPreferencesProvider;
  private Provider<DalmenixPreferences> providePreferencesManagerProvider;
  private Provider<LocalBroadcastManager> provideLocalBroadcastManagerProvider;
  private Provider<ContentResolver> provideContentResolverProvider;
  private Provider<Executor> provideRetrofitExecutorProvider;
  private Provider<MainThreadExecutor> provideMainThreadExecutorProvider;
  private Provider<OkHttpClient> provideOkHttpProvider;
  private Provider<ErrorHandler> provideErrorHandlerProvider;
  private Provider<RestAdapter> provideShorterRestAdapterProvider;
  private Provider<ShorterApiService> provideShorterApiServiceProvider;
  private Provider<Converter> provideConverterProvider;
  private Provider<RequestInterceptor> provideDalmenixRequestInterceptorProvider;
  private Provider<RestAdapter> provideDalmenixRestAdapterProvider;
  private Provider<DalmenixApiService> provideDalmenixApiServiceProvider;
  private Provider<FileNetworkUtils> provideFileUploaderProvider;
  private Provider<NetworkManager> provideNetworkManagerProvider;
  private Provider<DownloadManager> provideDownloadManagerProvider;
  private Provider<Tracker> provideTrackerProvider;
  private Provider<AnalyticsManager> provideAnalyticsManagerProvider;
  private Provider<PhoneNumberValidator> phoneNumberValidatorProvider;
  private Provider<ContactsManager> contactsManagerProvider;
  private Provider<String> provideApplicationFolderProvider;
  private Provider<String> providePublicFolderProvider;
  private Provider<FilesManager> filesManagerProvider;
  private Provider<MessageFilesManager> messageFilesManagerProvider;
  private Provider<MessageManager> messageManagerProvider;
  private Provider<DeviceCompatibilityManager> deviceCompatibilityManagerProvider;
  private Provider<UserGalleryManager> userGalleryManagerProvider;
  private Provider<FiltersManager> filtersManagerProvider;
  private Provider<FilesEraser> filesEraserProvider;
  private Provider<FiltersOrderer> provideFiltersOrdererProvider;

  /**
   * Private, so instances come only from Builder.build(), which has already checked the required
   * module and filled in defaults before this runs.
   */
  private DaggerApplicationComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here: each factory receives the provider fields it depends on as they are at
   * that moment, so a field must be assigned before any line that passes it on. Moving the network
   * manager line below the contacts manager line, for example, would hand a null provider to
   * ContactsManager_Factory.
   */
  private void initialize(final Builder builder) {
    // The application, its context and the shared preferences store are scoped, so every consumer
    // gets the same instance.
    this.applicationProvider = ScopedProvider.create(DalmenixApplicationModule_ApplicationFactory.create(builder.dalmenixApplicationModule));
    this.provideApplicationContextProvider = ScopedProvider.create(DalmenixApplicationModule_ProvideApplicationContextFactory.create(builder.dalmenixApplicationModule));
    this.provideSharedPreferencesProvider = ScopedProvider.create(DalmenixApplicationModule_ProvideSharedPreferencesFactory.create(builder.dalmenixApplicationModule));
    // Not scoped: each get() calls the module method again with the single scoped
    // SharedPreferences, so only the underlying store is guaranteed to be shared.
    this.providePreferencesManagerProvider = DalmenixApplicationModule_ProvidePreferencesManagerFactory.create(builder.dalmenixApplicationModule, provideSharedPreferencesProvider);
    // The broadcast manager and content resolver are also unscoped, so their module methods run
    // again on each get().
    this.provideLocalBroadcastManagerProvider = DalmenixApplicationModule_ProvideLocalBroadcastManagerFactory.create(builder.dalmenixApplicationModule);
    this.provideContentResolverProvider = DalmenixApplicationModule_ProvideContentResolverFactory.create(builder.dalmenixApplicationModule);
    // Retrofit infrastructure; each piece is created at most once, on the first get() made through
    // either rest adapter.
    this.provideRetrofitExecutorProvider = ScopedProvider.create(NetworkModule_ProvideRetrofitExecutorFactory.create(builder.networkModule));
    this.provideMainThreadExecutorProvider = ScopedProvider.create(NetworkModule_ProvideMainThreadExecutorFactory.create(builder.networkModule));
    this.provideOkHttpProvider = ScopedProvider.create(NetworkModule_ProvideOkHttpFactory.create(builder.networkModule));
    this.provideErrorHandlerProvider = ScopedProvider.create(NetworkModule_ProvideErrorHandlerFactory.create(builder.networkModule));
    // Both rest adapters share the same scoped executors, OkHttp client and error handler. Only
    // the Dalmenix adapter also takes a converter and a request interceptor.
    this.provideShorterRestAdapterProvider = ScopedProvider.create(NetworkModule_ProvideShorterRestAdapterFactory.create(builder.networkModule, provideRetrofitExecutorProvider, provideMainThreadExecutorProvider, provideOkHttpProvider, provideErrorHandlerProvider));
    this.provideShorterApiServiceProvider = ScopedProvider.create(NetworkModule_ProvideShorterApiServiceFactory.create(builder.networkModule, provideShorterRestAdapterProvider));
    this.provideConverterProvider = ScopedProvider.create(NetworkModule_ProvideConverterFactory.create(builder.networkModule));
    // The interceptor is given the preferences provider, not an instance, so whatever it reads
    // comes from a fresh DalmenixPreferences over the shared store.
    this.provideDalmenixRequestInterceptorProvider = ScopedProvider.create(NetworkModule_ProvideDalmenixRequestInterceptorFactory.create(builder.networkModule, providePreferencesManagerProvider));
    this.provideDalmenixRestAdapterProvider = ScopedProvider.create(NetworkModule_ProvideDalmenixRestAdapterFactory.create(builder.networkModule, provideRetrofitExecutorProvider, provideMainThreadExecutorProvider, provideOkHttpProvider, provideConverterProvider, provideDalmenixRequestInterceptorProvider, provideErrorHandlerProvider));
    this.provideDalmenixApiServiceProvider = ScopedProvider.create(NetworkModule_ProvideDalmenixApiServiceFactory.create(builder.networkModule, provideDalmenixRestAdapterProvider));
    this.provideFileUploaderProvider = ScopedProvider.create(NetworkModule_ProvideFileUploaderFactory.create(builder.networkModule));
    // The network manager combines preferences, the file uploader and both API services with the
    // application context. Because it is scoped, its first get() builds both rest adapters and
    // their shared infrastructure, and later calls reuse them.
    this.provideNetworkManagerProvider = ScopedProvider.create(NetworkModule_ProvideNetworkManagerFactory.create(builder.networkModule, providePreferencesManagerProvider, provideFileUploaderProvider, provideDalmenixApiServiceProvider, provideShorterApiServiceProvider, provideApplicationContextProvider));
    this.provideDownloadManagerProvider = ScopedProvider.create(NetworkModule_ProvideDownloadManagerFactory.create(builder.networkModule, provideApplicationContextProvider));
    // The tracker and the analytics manager both read preferences through the unscoped provider,
    // so creating each one triggers its own call to the preferences module method.
    this.provideTrackerProvider = ScopedProvider.create(NetworkModule_ProvideTrackerFactory.create(builder.networkModule, provideApplicationContextProvider, providePreferencesManagerProvider));
    this.provideAnalyticsManagerProvider = ScopedProvider.create(NetworkModule_ProvideAnalyticsManagerFactory.create(builder.networkModule, provideTrackerProvider, provideApplicationContextProvider, providePreferencesManagerProvider));
    // The validator and contacts manager are unscoped, so every get() builds a new one, and a new
    // contacts manager also pulls a new validator. The message manager's provider is the only one
    // that receives the contacts manager provider.
    this.phoneNumberValidatorProvider = PhoneNumberValidator_Factory.create(providePreferencesManagerProvider);
    this.contactsManagerProvider = ContactsManager_Factory.create(provideNetworkManagerProvider, provideContentResolverProvider, phoneNumberValidatorProvider, providePreferencesManagerProvider);
    // Both folder strings are scoped, so each path is computed by the module once and then reused
    // by the files manager, filters manager and files eraser.
    this.provideApplicationFolderProvider = ScopedProvider.create(DalmenixApplicationModule_ProvideApplicationFolderFactory.create(builder.dalmenixApplicationModule));
    this.providePublicFolderProvider = ScopedProvider.create(DalmenixApplicationModule_ProvidePublicFolderFactory.create(builder.dalmenixApplicationModule));
    this.filesManagerProvider = ScopedProvider.create(FilesManager_Factory.create(provideApplicationFolderProvider, providePublicFolderProvider));
    // The message files manager is unscoped but depends on the scoped files manager, so every new
    // one gets the same FilesManager.
    this.messageFilesManagerProvider = MessageFilesManager_Factory.create(provideContentResolverProvider, filesManagerProvider);
    // The message manager pulls from five providers, so its first get() can create the network
    // stack, contacts manager and validator if nothing has created them yet.
    this.messageManagerProvider = ScopedProvider.create(MessageManager_Factory.create(provideContentResolverProvider, contactsManagerProvider, provideNetworkManagerProvider, messageFilesManagerProvider, provideApplicationContextProvider));
    this.deviceCompatibilityManagerProvider = ScopedProvider.create(DeviceCompatibilityManager_Factory.create(providePreferencesManagerProvider, provideNetworkManagerProvider, provideLocalBroadcastManagerProvider));
    this.userGalleryManagerProvider = ScopedProvider.create(UserGalleryManager_Factory.create(provideContentResolverProvider, providePreferencesManagerProvider));
    this.filtersManagerProvider = ScopedProvider.create(FiltersManager_Factory.create(provideApplicationContextProvider, provideNetworkManagerProvider, provideContentResolverProvider, providePublicFolderProvider, provideDownloadManagerProvider, provideLocalBroadcastManagerProvider));
    // The files eraser depends on the message manager and gallery manager as well as both folders,
    // so creating it can create those managers too.
    this.filesEraserProvider = ScopedProvider.create(FilesEraser_Factory.create(provideApplicationFolderProvider, providePublicFolderProvider, messageManagerProvider, userGalleryManagerProvider));
    // The filters orderer comes from the network module rather than its own constructor factory,
    // and is scoped like every other network module binding here.
    this.provideFiltersOrdererProvider = ScopedProvider.create(NetworkModule_ProvideFiltersOrdererFactory.create(builder.networkModule, provideNetworkManagerProvider, providePreferencesManagerProvider));
  }

  @Override
  public void inject(DalmenixApplication app) {
    // This injects nothing into the application. DalmenixApplication reads its objects through
    // component() instead.
    MembersInjectors.<DalmenixApplication>noOp().injectMembers(app);
  }

  @Override
  public Application application() {
    // Each accessor returns whatever its provider's get() yields; for scoped bindings like this
    // one, repeated calls return the same instance.
    return applicationProvider.get();
  }

  @Override
  public Context context() {
    return provideApplicationContextProvider.get();
  }

  @Override
  public DalmenixPreferences preferences() {
    // Unscoped: repeated calls may return different DalmenixPreferences objects, all over the same
    // SharedPreferences.
    return providePreferencesManagerProvider.get();
  }

  @Override
  public LocalBroadcastManager localBroadcastManager() {
    return provideLocalBroadcastManagerProvider.get();
  }

  @Override
  public ContentResolver contentResolver() {
    return provideContentResolverProvider.get();
  }

  @Override
  public ShorterApiService shorterApiService() {
    return provideShorterApiServiceProvider.get();
  }

  @Override
  public DalmenixApiService dalmenixApiService() {
    return provideDalmenixApiServiceProvider.get();
  }

  @Override
  public NetworkManager networkManager() {
    // The first call builds the network manager and, through its providers, both rest adapters and
    // API services if they do not exist yet.
    return provideNetworkManagerProvider.get();
  }

  @Override
  public DownloadManager downloadManager() {
    return provideDownloadManagerProvider.get();
  }

  @Override
  public AnalyticsManager analyticsManager() {
    return provideAnalyticsManagerProvider.get();
  }

  @Override
  public MessageManager messageManager() {
    // The first call can construct the whole chain behind the message manager, including contacts
    // and network objects.
    return messageManagerProvider.get();
  }

  @Override
  public DeviceCompatibilityManager deviceCompatibilityManager() {
    return deviceCompatibilityManagerProvider.get();
  }

  @Override
  public String publicFolder() {
    // Routed to the public folder provider; swapping this with applicationFolder() would go
    // unnoticed by the compiler, because both return String.
    return providePublicFolderProvider.get();
  }

  @Override
  public String applicationFolder() {
    return provideApplicationFolderProvider.get();
  }

  @Override
  public FilesManager filesManager() {
    return filesManagerProvider.get();
  }

  @Override
  public UserGalleryManager galleryManager() {
    return userGalleryManagerProvider.get();
  }

  @Override
  public FiltersManager filtersManager() {
    return filtersManagerProvider.get();
  }

  @Override
  public FilesEraser filesEraser() {
    return filesEraserProvider.get();
  }

  @Override
  public FiltersOrderer filtersOrderer() {
    return provideFiltersOrdererProvider.get();
  }

  /**
   * Holds the modules until build(); only the application module has no fallback, and
   * DalmenixApplication supplies it with itself.
   */
  public static final class Builder {
    private DalmenixApplicationModule dalmenixApplicationModule;
    private NetworkModule networkModule;
    private ConfigModule configModule;

    private Builder() {
    }

    /**
     * Fails fast with IllegalStateException when the application module was never set, then
     * creates default NetworkModule and ConfigModule instances for any not supplied before
     * constructing the component.
     */
    public ApplicationComponent build() {
      if (dalmenixApplicationModule == null) {
        throw new IllegalStateException("dalmenixApplicationModule must be set");
      }
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      if (configModule == null) {
        this.configModule = new ConfigModule();
      }
      return new DaggerApplicationComponent(this);
    }

    /**
     * Setters reject null at once with NullPointerException, so a null never reaches build(); each
     * returns the builder for chaining, and a later call replaces an earlier value.
     */
    public Builder dalmenixApplicationModule(DalmenixApplicationModule dalmenixApplicationModule) {
      if (dalmenixApplicationModule == null) {
        throw new NullPointerException("dalmenixApplicationModule");
      }
      this.dalmenixApplicationModule = dalmenixApplicationModule;
      return this;
    }

    public Builder networkModule(NetworkModule networkModule) {
      if (networkModule == null) {
        throw new NullPointerException("networkModule");
      }
      this.networkModule = networkModule;
      return this;
    }

    public Builder configModule(ConfigModule configModule) {
      if (configModule == null) {
        throw new NullPointerException("configModule");
      }
      this.configModule = configModule;
      return this;
    }
  }
}
