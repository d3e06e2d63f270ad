package com.zendeno.agent.probe.impl.companion;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.status.ProbeStatus;

/**
 * The companion of an HTTP server probe: it follows the same lifecycle, with the same tracking
 * header. This agent records nothing through it.
 */
public class CompanionProbe {
    private final String trackingHeader;
    private ProbeStatus status;
    private boolean remoteTracking;
    private boolean recording;
    private ProbeContext context;
    private ProbeRecorder recorder;

    public CompanionProbe(String trackingHeader) {
        this.trackingHeader = trackingHeader;
    }

    public void setConfiguration(ProbeConfiguration configuration, ProbeStatus status, boolean hasTracking) {
        this.status = status;
    }

    public void tracking(boolean remoteTracking, boolean[] methodTracking, int callLimit) {
        this.remoteTracking = remoteTracking;
    }

    public void setRecording(boolean recordPayload, boolean recordEvent, boolean recordForTelemetry) {
        this.recording = recordPayload;
    }

    public void setContext(ProbeContext context) {
        this.context = context;
    }

    public void setRecorder(ProbeRecorder recorder) {
        this.recorder = recorder;
    }
}
