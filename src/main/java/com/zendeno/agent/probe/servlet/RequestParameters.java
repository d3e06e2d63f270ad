package com.zendeno.agent.probe.servlet;

/**
 * A request that outlives the call that started it. It is kept as the request attribute
 * AsyncHandler.REQUEST_ATTRIBUTE_PARAMETERS, so that a later dispatch of the same request is not
 * recorded again.
 */
public interface RequestParameters {
    /**
     * Records the request, once.
     */
    void complete();

    /**
     * Keeps a throwable of a later dispatch for the record.
     */
    void recordThrowable(Throwable t);
}
