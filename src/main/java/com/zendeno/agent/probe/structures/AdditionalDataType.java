/*
 * Kinds accepted by ProbeMetaData.addAdditionalData, which keeps only each value's name.
 */
package com.zendeno.agent.probe.structures;

/**
 * The kind of an additional event value.
 */
public enum AdditionalDataType {
    MODEL_INSTRUCTIONS,
    INT_COUNT
}
