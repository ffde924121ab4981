package com.dalmenix.app.ui.activity.filterstore;

import android.app.Activity;
import android.content.Intent;

/**
 * The store entry that the other flavor's camera opens. It is the same store index screen.
 */
public class EffectsStoreActivity extends StoreIndexActivity {

    public static void showActivity(Activity from) {
        from.startActivity(new Intent(from, EffectsStoreActivity.class));
    }
}
