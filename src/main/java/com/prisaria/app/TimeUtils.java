/*
 * Formats playback positions for display; negative input counts as zero.
 */
package com.prisaria.app;

import java.util.Locale;

final class TimeUtils {
    private TimeUtils() {
    }

    /** A time in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    static String formatTime(int millis) {
        // 3725000 ms is 3725 s, so hours is 1 and the result is "1:02:05"; 65000 ms gives "1:05".
        final int seconds = Math.max(millis, 0) / 1000;
        final int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
