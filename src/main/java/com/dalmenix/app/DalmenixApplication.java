/*
 * Sets up the process at start: onCreate opens a private preferences store, then configures push
 * channels, crash reporting, image loading, the native core and the object graph, starts the sync
 * service, and finally turns on Flurry and foreground tracking. The component built in setupDagger
 * is the shared entry point that other code reaches through the static get and getComponent
 * helpers. The activity watcher is registered last, so foreground queries depend on onCreate
 * having finished.
 */
package com.dalmenix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.flurry.android.FlurryAgent;
import com.dalmenix.app.net.sync.SyncService;
import com.dalmenix.app.ui.activity.ApplicationActivityWatcher;
import com.dalmenix.app.utils.StringUtils;
import com.dalmenix.app.utils.picasso.requesthandlers.DefaultAvatarRequestHandler;
import com.dalmenix.core.LSCoreManager;
import com.dalmenix.core.LSSoundManager;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

public class DalmenixApplication extends Application {
    private static final String TAG = DalmenixApplication.class.getName();
    private static final String PREFERENCES_NAME = DalmenixApplication.class.getName();

    private static final String LANGUAGE_KEY = "language_tag";

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mPrefsEditor;

    private ApplicationComponent mComponent;

    private ApplicationActivityWatcher mApplicationActivityWatcher;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before setupParse, which reads and writes the stored language through these two
        // fields.
        mPrefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mPrefsEditor = mPrefs.edit();

        setupParse();
        setupCrashlytics();
        setupPicasso();
        setupDalmenixCore();
        setupDagger();

        startService(new Intent(this, SyncService.class));
        
        // Enable flurry analytics/tracking
        setupFlurry();
        
        // Enable app-wide foreground monitoring
        setupAppForegroundMonitor();
    }
    
    /**
     * Moves the push subscription to the current language channel. Example: stored "en" with
     * device now "de" gives an unsubscribe from "en", a stored "de", then a subscribe to "de".
     * When the stored tag equals the current one, channels are left alone. On first run the stored
     * value is the default "null", which is passed to the unsubscribe call as it stands.
     */
    private void setupParse() {
        Parse.initialize(getApplicationContext(), "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

        ParseInstallation.getCurrentInstallation().saveInBackground();

        // get language channel subscription
        String currentPrefsLanguage = mPrefs.getString(LANGUAGE_KEY, "null");

        if (!currentPrefsLanguage.equals(StringUtils.getLanguageTag())) {
            // un-subscribe to previous language channel
            ParsePush.unsubscribeInBackground(currentPrefsLanguage);
            Log.d("com.parse.push", "successfully un-subscribed to the " + currentPrefsLanguage + " channel.");

            // write current language channel to shared preferences
            mPrefsEditor.putString(LANGUAGE_KEY, StringUtils.getLanguageTag());
            // apply() writes to disk in the background but updates memory at once, so the read
            // below already sees the new tag.
            mPrefsEditor.apply();

            // subscribe to "new" push language channel
            final String newPrefsLanguage = mPrefs.getString(LANGUAGE_KEY, "null");

            ParsePush.subscribeInBackground(newPrefsLanguage, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d("com.parse.push", "successfully subscribed to the " + newPrefsLanguage + " channel.");
                    }

                    else {
                        Log.e("com.parse.push", "failed to subscribe for push channel " + newPrefsLanguage, e);
                    }
                }
            });
        }
    }


    /**
     * Casts the application context, so any context from this process works, but it throws
     * ClassCastException if the process's application object is not this class.
     */
    public static DalmenixApplication get(Context context) {
        return (DalmenixApplication) context.getApplicationContext();
    }

    /**
     * Returns null if called before onCreate reaches setupDagger.
     */
    public static ApplicationComponent getComponent(Context cxt) {
        return get(cxt).component();
    }

    /**
     * Gets the current foreground Activity class
     * 
     * @return the Class of the foreground Activity
     */
    public Class<? extends Activity> getForegroundActivityClass() {
    	// Throws NullPointerException until setupAppForegroundMonitor has run at the end of
    	// onCreate.
    	return mApplicationActivityWatcher.getForegroundActivityClass();
    }

    private void setupCrashlytics() {
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
    }
    
    private void setupPicasso() {
        Picasso.Builder picassoBuilder = new Picasso.Builder(this);
        picassoBuilder.addRequestHandler(new DefaultAvatarRequestHandler(getResources()));

        // Picasso only accepts a singleton before its default instance exists, so this must run
        // before any Picasso.with call in the process.
        Picasso.setSingletonInstance(picassoBuilder.build());
    }

    private void setupDalmenixCore() {
        LSCoreManager.setResourcePath(getFilesDir().getAbsolutePath()
                + "/assets");
        LSSoundManager.setContext(this);
    }

    /**
     * Public, and calling it again replaces the component, so later lookups get new scoped
     * singletons while earlier holders keep the old ones.
     */
    public void setupDagger() {
        mComponent = DaggerApplicationComponent.builder()
                                               .dalmenixApplicationModule(new DalmenixApplicationModule(this))
                                               .build();
    }

    public ApplicationComponent component() {
        return mComponent;
    }
    
    private void setupFlurry() {
        FlurryAgent.setLogLevel(Log.ERROR);
        
    	FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
    }

	private void setupAppForegroundMonitor() {
		mApplicationActivityWatcher = new ApplicationActivityWatcher();
        registerActivityLifecycleCallbacks(mApplicationActivityWatcher);
	}
}
