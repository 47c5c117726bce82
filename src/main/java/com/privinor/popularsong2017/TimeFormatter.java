package com.privinor.popularsong2017;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 83000 gives "1:23". Negative times read 0:00.
     */
    static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;

        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
