/*
 * Declares what the session needs from a probe: metadata and interception definitions for weaving,
 * the setup calls that ProfilerSession makes once per probe (recorder, context, configuration,
 * tracking and recording), and fillTelemetryData for sampling.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.status.ProbeStatus;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.util.InterceptionDefinition;

/**
 * A probe: what it weaves, what it records and the lifecycle calls that the session makes.
 */
public interface Probe {
    ProbeMetaData getMetaData();

    InterceptionDefinition[] getInterceptionMethods();

    /**
     * Fills the custom telemetry values, in the order that the meta data declares them.
     */
    void fillTelemetryData(ProbeContext context, long[] telemetryData);

    void setConfiguration(ProbeConfiguration configuration, ProbeStatus status, boolean hasTracking);

    /**
     * Returns a ProbeTracking so the call can be chained; ProfilerSession passes null method
     * tracking and a limit of 0.
     */
    ProbeTracking tracking(boolean remoteTracking, boolean[] methodTracking, int callLimit);

    void setRecording(boolean recordPayload, boolean recordEvent, boolean recordForTelemetry);

    void setContext(ProbeContext context);

    void setRecorder(ProbeRecorder recorder);
}
