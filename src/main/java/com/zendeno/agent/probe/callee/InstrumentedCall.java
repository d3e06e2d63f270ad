package com.zendeno.agent.probe.callee;

/**
 * Implemented by every generated callee class: the payload and data it was created with.
 */
public interface InstrumentedCall {
    Object __ejt_getPayload();

    Object __ejt_getData();
}
