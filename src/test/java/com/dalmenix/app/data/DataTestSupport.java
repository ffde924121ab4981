/*
 * Helpers for the data tests. await polls a condition while running the main looper. login gets a
 * token and jid from the backend by reading the code from its SMS admin page. newPhone makes
 * unique numbers.
 */
package com.dalmenix.app.data;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalmenix.app.config.Config;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DataTestSupport {
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 200 times at 50 ms apart, about 10 seconds, idling the main looper each time
        // so that posted work and broadcasts run. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String get(String url) throws Exception {
        // With the "\\A" delimiter, next() returns the whole response body.
        return new Scanner(new URL(url).openStream()).useDelimiter("\\A").next();
    }

    /** Signs a new phone in at the backend stand-in and stores its token and jid as the app does. */
    public static String login(DalmenixPreferences prefs, String phone) throws Exception {
        String api = Config.BACKEND.ENDPOINT;
        get(api + "/auth/code?phone=" + phone);
        // Finds the six-digit code in the message text listed for this phone on the admin SMS
        // page.
        Matcher code = Pattern.compile(phone + "\",\"text\":\"[^\"]*?(\\d{6})").matcher(get(api.replace("/api", "/admin/sms")));
        assertTrue(code.find());
        JsonObject auth = new JsonParser().parse(get(api + "/auth/login?countryCode=RU&phone=" + phone
                + "&authCode=" + code.group(1))).getAsJsonObject();
        prefs.setUserAuthToken(auth.get("authToken").getAsString());
        prefs.setUserJid(auth.get("jid").getAsString());
        return prefs.getUserJid();
    }

    public static String newPhone() {
        // For a non-negative nanoTime, gives 7 followed by ten digits: 123456789012 % 1e9 is
        // 456789012, plus 1e9 is 1456789012, so the result is 71456789012.
        return "7" + (System.nanoTime() % 1000000000L + 1000000000L);
    }
}
