/*
 * Holds no state: each constant only names one way to show a value.
 */
package com.zendeno.agent.probe.structures;

/**
 * How a custom telemetry value is shown: a count, or a time in nanoseconds.
 */
public enum TelemetryAggregation {
    COUNT,
    TIME
}
