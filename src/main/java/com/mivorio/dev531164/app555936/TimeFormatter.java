package com.mivorio.dev531164.app555936;

/**
 * Formats player positions and durations.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss" (minutes keep counting past the hour: 3,725,000 gives "62:05"). */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int secs = seconds % 60;
        return (seconds / 60) + (secs < 10 ? ":0" : ":") + secs;
    }
}
