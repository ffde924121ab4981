/*
 * Checks that PhoneNumberValidator.toCommonFormat reduces numbers to bare digits that begin with
 * the country code, and returns null when it cannot. National numbers are completed from the user
 * country kept in the app preferences.
 */
package com.dalmenix.app.data;

import static org.junit.Assert.*;

import com.dalmenix.app.DalmenixApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberValidatorTest {
    @Test
    public void bringsNumbersToAccountForm() {
        DalmenixPreferences prefs = DalmenixApplication.getComponent(RuntimeEnvironment.getApplication()).preferences();
        PhoneNumberValidator validator = new PhoneNumberValidator(prefs);
        assertEquals("79161234567", validator.toCommonFormat("+7 (916) 123-45-67"));
        assertEquals("79161234567", validator.toCommonFormat("0079161234567"));
        // Before any user country is set, a national number with a leading 0 gives null.
        assertNull(validator.toCommonFormat("07700 900123"));
        // Once the country is "gb", the same national number drops its 0 and gains the 44 prefix,
        // a number already in that form is kept, and a number with too few digits still gives
        // null.
        prefs.setUserCountryCode("gb");
        assertEquals("447700900123", validator.toCommonFormat("07700 900123"));
        assertEquals("447700900123", validator.toCommonFormat("447700900123"));
        assertNull(validator.toCommonFormat("+44 12"));
    }
}
