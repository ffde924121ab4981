package com.dalmenix.app.data;

import android.text.TextUtils;

import com.dalmenix.app.data.entity.Country;

import javax.inject.Inject;

/**
 * Brings phone numbers from the device's contacts to the form the backend uses for accounts: the
 * international number as digits only, without "+" (the dialing code followed by the national
 * number, as SendCodeActivity stores the user's own number).
 */
public class PhoneNumberValidator {
    /** Shorter numbers are service codes, not phones. */
    private static final int MIN_DIGITS = 6;
    /** A national number is at most this long, so a longer one starting with the code is already international. */
    private static final int MAX_NATIONAL_DIGITS = 10;

    private final DalmenixPreferences mPrefs;

    @Inject
    public PhoneNumberValidator(DalmenixPreferences prefs) {
        mPrefs = prefs;
    }

    /**
     * "+7 (916) 123-45-67" and "0079161234567" give "79161234567"; a national number gets the
     * user's dialing code in front, in place of a leading trunk "0" ("07700 900123" for a user in
     * the United Kingdom gives "447700900123"). Returns null when the number is unusable: no digits, too
     * short, or national while the user's country is unknown.
     */
    public String toCommonFormat(String number) {
        if (number == null) {
            return null;
        }
        String digits = number.replaceAll("\\D", "");
        if (digits.length() < MIN_DIGITS) {
            return null;
        }
        if (number.trim().startsWith("+")) {
            return digits;
        }
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        String phoneCode = getUserPhoneCode();
        if (phoneCode == null) {
            return null;
        }
        if (digits.startsWith(phoneCode) && digits.length() > MAX_NATIONAL_DIGITS) {
            return digits;
        }
        if (digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        return phoneCode + digits;
    }

    private String getUserPhoneCode() {
        String countryCode = mPrefs.getUserCountryCode();
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        for (Country country : Country.COUNTRIES) {
            if (country.getCode().equals(countryCode)) {
                return country.getPhoneCode();
            }
        }
        return null;
    }
}
