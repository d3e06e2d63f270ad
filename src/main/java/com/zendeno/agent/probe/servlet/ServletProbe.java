/*
 * Servlet and Jetty request probe that times HTTP requests, records them as events and telemetry,
 * and enters HTTP nodes in the call tree. Request entry goes through `enterRequest` or
 * `enterWrapped`. Both increment a per-thread nesting depth in ProbeState, and only the outermost
 * entry calls `startRequest`. That method reads the URI and tracking header, starts timing,
 * resolves a display name with the resolver scripts and pushes call tree nodes. Exit goes through
 * `exitRequest`, `onMethodExit` or `onThrowable` into `finishRequest`, which, once depth falls
 * back to zero, derives the result code, exits all pushed nodes, adds the record and resets the
 * thread state. Requests that go asynchronous hand their timing to an AsyncHandler or
 * AsyncFactory, which later callbacks reach through the `handleAsync*` and listener methods.
 * Configuration lives in static fields shared by every instance, and each lifecycle call is
 * mirrored to the companion delegate.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.AgentFlags;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProfilerSession;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeTracking;
import com.zendeno.agent.probe.ResultCodeCache;
import com.zendeno.agent.probe.callee.InstrumentedCall;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.impl.companion.CompanionProbe;
import com.zendeno.agent.probe.events.ProbeRecord;
import com.zendeno.agent.probe.status.ProbeStatus;
import com.zendeno.agent.probe.structures.ParsedPath;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.scripting.ScriptLoader;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.InterceptionType;
import com.zendeno.agent.util.stack.PendingExits;
import com.zendeno.api.agent.HttpRequest;

import java.util.Arrays;

public class ServletProbe extends HttpProbeBase
{
    /**
     * Ignores the class name and original arguments and rewrites only the bytes. It is registered
     * per script in `setConfiguration`, so the "_Jakarta" twin of a script is produced by
     * JakartaTransformer.
     */
    private static final ScriptLoader.ScriptTransformer JAKARTA_SCRIPT_TRANSFORMER = (className, original, bytes) -> JakartaTransformer.transform(bytes);

    /**
     * Internal class names used as owners of the async listener interception definitions, one per
     * servlet namespace.
     */
    public static final String SERVLET_ASYNC_LISTENER = "com/zendeno/agent/callee/ServletAsyncListener"; //NON-NLS
    public static final String JAKARTA_ASYNC_LISTENER = "com/zendeno/agent/callee/JakartaServletAsyncListener"; //NON-NLS

    public static final String JETTY_CALLBACK = "com/zendeno/agent/callee/JettyCallback"; //NON-NLS

    /**
     * Read once from a system property when the class is initialized.
     */
    public static final boolean DEBUG_SPLITTING = Boolean.getBoolean("zendeno.debugSplitting"); //NON-NLS

    /**
     * A tracking header with this prefix is treated as a JavaScript context id, and any other
     * value is parsed as a ParsedPath (see `startRequest`).
     */
    public static final String CONTEXT_PREFIX = "J1:";

    public static final String PAGE_IMPRESSIONS = "Page Impressions";
    public static final String COMPLETED = "Completed";
    public static final String NOT_FOUND = "Not Found";
    public static final String AVERAGE_DURATION = "Average Request Duration";

    /**
     * Static and shared by every instance; overwritten on each `setConfiguration` that receives a
     * ServletConfiguration.
     */
    public static ResolverMode resolverMode = ResolverMode.PATH;
    public static String[] resolverScriptNames;
    /**
     * Parallel to resolverScriptNames. In SCRIPT_SERVLET mode it holds the "_Jakarta" names, and
     * otherwise it is the same array.
     */
    private static String[] jakartaScriptNames;

    /**
     * Indicates whether this probe is enabled.
     */
    static boolean enabled = false;
    /**
     * Indicates whether HTTP nodes are entered into the call tree for requests.
     */
    public static boolean trackingEnabled = false;
    /**
     * Indicates whether the query string is appended to the recorded request string.
     */
    public static boolean splitRequestStrings = false;
    /**
     * Result type of a completed request.
     */
    public static final int RESULT_COMPLETED = 0;
    /**
     * Result type of a request that ended with an error status.
     */
    public static final int RESULT_ERROR = 1;
    /**
     * Result type of a request that ended with an exception.
     */
    static final int RESULT_EXCEPTION = 2;
    /**
     * Result type of a request that ended with status 404.
     */
    public static final int RESULT_NOT_FOUND = 3;

    /**
     * Field initializers run after the super constructor call returns, so this sees whatever the
     * superclass stored in trackingHeader.
     */
    private final CompanionProbe delegate = new CompanionProbe(trackingHeader);

    public ServletProbe() {
        super("x-ejt-ws-cs", true); //NON-NLS
    }

    public CompanionProbe getDelegate() {
        return delegate;
    }

    @Override
    public ProbeMetaData getMetaData()
    {
        // The numeric result codes 0 to 3 index the custom type names below in the same order.
        // "Errors" counts both RESULT_ERROR and RESULT_EXCEPTION, and the average duration covers
        // all four result codes.
        ProbeMetaData probeMetaData = ProbeMetaData.create("Servlet/JSP").payload(true).events(true).telemetry(true);
        probeMetaData.startTelemetryGroup(PAGE_IMPRESSIONS, true, false);
        probeMetaData.addCountTelemetry(COMPLETED, new int[] { RESULT_COMPLETED }, "pi", true);
        probeMetaData.addCountTelemetry("Errors", new int[] { RESULT_ERROR, RESULT_EXCEPTION }, "pe", true);
        probeMetaData.addCountTelemetry(NOT_FOUND, new int[] { RESULT_NOT_FOUND }, "pn", true);
        probeMetaData.startTelemetryGroup(AVERAGE_DURATION);
        probeMetaData.addAverageDurationTelemetry(AVERAGE_DURATION, new int[] { RESULT_COMPLETED, RESULT_ERROR, RESULT_EXCEPTION, RESULT_NOT_FOUND }, "rd", true);
        probeMetaData.customTypeNames("Completed", "Error", "Exception", "Not Found");
        return probeMetaData;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Joins the base definitions, three Jetty definitions and a servlet set for each
        // namespace. For the Jetty `handle` entry, parameters 0 to 2 (request, response, callback)
        // are passed on, with index 2 marked as the callback.
        return combine(
                super.getInterceptionMethods(),

                new InterceptionDefinition[] {
                        new InterceptionDefinition("org.eclipse.jetty.server.Handler|-org.eclipse.jetty.", "handle", "(Lorg/eclipse/jetty/server/Request;Lorg/eclipse/jetty/server/Response;Lorg/eclipse/jetty/util/Callback;)Z", 68720009234L).handler("jetty").parameterIndexes(new int[] { 0, 1, 2 }).callbackIndex(2).type(InterceptionType.JETTY_HANDLER),
                        new InterceptionDefinition(JETTY_CALLBACK, "succeeded", "()V", 103079297024L).handler("jettySucceeded"),
                        new InterceptionDefinition(JETTY_CALLBACK, "failed", "(Ljava/lang/Throwable;)V", 103079297024L).handler("jettyFailed").parameterIndexes(new int[] { 0 })
                },

                // One for each "javax" type and jakarta type
                createServletDefinitions("javax", InterceptionType.SERVLET_ASYNC, SERVLET_ASYNC_LISTENER),
                createServletDefinitions("jakarta", InterceptionType.JAKARTA_SERVLET_ASYNC, JAKARTA_ASYNC_LISTENER)
        );
    }

    /**
     * Builds six definitions for one namespace: two startAsync overloads and four listener
     * callbacks. For prefix "jakarta" the owner is "jakarta/servlet/ServletRequest" and the no-arg
     * descriptor is "()Ljakarta/servlet/AsyncContext;". Only onError and onStartAsync pass their
     * event argument on.
     */
    private InterceptionDefinition[] createServletDefinitions(String prefix, InterceptionType type, String listenerClass)
    {
        String servletPrefix = prefix + "/servlet/";

        long flags = 137438966800L;
        return new InterceptionDefinition[] {
                new InterceptionDefinition(servletPrefix + "ServletRequest", "startAsync", "()L" + servletPrefix + "AsyncContext;", flags).handler("startAsync").type(type), // NON-NLS
                new InterceptionDefinition(servletPrefix + "ServletRequest", "startAsync", "(L" + servletPrefix + "ServletRequest;L" + servletPrefix + "ServletResponse;)L" + servletPrefix + "AsyncContext;", flags).handler("startAsync").type(type), // NON-NLS
                new InterceptionDefinition(listenerClass, "onComplete", "(L" + servletPrefix + "AsyncEvent;)V", 34359744512L).handler("asyncComplete"), // NON-NLS
                new InterceptionDefinition(listenerClass, "onTimeout", "(L" + servletPrefix + "AsyncEvent;)V", 34359744512L).handler("asyncTimeout"), // NON-NLS
                new InterceptionDefinition(listenerClass, "onError", "(L" + servletPrefix + "AsyncEvent;)V", 34359744512L).handler("asyncError").parameterIndexes(new int[] { 0 }), // NON-NLS
                new InterceptionDefinition(listenerClass, "onStartAsync", "(L" + servletPrefix + "AsyncEvent;)V", 34359744512L).handler("asyncStart").parameterIndexes(new int[] { 0 }) // NON-NLS
        };
    }

    /**
     * Forwards a call to the AsyncListener.
     */
    public void forwardCall(Object asyncContext, AsyncHandler handler) throws ReflectiveOperationException {
        // Acts only while recording, with an actual context, and inside a request on this thread
        // (depth above zero).
        if (contextImpl.isRecording() && asyncContext != null) {
            ProbeState state = getThreadState();
            if (state.depth > 0) {
                // On the first startAsync of a request, the timing is handed to the handler.
                // Clearing state.timing keeps `finishRequest` from computing and recording it on
                // the servlet thread, so the async side owns the record. Later calls forward only
                // when the context is an AsyncFactory.
                if (state.timing != null && state.asyncContext == null) {
                    state.asyncContext = handler.attach(contextImpl, state, asyncContext);
                    state.timing = null;
                } else if (state.asyncContext instanceof AsyncFactory) {
                    ((AsyncFactory) state.asyncContext).forward(handler, asyncContext);
                }
            }
        }
    }

    /**
     * Called for an asynchronous listener callback that carries an event payload.
     */
    public void finishAsyncListener(InstrumentedCall call) throws ReflectiveOperationException
    {
        Object calleePayload = call.__ejt_getPayload();
        // Other payload types are ignored, so the handler fires only for events it created.
        if (calleePayload instanceof AsyncHandler.AsyncHandlerEvent) {
            ((AsyncHandler.AsyncHandlerEvent) calleePayload).fire((AsyncHandler) call.__ejt_getData());
        }
    }

    public void endAsync(InstrumentedCall call)
    {
        ((RequestParameters) call.__ejt_getPayload()).complete();
    }

    public void handleAsyncResult(InstrumentedCall call, Object obj) throws ReflectiveOperationException
    {
        ((AsyncHandler) call.__ejt_getData()).handleResult((RequestParameters) call.__ejt_getPayload(), obj);
    }

    public void dispatchAsyncEvent(InstrumentedCall call, Object obj) throws ReflectiveOperationException
    {
        ((AsyncHandler) call.__ejt_getData()).dispatch(call, obj);
    }

    @Override
    protected boolean isServerProbe() {
        return true;
    }

    @Override
    protected boolean isClientProbe() {
        return false;
    }

    /**
     * Starts the request or increments the nesting counter.
     */
    @Override
    protected void enterRequest(RequestInvoker invoker, Object obj, Object request) {
        ProbeState state = getThreadState();
        // A null target yields type 0, which is outside the tracked set, so the call does nothing.
        // Otherwise the classification is cached per class.
        int type = obj == null ? 0 : classifyRequest(invoker, state, contextImpl, obj.getClass(), request);
        state.setRequestType(type);
        // Same set of types that `finishRequest` checks, which keeps increments and decrements of
        // depth balanced.
        if (type == 1 || type == 2 || type == 5) {
            try {
                // Nested entries such as a filter chain calling a servlet raise depth to 2 or more
                // and do not start a second request; only depth 1 does.
                ++state.depth;
                boolean remoteTracking = isRemoteTracking();
                boolean trackRequest = trackingEnabled || contextImpl.isRecording();
                if (state.depth == 1 && (remoteTracking || trackRequest)) {
                    Class clazz = obj.getClass();
                    if (excludedClasses.contains(clazz.getName())) {
                        // An excluded request still counts depth, but `finishRequest` skips all
                        // recording for it.
                        state.excluded = true;
                    } else {
                        boolean anyContext = contextImpl.isRecording();
                        if (anyContext && AsyncHandler.isEnabled()) {
                            state.asyncContext = invoker.findAsyncContext(request);
                        }
                        // The doResolve flag is true only when no async context was found for this
                        // request.
                        startRequest(invoker, request, trackRequest, remoteTracking, anyContext, state, state.asyncContext == null, null);
                    }
                }
                if (type == 2) {
                    // innerDepth counts nested type 2 entries; `classifyRequest` records a request
                    // name only while it is zero.
                    ++state.innerDepth;
                }
            } catch (Throwable t) {
                // Probe failures are handed to `handleThrowable` so they do not reach the
                // application, and a failure there is only printed.
                try {
                    handleThrowable(t);
                } catch (Throwable t2) {
                    t2.printStackTrace();
                }
            }
        }
    }

    /**
     * Reading the URI or header may fail. Such failures are swallowed, and a null URI skips timing
     * and naming entirely while the header branches below still apply.
     */
    private void startRequest(RequestSource invoker, Object obj, boolean trackRequest, boolean remoteTracking, boolean anyContext, ProbeState state, boolean doResolve, RequestTiming baseTiming) {
        String encoded = null;
        ParsedPath parsedPath = null;
        String javaScriptContext = null;
        try {
            encoded = invoker.getRequestUri(obj);
            String context = invoker.readHeader(obj, trackingHeader);

            if (context != null) {
                if (context.startsWith(CONTEXT_PREFIX)) {
                    javaScriptContext = context;
                } else {
                    parsedPath = ParsedPath.parse(context);
                }
            }
        } catch (Throwable e) {
        }

        // Timing starts only while recording and with no async context. A supplied baseTiming, an
        // AsyncFactory from `enterWrapped`, becomes state.timing so the caller can detect that it
        // was adopted.
        if (encoded != null && trackRequest) {
            RequestTiming timings = null;
            if (anyContext && state.asyncContext == null) {
                if (splitRequestStrings) {
                    // For example, "/shop/cart" with query "id=3" becomes "/shop/cart?id=3", and a
                    // null or blank query adds nothing.
                    state.requestString = encoded + queryPrefix(invoker.getQueryString(obj));
                }
                if (baseTiming == null) {
                    timings = new RequestTiming(null);
                } else {
                    timings = baseTiming;
                }
                state.timing = timings;
                ProbeHandler.fillTimingAndId(contextImpl, timings);
            }
            // Also enters the HTTP call tree nodes. The timing description falls back to the raw
            // URI when no resolved name comes back.
            String alternate = resolveScriptName(invoker, encoded, obj, state, doResolve);
            if (timings != null) {
                timings.setDescription(contextImpl, alternate != null ? alternate : encoded);
            }
        }

        if (javaScriptContext != null) {
            if (AgentFlags.callTreeEnabled) {
                long methodHandle = ProbeHandler.getJavaScriptMethodId(javaScriptContext);
                ZendeNoThreadManager manager = (ZendeNoThreadManager) state.threadManager;
                // The method id is kept in state so `finishRequest` can exit this node at depth
                // zero.
                manager.enterSpecialMethod(methodHandle, 0, doResolve, true);
                state.javaScriptMethodId = methodHandle;
            }
        }

        if (parsedPath != null) {
            if (remoteTracking) {
                // Node type 4 marks the remote call, and its id is kept for the matching exit.
                state.remoteCallId = state.threadManager.enterInterceptionMethod(parsedPath, 4, true, doResolve);
            }
        }
    }

    private static String queryPrefix(String paramString) {
        // For example, "  " gives "" while "a=1" gives "?a=1".
        if (paramString == null || paramString.trim().isEmpty()) return "";
        return "?" + paramString;
    }

    @Override
    protected void exitRequest(Throwable t, boolean normalExit) {
        this.finishRequest(getThreadState(), t, normalExit);
    }

    /**
     * Decrements depth and does all recording only when it returns to zero. `state.reset` in the
     * finally block clears the thread state even when recording throws.
     */
    private void finishRequest(ProbeState state, Throwable t, boolean normalExit) {
        int type = state.getRequestType();
        if (type == 1 || type == 2 || type == 5) {
            if (state.depth > 0) {
                --state.depth;
                if (state.depth == 0) {
                    try {
                        if (!state.excluded) {
                            int resultCode = RESULT_COMPLETED;
                            String messageTitle = null;
                            Object payload = null;

                            if (t != null) {
                                if (state.asyncContext != null) {
                                    // Lets the async side learn of a throwable that ended the
                                    // synchronous part of the request.
                                    state.asyncContext.recordThrowable(t);
                                }
                            }

                            // No timing means either no recording or timing handed to async. Then
                            // no record is created and only the call tree nodes are exited.
                            if (state.timing != null) {
                                state.timing.calculateTime(contextImpl);

                                contextImpl.exitTiming(state.threadManager, state.timing);

                                if (state.requestString != null) {
                                    messageTitle = state.requestString;
                                }

                                if (t != null) {
                                    if (messageTitle == null) {
                                        messageTitle = state.timing.getDescription();
                                    }

                                    // Unwraps one level, so a wrapper exception whose cause is an
                                    // IllegalStateException is reported as the
                                    // IllegalStateException.
                                    if (t.getCause() != null) {
                                        t = t.getCause();
                                    }

                                    payload = t;
                                    // `toString` can run arbitrary code and throw, so the class
                                    // name is used instead.
                                    try {
                                        messageTitle += " (Throwable: " + t.toString() + ")"; //NON-NLS
                                    } catch (Throwable t2) {
                                        messageTitle += " (Throwable: " + t.getClass().getName() + ")"; //NON-NLS
                                    }
                                    resultCode = RESULT_EXCEPTION;
                                } else {
                                    int statusCode = state.statusCode;
                                    // 404 is counted as Not Found with no title suffix. Any other
                                    // status of 400 or above becomes an error titled like "/api/x
                                    // (Status 500)". Lower statuses stay completed.
                                    if (statusCode == 404) {
                                        payload = statusCode;
                                        resultCode = RESULT_NOT_FOUND;
                                    } else if (statusCode >= 400) {
                                        payload = statusCode;
                                        if (messageTitle == null) {
                                            messageTitle = state.timing.getDescription();
                                        }
                                        messageTitle += " (Status " + statusCode + ")"; //NON-NLS
                                        resultCode = RESULT_ERROR;
                                    }
                                }
                            }

                            if (state.remoteCallId != 0L) {
                                state.threadManager.exitInterceptionMethod(state.remoteCallId, payload, normalExit);
                            }
                            if (state.javaScriptMethodId != 0L) {
                                state.threadManager.exitInterceptionMethod(state.javaScriptMethodId, payload, normalExit);
                            }
                            // Exits every HTTP node pushed by `startHttpSpan`. If any exit reports
                            // false, the result is downgraded to completed.
                            PendingExits pending = state.pendingExits;
                            while (!pending.isEmpty()) {
                                if (!state.threadManager.exitInterceptionMethod(pending.pop(0L), payload, normalExit)) {
                                    resultCode = RESULT_COMPLETED;
                                }
                            }

                            if (state.timing != null) {
                                ProbeRecord pr = contextImpl.createRecord(state.threadManager, state.timing, resultCode, null);
                                if (messageTitle != null) {
                                    pr.setTitle(contextImpl, messageTitle);
                                }
                                contextImpl.addRecord(state.threadManager, pr);
                            }
                        }
                    } finally {
                        state.reset();
                    }
                }
            }

            // Runs on every tracked exit, independent of whether the outer request finished.
            if (type == 2 && state.innerDepth > 0) {
                --state.innerDepth;
            }
        }
    }

    /**
     * The first sight of a class is classified and cached. If it is type 2 outside any inner
     * request, its name is also recorded. Later calls return only the cached code.
     */
    private int classifyRequest(RequestInvoker invoker, ProbeState threadState, ProbeContext context, Class clazz, Object request) {
        ResultCodeCache cache = context.getResultCodeCache();
        Integer cached = cache.get(clazz);
        if (cached == null) {
            int result = cache.classify(invoker.isJakarta(), clazz);
            cache.put(clazz, result);

            if (request != null && result == 2 && threadState.innerDepth == 0) {
                recordRequestName(invoker, cache, clazz, request);
            }
            return result;
        } else {
            return cached;
        }
    }

    private void recordRequestName(RequestInvoker invoker, ResultCodeCache cache, Class clazz, Object request)
    {
        if (request != null) {
            try {
                String name = invoker.describeRequest(request);
                if (name != null) {
                    cache.putName(clazz, name, 2);
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Resolves the request name, with the resolver scripts if configured, and enters the HTTP call tree nodes.
     */
    private String resolveScriptName(RequestSource source, String requestString, Object request, ProbeState state, boolean doResolve)
    {
        // Returns the name used as the timing description, or null when scripts produced no name
        // or an unexpected failure occurred.
        String resolved = null;
        try {
            String[] resolverScriptNames = ServletProbe.resolverScriptNames;

            // Fast path
            if (resolverMode == ResolverMode.PATH || resolverMode == ResolverMode.SCRIPT_SERVLET && !source.supportsScripts() || resolverScriptNames == null || resolverScriptNames.length == 0) {
                startHttpSpan(requestString, 1, state, doResolve);
                resolved = requestString;
            } else {
                RequestResolverScript[] scripts = getResolverScripts(source, request);
                if (scripts == null) {
                    startHttpSpan(requestString, 1, state, doResolve);
                    resolved = requestString;
                } else {
                    boolean anyScriptReturned = false;

                    StringBuilder allNames = null;
                    for (int i = 0; i < scripts.length; i++) {
                        try {
                            RequestResolverScript script = scripts[i];
                            // Each script that returns a name gets its own node type 0x14 + i, so
                            // the second script uses 0x15 (21).
                            String scriptResolved = script.getName(ProfilerSession.current(), state.getHttpRequest(source, request, requestString, resolverMode));
                            anyScriptReturned = true;
                            if (scriptResolved != null) {
                                startHttpSpan(scriptResolved, 0x14 + i, state, doResolve);

                                // With several scripts the names are tab-joined, e.g. "a\tb". With
                                // one script its name is used directly.
                                if (scripts.length > 1) {
                                    if (allNames == null) {
                                        allNames = new StringBuilder(scriptResolved);
                                    } else {
                                        allNames.append('\t').append(scriptResolved);
                                    }
                                } else {
                                    resolved = scriptResolved;
                                }
                            }
                        } catch (Throwable t3) {
                            // Printed only when the system property zendeno.debugSplitting is
                            // true.
                            if (DEBUG_SPLITTING) {
                                t3.printStackTrace();
                            }
                        }
                    }
                    if (allNames != null) {
                        resolved = allNames.toString();
                    } else {
                        // anyScriptReturned is set whenever `getName` returned, even with null. So
                        // the raw URI fallback applies only when every script threw, while
                        // all-null results leave resolved null and enter no node.
                        if (!anyScriptReturned && scripts.length > 0) {
                            startHttpSpan(requestString, 1, state, doResolve);
                            resolved = requestString;
                        }
                    }
                }
            }
        } catch (Throwable t2) {
        }

        return resolved;
    }

    private RequestResolverScript[] getResolverScripts(RequestSource source, Object request)
    {
        // Jakarta sources use the "_Jakarta" script names so the loaded scripts reference jakarta
        // servlet types.
        if (source.isJakarta()) {
            return source.getScripts(jakartaScriptNames, resolverMode);
        } else {
            return source.getScripts(resolverScriptNames, resolverMode);
        }
    }

    private void startHttpSpan(String resolved, int type, ProbeState state, boolean doResolve)
    {
        // Nodes are entered only when tracking is enabled. Each handle is pushed so
        // `finishRequest` can exit it in turn.
        if (resolved != null && trackingEnabled) {
            long methodHandle = state.threadManager.enterInterceptionMethod("HTTP: " + resolved, type, true, doResolve);
            state.pendingExits.push(methodHandle);
        }
    }

    /**
     * Forces request type 1. When recording and no async context exists, it offers a new
     * AsyncFactory as base timing, and it returns the possibly wrapped callback.
     */
    public Object enterWrapped(CallArguments source, Object request, Object response, Object result) {
        ProbeState state = getThreadState();
        state.setRequestType(1);
        try {
            ++state.depth;
            boolean remoteTracking = isRemoteTracking();
            boolean trackRequest = trackingEnabled || contextImpl.isRecording();
            if (state.depth == 1 && (remoteTracking || trackRequest)) {
                boolean anyContext = contextImpl.isRecording();
                AsyncFactory factory = null;
                if (anyContext) {
                    if (AsyncHandler.isEnabled()) {
                        state.asyncContext = source.lookupAsyncContext(request);
                    }
                    if (state.asyncContext == null) {
                        factory = new AsyncFactory(contextImpl, source, request, response);
                    }
                }
                startRequest(source, request, trackRequest, remoteTracking, anyContext, state, false, factory);
                // True only if `startRequest` reached its timing branch (URI read and tracking
                // active). Only then is the callback wrapped so the factory sees completion, and
                // the factory becomes the async context.
                if (factory != null && state.timing == factory) {
                    result = source.wrapCallback(result, factory);
                    factory.setRequestString(state.requestString);
                    state.asyncContext = factory;
                }
            }
        } catch (Throwable t) {
            try {
                handleThrowable(t);
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
        }

        return result;
    }

    public void onMethodExit(boolean normalExit) {
        AsyncFactory factory = null;
        try {
            ProbeState state = getThreadState();
            boolean closeRequest = true;
            Throwable t = null;
            // For an AsyncFactory timing: an abnormal exit aborts it, and a started async drops
            // the timing so nothing is recorded now. Otherwise status and throwable come from the
            // factory and it is released after `finishRequest`. With any other async context the
            // exit is treated as abnormal.
            if (state.depth == 1) {
                if (state.timing instanceof AsyncFactory) {
                    factory = (AsyncFactory) state.timing;
                    if (!normalExit) {
                        state.timing = null;
                        factory.abort();
                    } else if (factory.isAsyncStarted()) {
                        state.timing = null;
                    } else {
                        closeRequest = false;
                        state.statusCode = factory.getStatus();
                        t = factory.getThrowable();
                    }
                } else if (state.asyncContext != null) {
                    normalExit = false;
                }
            }
            finishRequest(state, t, normalExit);
            if (!closeRequest) {
                factory.release();
            }
        } catch (Throwable t2) {
            try {
                handleThrowable(t2);
            } catch (Throwable t3) {
                t3.printStackTrace();
            }
        }
    }

    public void onThrowable(Throwable t) {
        try {
            ProbeState state = getThreadState();
            boolean closeRequest = true;
            AsyncFactory factory = null;
            // Marks the factory failed before `finishRequest` records the throwable, then releases
            // it afterwards.
            if (state.depth == 1) {
                if (state.timing instanceof AsyncFactory) {
                    closeRequest = false;
                    factory = (AsyncFactory) state.timing;
                    factory.markFailed();
                }
            }
            finishRequest(state, t, false);
            if (!closeRequest) {
                factory.release();
            }
        } catch (Throwable t2) {
            try {
                handleThrowable(t2);
            } catch (Throwable t3) {
                t3.printStackTrace();
            }
        }
    }

    public void handleAsyncCompletion(InstrumentedCall call) throws ReflectiveOperationException {
        ((AsyncFactory) call.__ejt_getPayload()).callbackCompleted(null);
    }

    public void handleAsyncTimeout(InstrumentedCall call) throws ReflectiveOperationException {
        ((AsyncFactory) call.__ejt_getPayload()).handleCallback();
    }

    public void handleAsyncFailure(InstrumentedCall call, Throwable throwable) throws ReflectiveOperationException {
        ((AsyncFactory) call.__ejt_getPayload()).callbackCompleted(throwable);
    }

    public void handleAsyncStart(InstrumentedCall call) throws ReflectiveOperationException {
        ((AsyncFactory) call.__ejt_getPayload()).handleCallback();
    }

    /**
     * All or nothing: any load failure prints a message and returns null, so a partly filled array
     * is never returned. A null input also gives null.
     */
    public static RequestResolverScript[] loadScripts(String[] scripts, ClassLoader classLoader)
    {
        if (scripts == null) {
            return null;
        }
        try {
            RequestResolverScript[] resolverScripts = new RequestResolverScript[scripts.length];
            for (int i = 0; i < scripts.length; i++) {
                resolverScripts[i] = (RequestResolverScript) ScriptLoader.loadScript(scripts[i], classLoader);
            }
            return resolverScripts;
        } catch (Throwable t) {
            System.err.println("ZendeNo> Could not load scripts " + Arrays.toString(scripts));
            t.printStackTrace();
            return null;
        }
    }

    public static void setTrackingEnabled(boolean newValue) {
        // Turning tracking off is always allowed, but turning it on only works while the probe is
        // enabled.
        if (enabled || !newValue) {
            trackingEnabled = newValue;
        }
    }

    @Override
    public void setConfiguration(ProbeConfiguration probeConfigurationBase, ProbeStatus status, boolean hasTracking)
    {
        // Base configuration is applied first, and the servlet fields change only for a
        // ServletConfiguration.
        super.setConfiguration(probeConfigurationBase, status, hasTracking);

        if (probeConfigurationBase instanceof ServletConfiguration) {
            ServletConfiguration servletConfiguration = (ServletConfiguration) probeConfigurationBase;
            enabled = servletConfiguration.isEnabled();
            splitRequestStrings = servletConfiguration.isSplitRequestStrings();
            resolverMode = servletConfiguration.getResolverMode();
            resolverScriptNames = servletConfiguration.getResolverScripts();

            if (resolverScriptNames != null && resolverMode == ResolverMode.SCRIPT_SERVLET) {
                // In SCRIPT_SERVLET mode each script "Foo" gets a twin "Foo_Jakarta" built by the
                // transformer. In other modes the Jakarta side reuses the same names.
                String[] jakartaNames = new String[resolverScriptNames.length];
                for (int i = 0; i < jakartaNames.length; i++) {
                    jakartaNames[i] = resolverScriptNames[i] + JakartaTransformer.JAKARTA_SUFFIX;
                    ScriptLoader.registerTransformed(resolverScriptNames[i], jakartaNames[i], JAKARTA_SCRIPT_TRANSFORMER);
                }
                jakartaScriptNames = jakartaNames;
            } else {
                jakartaScriptNames = resolverScriptNames;
            }
        }

        // A DISABLED status overrides the configured flag, and tracking then follows the global
        // call tree flag only while the probe is enabled.
        if (status == ProbeStatus.DISABLED) {
            enabled = false;
        }

        if (!enabled) {
            trackingEnabled = false;
        }
        else {
            trackingEnabled = AgentFlags.callTreeEnabled;
        }

        // The delegate receives the same configuration after this probe's own state is set.
        delegate.setConfiguration(probeConfigurationBase, status, hasTracking);
    }

    @Override
    public ProbeTracking tracking(boolean hasPayloadTracking, boolean[] methodTracking, int callLimit)
    {
        // The delegate is updated before the superclass, and the superclass's tracking result is
        // what is returned.
        delegate.tracking(hasPayloadTracking, methodTracking, callLimit);
        return super.tracking(hasPayloadTracking, methodTracking, callLimit);
    }

    @Override
    public void setRecording(boolean startRecording, boolean stopRecording, boolean hasRecorder)
    {
        delegate.setRecording(startRecording, stopRecording, hasRecorder);
        super.setRecording(startRecording, stopRecording, hasRecorder);
    }

    @Override
    public void setContext(ProbeContext probeContext)
    {
        delegate.setContext(probeContext);
        super.setContext(probeContext);
    }

    @Override
    public void setRecorder(ProbeRecorder recorder)
    {
        delegate.setRecorder(recorder);
        super.setRecorder(recorder);
    }

    /**
     * Exposes an intercepted request to the resolver scripts.
     */
    public static class RequestAdapter implements HttpRequest
    {
        /**
         * Compared by identity, so a null query (meaning none) can be cached as a real value
         * distinct from "not yet fetched".
         */
        private static final String UNFETCHED_QUERY = "__zendeno_unknown_query";

        private RequestSource source;
        private Object requestObject;
        private String requestUri;
        private String requestString;
        private String queryString;
        private String method;

        private final Object[] headerArgs = new Object[1];

        /**
         * Resets every cached value so one adapter can be rebound to another request.
         */
        public void bind(RequestSource source, Object requestObject, String requestUri)
        {
            this.source = source;
            this.requestObject = requestObject;
            this.requestUri = requestUri;
            this.requestString = null;
            this.queryString = UNFETCHED_QUERY;
            this.method = null;
        }

        @Override
        public String getRequestURI()
        {
            return requestUri;
        }

        @Override
        public String getQueryString()
        {
            if (queryString == UNFETCHED_QUERY) {
                queryString = source.getQueryString(requestObject);
            }
            return queryString;
        }

        @Override
        public String getRequestString()
        {
            // Built lazily and cached: "/a" with query "x=1" gives "/a?x=1", and a null query
            // gives "/a" alone.
            if (requestString == null) {
                String queryString = getQueryString();
                if (queryString == null) {
                    requestString = requestUri;
                } else {
                    requestString = requestUri + "?" + queryString; //NON-NLS
                }
            }

            return requestString;
        }

        @Override
        public String getMethod()
        {
            if (method == null) {
                method = source.getMethod(requestObject);
            }
            return method;
        }

        @Override
        public String getHeader(String name)
        {
            // Reuses one single-element argument array for each header lookup instead of
            // allocating a new one.
            headerArgs[0] = name;
            return source.invokeGetHeader(requestObject, headerArgs);
        }

        @Override
        public Object getRequestObject() {
            return requestObject;
        }
    }

    public static class ResolverConfig
    {
        final int mode;
        final String[] scriptNames;

        public ResolverConfig(int mode, String[] scriptNames) {
            this.mode = mode;
            this.scriptNames = scriptNames;
        }
    }
}
