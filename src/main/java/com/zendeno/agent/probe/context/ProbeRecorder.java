package com.zendeno.agent.probe.context;

import java.util.Locale;

/**
 * Writes what the probes record as lines on standard error, each starting with "ZendeNo> ".
 * The lines stand in for the profiling front end, which this agent does not include.
 */
public class ProbeRecorder {
    public static final String PREFIX = "ZendeNo> "; //NON-NLS

    public static void write(String line) {
        System.err.println(PREFIX + line);
    }

    /**
     * Nanoseconds as milliseconds with one decimal, e.g. "12.5 ms".
     */
    public static String formatTime(long nanos) {
        return String.format(Locale.US, "%.1f ms", nanos / 1e6);
    }

    public void record(String line) {
        write(line);
    }
}
