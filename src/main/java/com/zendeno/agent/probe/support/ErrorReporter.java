/*
 * Writes a failure's text through ProbeRecorder.write, then prints its stack trace to standard
 * error.
 */
package com.zendeno.agent.probe.support;

import com.zendeno.agent.probe.context.ProbeRecorder;

/**
 * Reports failures inside the agent without passing them to the application.
 */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(Throwable t) {
        ProbeRecorder.write("internal error: " + t);
        t.printStackTrace();
    }
}
