/*
 * Prepares process-wide state when the application starts, then hands longer work to background
 * jobs. onCreate first fills I18n with one table per bundled language and picks the UI language.
 * It then sets the clock format from a stored value or from that language, installs a crash
 * handler, registers two notification channels whose names go through I18n, loads the plan cache
 * from preferences, and finally passes RefreshJob, MissedEventsJob and FileCleanupJob to appScope.
 * The order matters: translations and language must be set before the channel names and the clock
 * fallback read them.
 */
package com.pelnovel.app;

import W1.l_2;

import X1.C_2;
import X1.o_2;
import X1.p_2;

import Y1.f_2;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import c.g_2;

import com.pelnovel.app.data.PelnovelDb;

import i18n.I18n;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import k2.i_2;

import o0.c_2;

import org.json.JSONObject;

import s2.a_2;

import startup.CrashHandler;
import startup.DatabaseProvider;
import startup.FileCleanupJob;
import startup.MissedEventsJob;
import startup.RefreshJob;

import storage.PlanStore;

import t2.D_2;
import t2.l0_2;
import t2.x_2;

import y2.e_2;

public final class PelnovelApp extends Application {

    /**
     * Built once per application instance from a DatabaseProvider that holds this application;
     * getDatabase reads its value and casts it to PelnovelDb.
     */
    public final l_2 database = c_2.I(new DatabaseProvider(0, this));

    /**
     * Scope shared by the three startup jobs handed over at the end of onCreate.
     */
    public final e_2 appScope = x_2.a(K2.d_2.Q0(new l0_2(null), D_2.b));

    public final PelnovelDb getDatabase() {
        return (PelnovelDb) database.getValue();
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // initialize language: load each bundled translation table from assets;
        // a missing or malformed file leaves that language with an empty table.
        Iterable languages = o_2.t0(new String[]{"zh-TW", "en"});
        int capacity = C_2.c0(p_2.z0(languages, 10));
        // Insertion order is kept, so zh-TW is stored before en; the initial capacity is never
        // below 16.
        Map tables = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        for (Object item : languages) {
            String code = (String) item;
            Object table;
            try {
                // The path is built from the code, e.g. "en" opens i18n/en.json from the app's
                // assets.
                InputStream stream = getAssets().open("i18n/" + code + ".json");
                Charset charset = a_2.a;
                String json = g_2.t(new BufferedReader(new InputStreamReader(stream, charset), 8192));
                JSONObject object = new JSONObject(json);
                f_2 builder = new f_2();
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    builder.put(key, object.getString(key));
                }
                // The table is taken only after every key has been read. Any exception from open,
                // read, parse or getString jumps to the catch, so entries already put in the
                // builder are dropped for that language.
                table = builder.b();
            } catch (Exception e) {
                table = X1.x_2.d;
            }
            tables.put(code, table);
        }
        // Published before any translate call below, so the channel names and descriptions use
        // these tables.
        I18n.translations = tables;
        // Reads the "language" preference with "system" as the default; this must come before the
        // clock block, whose fallback reads I18n.currentLanguage().
        I18n.languageState.setValue(I18n.resolveLanguage(K2.d_2.W0(this).getString("language", "system")));


        // Initialise 12/24-hour time preference.
        // Int sentinel = -1  ;  0 = 24-hour  ;  1 = 12-hour
        // Missing / -1 means "follow the active language": English UI
        // -> 12-hour clock, all other locales -> 24-hour clock.
        {
            // E.g. a stored 1 gives true and 0 gives false, while -1 (absent) or any other number
            // such as 2 gives null, which falls through to the language check.
            Boolean stored = switch (K2.d_2.W0(this).getInt("time_12h", -1)) {
                case 1  -> true;
                case 0  -> false;
                default -> null;
            };
            I18n.use12HourState.setValue(stored != null ? stored
                    : i_2.a(I18n.currentLanguage(), "en"));
        }

        // Global uncaught exception handler, wrapping the previous default handler.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // The previous handler is passed on as found and may be null when none was set.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, defaultHandler));

        // initialize notification channels
        NotificationManager nm = getSystemService(NotificationManager.class);

        // Android keeps a channel's sound and vibration from its first creation; calling
        // createNotificationChannel again with the same id on a later start can update the name
        // and description, but changing those other settings here does not alter a channel that
        // already exists on the device.
        NotificationChannel events = new NotificationChannel(
                "pelnovel_events",
                I18n.translate("日程提醒", new Object[0]),
                NotificationManager.IMPORTANCE_HIGH);
        events.setDescription(I18n.translate("Pelnovel 日程与任务提醒", new Object[0]));
        nm.createNotificationChannel(events);

        // Alarm channel: no channel sound, no vibration, bypasses Do Not Disturb.
        NotificationChannel alarmChannel = new NotificationChannel(
                "pelnovel_alarm",
                I18n.translate("闹钟", new Object[0]),
                NotificationManager.IMPORTANCE_HIGH);
        alarmChannel.setDescription(I18n.translate("Pelnovel 闹钟：持续响铃直到手动停止", new Object[0]));
        alarmChannel.setSound(null, null);
        alarmChannel.enableVibration(false);
        alarmChannel.setBypassDnd(true);
        nm.createNotificationChannel(alarmChannel);

        // Populate in-memory plan cache + expiry from SharedPreferences
        {
            SharedPreferences prefs = getSharedPreferences("pelnovel_prefs", MODE_PRIVATE);
            // Absent keys give plan "free" and expiry 0.
            PlanStore.plan.setValue(prefs.getString("plan", "free"));
            PlanStore.planExpiry.h(
                    prefs.getLong("plan_expiry", 0L));
        }

        // Background startup work on the application scope.
        x_2.p(appScope, null, 0, new RefreshJob(this, null), 3);
        x_2.p(appScope, null, 0, new MissedEventsJob(this, null), 3);
        x_2.p(appScope, null, 0, new FileCleanupJob(this, null), 3);
    }

}
