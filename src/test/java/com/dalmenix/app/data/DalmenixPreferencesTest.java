/*
 * Checks DalmenixPreferences over a plain SharedPreferences file. isAuthorized needs both a token
 * and a jid. The randomized user id survives across instances over the same file until clearPrefs
 * replaces it. hasUserAvatar follows whether an avatar URL is set.
 */
package com.dalmenix.app.data;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DalmenixPreferencesTest {
    @Test
    public void authorizedNeedsTokenAndJidUserIdPersistsAvatarNeedsUrl() {
        SharedPreferences shared = RuntimeEnvironment.getApplication().getSharedPreferences("p", 0);
        DalmenixPreferences prefs = new DalmenixPreferences(shared);
        prefs.setUserAuthToken("token");
        assertFalse(prefs.isAuthorized());
        prefs.setUserJid("1@dalmenix.local");
        assertTrue(prefs.isAuthorized());
        prefs.setUserAuthToken(null);
        assertFalse(prefs.isAuthorized());

        String id = prefs.getRandomizedUserId();
        // A second instance over the same file returns the same id, so the id is stored in the
        // file and not only in memory.
        assertEquals(id, new DalmenixPreferences(shared).getRandomizedUserId());
        prefs.clearPrefs();
        assertNotEquals(id, prefs.getRandomizedUserId());

        assertFalse(prefs.hasUserAvatar());
        prefs.setUserAvatar("http://host/a.jpg");
        assertTrue(prefs.hasUserAvatar());
        prefs.setUserAvatar(null);
        assertFalse(prefs.hasUserAvatar());
    }
}
