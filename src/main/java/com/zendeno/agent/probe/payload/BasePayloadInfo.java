package com.zendeno.agent.probe.payload;

/**
 * What an event needs to know of the payload it belongs to.
 */
public interface BasePayloadInfo {
    String getDescriptor();
}
