/*
 * Units for ProbeMetaData.addAdditionalPayloadMetric, which keeps only each metric's name.
 */
package com.zendeno.agent.probe.structures;

/**
 * The unit of an additional payload metric.
 */
public enum PayloadMetricType {
    TOKENS
}
