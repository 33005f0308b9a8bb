package com.lorvivex.whistlesoundsoffline;

import java.util.Locale;

/**
 * Playback times as text: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A negative time shows as 0:00. */
    public static String format(int ms) {
        // Whole seconds, truncated: 3,725,999 ms is 3725 s, shown as 1:02:05.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        // Locale.US keeps ASCII digits whatever the device locale.
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
