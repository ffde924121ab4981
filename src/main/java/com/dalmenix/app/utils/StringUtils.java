package com.dalmenix.app.utils;

import android.os.Bundle;

import java.util.Locale;

public class StringUtils {

    /**
     * The default locale as "language-COUNTRY", e.g. "en-US", or only "en" when it has no country.
     */
    public static String getLanguageTag() {
        Locale locale = Locale.getDefault();
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * Lists a bundle's entries as "{key=value, ...}" for logs; a null bundle gives "null".
     */
    public static String bundle2String(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(key).append('=').append(bundle.get(key));
        }
        return builder.append('}').toString();
    }
}
