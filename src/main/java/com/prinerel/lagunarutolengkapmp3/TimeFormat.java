package com.prinerel.lagunarutolengkapmp3;

/**
 * Formats a time in milliseconds as "m:ss", for example 185000 gives "3:05".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
