/*
 * Holds one thread's servlet request state and is reused from request to request. reset clears the
 * per-request values. It keeps depth, innerDepth, requestType, the thread manager, the pending
 * exits and the request adapter.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.util.stack.PendingExits;
import com.zendeno.api.agent.HttpRequest;

/**
 * The servlet probe's state of the request running on one thread.
 */
public class ProbeState {
    public int depth;
    public int innerDepth;
    public RequestTiming timing;
    public RequestParameters asyncContext;
    public boolean excluded;
    public String requestString;
    /**
     * Captured once, when the state is created on its thread.
     */
    public final ProbeThreadManager threadManager = ZendeNoThreadManager.current();
    public long javaScriptMethodId;
    public long remoteCallId;
    public int statusCode;
    public final PendingExits pendingExits = new PendingExits();
    /**
     * The response of the outermost servlet call, read for its status at exit.
     */
    Object response;
    private int requestType;
    private final ServletProbe.RequestAdapter httpRequest = new ServletProbe.RequestAdapter();

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public int getRequestType() {
        return requestType;
    }

    /**
     * Binds the request to the one adapter of this thread, which the scripts see.
     */
    public HttpRequest getHttpRequest(RequestSource source, Object request, String requestUri, ResolverMode mode) {
        // The same adapter is rebound on every call, so a reference kept from an earlier call now
        // reads the new request.
        httpRequest.bind(source, request, requestUri);
        return httpRequest;
    }

    public void reset() {
        timing = null;
        asyncContext = null;
        excluded = false;
        requestString = null;
        javaScriptMethodId = 0L;
        remoteCallId = 0L;
        statusCode = 0;
        response = null;
    }
}
