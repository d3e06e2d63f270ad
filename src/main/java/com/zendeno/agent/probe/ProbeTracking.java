/*
 * Base class for probes that stores what the session sets: context, recorder, remote tracking and
 * recording switches, while leaving telemetry and configuration empty for subclasses to override.
 * Its nested TrackedState counts nesting depth per state so that only the outermost intercepted
 * call owns a payload. The script debug switch is read once from the zendeno.debugScripts system
 * property when the class loads.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.status.ProbeStatus;

/**
 * The state that the session sets on every probe: its context, recorder and recording flags.
 */
public abstract class ProbeTracking implements Probe {
    private static final boolean DEBUG_USER_SCRIPTS = Boolean.getBoolean("zendeno.debugScripts"); //NON-NLS

    /**
     * Fixed by the subclass constructor; caps event recording whatever setRecording asks for.
     */
    private final boolean supportsEvents;
    /**
     * Null until the session calls setContext.
     */
    protected ProbeContext contextImpl;
    protected ProbeRecorder recorder;
    protected boolean recording;
    protected boolean eventRecording;
    protected boolean remoteTracking;

    protected ProbeTracking(boolean supportsEvents) {
        this.supportsEvents = supportsEvents;
    }

    protected boolean isDebugUserScripts() {
        return DEBUG_USER_SCRIPTS;
    }

    @Override
    public void fillTelemetryData(ProbeContext context, long[] telemetryData) {
    }

    @Override
    public void setConfiguration(ProbeConfiguration configuration, ProbeStatus status, boolean hasTracking) {
        // Each probe reads its own configuration subclass.
    }

    @Override
    public ProbeTracking tracking(boolean remoteTracking, boolean[] methodTracking, int callLimit) {
        // Only the remote flag is kept; method tracking and call limit are ignored.
        this.remoteTracking = remoteTracking;
        return this;
    }

    @Override
    public void setRecording(boolean recordPayload, boolean recordEvent, boolean recordForTelemetry) {
        recording = recordPayload;
        // E.g. setRecording(true, true, true) on a probe built with supportsEvents false leaves
        // eventRecording false; the telemetry flag is not stored.
        eventRecording = recordEvent && supportsEvents;
    }

    @Override
    public void setContext(ProbeContext context) {
        contextImpl = context;
    }

    @Override
    public void setRecorder(ProbeRecorder recorder) {
        this.recorder = recorder;
    }

    public boolean isRecording() {
        return recording;
    }

    public ProbeRecorder getRecorder() {
        return recorder;
    }

    /**
     * The per-thread state of a probe whose calls nest: only the outermost call pushes a payload,
     * and only its exit takes it back.
     */
    public static class TrackedState<T> {
        /**
         * Number of enters not yet matched by an exit.
         */
        protected int depth;
        /**
         * Captured at construction, so it is the manager of the thread that creates the state.
         */
        public final ProbeThreadManager threadManager = ZendeNoThreadManager.current();
        public T currentPayload;

        /**
         * The tracking argument is not used.
         */
        protected TrackedState(ProbeTracking tracking) {
        }

        public boolean enter() {
            // True only for the first of nested enters, e.g. depths 1, 2, 3 give true, false,
            // false, so only the outermost call pushes a payload.
            return ++depth == 1;
        }

        public void push(T payload) {
            currentPayload = payload;
        }

        /**
         * Returns the payload when the outermost call exits, otherwise null. An exit without an
         * enter, as when recording started during the call, changes nothing.
         */
        public T exit(ProbeTracking tracking) {
            // With depth 2 the first exit drops to 1 and returns null; the second drops to 0 and
            // hands back the payload, clearing it so the next outermost call starts empty.
            if (depth == 0 || --depth > 0) {
                return null;
            }
            T payload = currentPayload;
            currentPayload = null;
            return payload;
        }
    }
}
