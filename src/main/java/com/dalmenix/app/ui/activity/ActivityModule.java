package com.dalmenix.app.ui.activity;

import android.app.Activity;

import dagger.Module;
import dagger.Provides;

/**
 * Gives an activity component the activity it was built for.
 */
@Module
public class ActivityModule {
    private final Activity mActivity;

    public ActivityModule(Activity activity) {
        mActivity = activity;
    }

    @Provides
    @PerActivityScope
    Activity activity() {
        return mActivity;
    }
}
