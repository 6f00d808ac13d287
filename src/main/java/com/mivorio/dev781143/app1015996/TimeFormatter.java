/*
 * Turns a millisecond position or duration into a clock-style string for display.
 */
package com.mivorio.dev781143.app1015996;

import java.util.Locale;

/**
 * Formats playback times: m:ss, and h:mm:ss from one hour up.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Formats a time in milliseconds, e.g. 65000 gives "1:05" and 3723000 gives "1:02:03". */
    public static String format(int millis) {
        // Integer division drops the milliseconds, so 59999 gives "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Taken modulo 60 because whole hours are shown separately: 3723 s gives 62 minutes, of
        // which 2 remain.
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
