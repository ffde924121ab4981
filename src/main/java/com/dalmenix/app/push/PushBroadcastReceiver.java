/*
 * Adjusts notifications built by the Parse push receiver: it takes the library's notification and,
 * on Lollipop and later, tints it with the app's main red color.
 */
package com.dalmenix.app.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalmenix.app.R;
import com.parse.ParsePushBroadcastReceiver;

public class PushBroadcastReceiver extends ParsePushBroadcastReceiver {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected Notification getNotification(Context context, Intent intent) {
        Notification notification = super.getNotification(context, intent);
        // A null notification is returned unchanged; the color field exists only from API 21.
        if (notification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.color = context.getResources().getColor(R.color.pelnovel_main_red_color);
        }
        return notification;
    }
}
