/*
 * Declares the Servlet.service and Filter.doFilter hooks for both javax and jakarta, and routes
 * their entry, exit and throw to a subclass's enterRequest and exitRequest. All hooks on one
 * thread share a single ProbeState, so the nested filters and servlets of one request see the same
 * depth, response and status. At exit, the outermost call reads the response status into that
 * state before exitRequest runs, so the subclass can use it.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeTracking;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.InterceptionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The base of HTTP server probes: javax and jakarta Servlet and Filter calls, with the per-thread
 * request state that their hooks share.
 */
public abstract class HttpProbeBase extends ProbeTracking {
    /**
     * The request header that carries a remote caller's tracking path.
     */
    protected final String trackingHeader;
    /**
     * Names of servlet and filter classes that are counted but never recorded.
     */
    protected final Set<String> excludedClasses = new HashSet<>();
    /**
     * Created on a thread's first request and reused for every later request on that thread.
     */
    private final ThreadLocal<ProbeState> threadState = ThreadLocal.withInitial(ProbeState::new);

    protected HttpProbeBase(String trackingHeader, boolean supportsEvents) {
        super(supportsEvents);
        this.trackingHeader = trackingHeader;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return combine(servletDefinitions("javax", InterceptionType.SERVLET), servletDefinitions("jakarta", InterceptionType.JAKARTA_SERVLET)); //NON-NLS
    }

    private static InterceptionDefinition[] servletDefinitions(String prefix, InterceptionType type) {
        // For prefix javax, the service descriptor becomes
        // (Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V. Parameter indexes 0
        // and 1 pass the request and the response to the handler.
        String request = "L" + prefix + "/servlet/ServletRequest;L" + prefix + "/servlet/ServletResponse;";
        return new InterceptionDefinition[] {
                new InterceptionDefinition(prefix + "/servlet/Servlet", "service", "(" + request + ")V", 0L)
                        .handler("servlet").parameterIndexes(new int[] { 0, 1 }).type(type),
                new InterceptionDefinition(prefix + "/servlet/Filter", "doFilter", "(" + request + "L" + prefix + "/servlet/FilterChain;)V", 0L)
                        .handler("servlet").parameterIndexes(new int[] { 0, 1 }).type(type)
        };
    }

    /**
     * Concatenates the arrays in argument order; empty arrays add nothing.
     */
    protected static InterceptionDefinition[] combine(InterceptionDefinition[]... definitions) {
        List<InterceptionDefinition> all = new ArrayList<>();
        for (InterceptionDefinition[] part : definitions) {
            all.addAll(Arrays.asList(part));
        }
        return all.toArray(new InterceptionDefinition[0]);
    }

    protected ProbeState getThreadState() {
        return threadState.get();
    }

    protected boolean isRemoteTracking() {
        return remoteTracking;
    }

    protected static void handleThrowable(Throwable t) {
        ProbeHandler.handleThrowable(t);
    }

    protected abstract boolean isServerProbe();

    protected abstract boolean isClientProbe();

    protected abstract void enterRequest(RequestInvoker invoker, Object obj, Object request);

    protected abstract void exitRequest(Throwable t, boolean normalExit);

    /**
     * Entry hook of Servlet.service and Filter.doFilter. The outermost call keeps the response,
     * whose status its exit reads.
     */
    public void enterServlet(RequestInvoker invoker, Object servlet, Object request, Object response) {
        // enterRequest runs first, so depth already counts this call when it is checked.
        enterRequest(invoker, servlet, request);
        ProbeState state = getThreadState();
        // The null check keeps a response already taken for the request from being replaced.
        if (state.depth == 1 && state.response == null) {
            state.response = response;
        }
    }

    public void exitServlet(RequestInvoker invoker) {
        ProbeState state = getThreadState();
        // The status is read while depth is still 1, before exitRequest unwinds it. A failing read
        // is reported and statusCode keeps its earlier value.
        if (state.depth == 1 && state.response != null) {
            try {
                state.statusCode = invoker.getStatus(state.response);
            } catch (Throwable t) {
                handleThrowable(t);
            }
        }
        exitRequest(null, true);
    }

    public void throwServlet(Throwable t) {
        // A throwing call skips the status read and exits as abnormal.
        exitRequest(t, false);
    }
}
