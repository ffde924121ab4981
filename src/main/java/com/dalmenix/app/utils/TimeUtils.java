/*
 * Converts between milliseconds and seconds; seconds are truncated toward zero.
 */
package com.dalmenix.app.utils;

public final class TimeUtils {
    public static long fromMillisToSeconds(long millis) {
        return millis / 1000;
    }

    public static long fromSecondsToMillis(long seconds) {
        return seconds * 1000;
    }
}
