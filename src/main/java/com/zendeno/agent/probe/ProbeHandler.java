/*
 * Registration fills HANDLERS with the entry, exit and throw hooks under each handler name, and
 * site gives every distinct pair of handler and interception type a stable index that woven code
 * then passes to enter, exit and thrown. At dispatch the site's type becomes a shared adapter
 * object, such as a request invoker, async handler, chat adapter or embedding adapter, which the
 * hook casts back. When no hook exists or a hook fails, dispatch falls back to a neutral result:
 * null from enter and the original value from exit. The class also hands out ids and names for
 * JavaScript call-tree nodes.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.callee.context.web.JettyLoaderContextImpl;
import com.zendeno.agent.probe.ai.AiProbe;
import com.zendeno.agent.probe.ai.ChatAdapter;
import com.zendeno.agent.probe.ai.EmbeddingAdapter;
import com.zendeno.agent.probe.callee.InstrumentedCall;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.servlet.AsyncHandler;
import com.zendeno.agent.probe.servlet.CallArguments;
import com.zendeno.agent.probe.servlet.RequestInvoker;
import com.zendeno.agent.probe.servlet.RequestTiming;
import com.zendeno.agent.probe.servlet.ServletProbe;
import com.zendeno.agent.probe.support.ErrorReporter;
import com.zendeno.agent.util.InterceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The entry points that woven code calls, and the one table from each handler name to its
 * probe's entry, exit and throw hooks. A woven method's site is its handler with the interception
 * type that picks the object the hooks receive. A failure inside a hook never reaches the
 * application.
 */
public final class ProbeHandler {
    /**
     * Written by register and read on every dispatch; registering a name again replaces its hooks.
     */
    private static final Map<String, Hooks> HANDLERS = new ConcurrentHashMap<>();
    /**
     * Indexed by site number and only ever appended to, so an index once returned stays valid;
     * copy-on-write lets dispatch read without the lock that site takes.
     */
    private static final List<Site> SITES = new CopyOnWriteArrayList<>();
    /**
     * Maps a JavaScript node name to its id; the id minus FIRST_METHOD_ID is that name's index in
     * METHOD_NAMES.
     */
    private static final Map<String, Long> METHOD_IDS = new ConcurrentHashMap<>();
    private static final List<String> METHOD_NAMES = new ArrayList<>();
    /**
     * Keeps method ids apart from counter handles, which start at 1; the first id is 1L << 40.
     */
    private static final long FIRST_METHOD_ID = 1L << 40;

    private ProbeHandler() {
    }

    /**
     * The entry hook: (interception object, intercepted object, handed-on arguments), returning
     * the replacement of the callback argument or null.
     */
    private interface Entry {
        Object call(Object type, Object self, Object[] args) throws Throwable;
    }

    /**
     * The exit hook: (returned value, interception object), returning the value to return.
     */
    private interface Exit {
        Object call(Object result, Object type) throws Throwable;
    }

    /**
     * The throw hook only observes the exception and returns nothing.
     */
    private interface Thrown {
        void call(Throwable t) throws Throwable;
    }

    /**
     * Any of the three hooks may be null; dispatch then skips that phase.
     */
    private static final class Hooks {
        final Entry entry;
        final Exit exit;
        final Thrown thrown;

        Hooks(Entry entry, Exit exit, Thrown thrown) {
            this.entry = entry;
            this.exit = exit;
            this.thrown = thrown;
        }
    }

    private static final class Site {
        final String handler;
        final InterceptionType type;

        Site(String handler, InterceptionType type) {
            this.handler = handler;
            this.type = type;
        }
    }

    /**
     * Returns the one site of a handler with an interception type.
     */
    public static synchronized int site(String handler, InterceptionType type) {
        // Linear search under the class lock, so concurrent calls for the same pair still share
        // one index, e.g. the first call for ("servlet", SERVLET) returns 0 and every later one
        // returns 0 again.
        for (int i = 0; i < SITES.size(); i++) {
            if (SITES.get(i).handler.equals(handler) && SITES.get(i).type == type) {
                return i;
            }
        }
        SITES.add(new Site(handler, type));
        return SITES.size() - 1;
    }

    public static Object enter(int site, Object self, Object[] args) {
        try {
            // An unknown site index throws inside the try and ends like a failed hook, returning
            // null.
            Site s = SITES.get(site);
            Hooks hooks = HANDLERS.get(s.handler);
            if (hooks != null && hooks.entry != null) {
                // The hook's result goes back to woven code, for handlers such as "jetty" a
                // replacement argument, otherwise null.
                return hooks.entry.call(typeObject(s.type), self, args);
            }
        } catch (Throwable t) {
            handleThrowable(t);
        }
        return null;
    }

    public static Object exit(Object result, int site) {
        try {
            Site s = SITES.get(site);
            Hooks hooks = HANDLERS.get(s.handler);
            if (hooks != null && hooks.exit != null) {
                // Without an exit hook, or when it throws, the original result is returned
                // unchanged.
                return hooks.exit.call(result, typeObject(s.type));
            }
        } catch (Throwable t) {
            handleThrowable(t);
        }
        return result;
    }

    public static void thrown(Throwable thrown, int site) {
        try {
            Hooks hooks = HANDLERS.get(SITES.get(site).handler);
            if (hooks != null && hooks.thrown != null) {
                // The throw hook receives the exception the intercepted method threw; a failure in
                // the hook itself is only reported.
                hooks.thrown.call(thrown);
            }
        } catch (Throwable t) {
            handleThrowable(t);
        }
    }

    /**
     * The javax and jakarta variants share hooks but get different invoker or handler objects; a
     * type with no case gives null.
     */
    private static Object typeObject(InterceptionType type) {
        switch (type) {
            case SERVLET:
                return RequestInvoker.JAVAX;
            case JAKARTA_SERVLET:
                return RequestInvoker.JAKARTA;
            case SERVLET_ASYNC:
                return AsyncHandler.JAVAX;
            case JAKARTA_SERVLET_ASYNC:
                return AsyncHandler.JAKARTA;
            case JETTY_HANDLER:
                return JettyLoaderContextImpl.INSTANCE;
            case LANG_CHAIN_4J:
                return ChatAdapter.INSTANCE;
            case SPRING_AI:
                return EmbeddingAdapter.INSTANCE;
            default:
                return null;
        }
    }

    private static void handle(String handler, Entry entry, Exit exit, Thrown thrown) {
        HANDLERS.put(handler, new Hooks(entry, exit, thrown));
    }

    /**
     * The lambdas fix the argument layout of each woven site: "servlet" reads args[0] and args[1],
     * "jetty" reads three arguments, and the async handlers cast the intercepted object itself to
     * InstrumentedCall.
     */
    public static void register(ServletProbe p) {
        handle("servlet", (t, s, a) -> { p.enterServlet((RequestInvoker) t, s, a[0], a[1]); return null; },
                (r, t) -> { p.exitServlet((RequestInvoker) t); return r; }, p::throwServlet);
        // Here the entry hook returns enterWrapped's value to woven code, and the exit hook
        // expects a Boolean return value.
        handle("jetty", (t, s, a) -> p.enterWrapped((CallArguments) t, a[0], a[1], a[2]),
                (r, t) -> { p.onMethodExit((Boolean) r); return r; }, p::onThrowable);
        handle("jettySucceeded", (t, s, a) -> { p.handleAsyncCompletion((InstrumentedCall) s); return null; }, null, null);
        handle("jettyFailed", (t, s, a) -> { p.handleAsyncFailure((InstrumentedCall) s, (Throwable) a[0]); return null; }, null, null);
        // startAsync has only an exit hook, which needs the returned value and the AsyncHandler of
        // its site's type.
        handle("startAsync", null, (r, t) -> { p.forwardCall(r, (AsyncHandler) t); return r; }, null);
        handle("asyncComplete", (t, s, a) -> { p.endAsync((InstrumentedCall) s); return null; }, null, null);
        handle("asyncTimeout", (t, s, a) -> { p.finishAsyncListener((InstrumentedCall) s); return null; }, null, null);
        handle("asyncError", (t, s, a) -> { p.handleAsyncResult((InstrumentedCall) s, a[0]); return null; }, null, null);
        handle("asyncStart", (t, s, a) -> { p.dispatchAsyncEvent((InstrumentedCall) s, a[0]); return null; }, null, null);
    }

    /**
     * Hooks with a typed adapter rely on the site's interception type: lc4j handlers cast to
     * ChatAdapter, chatInit through setResponse to EmbeddingAdapter; a mismatch throws
     * ClassCastException, which is reported and treated like a missing hook.
     */
    public static void register(AiProbe p) {
        handle("lc4jEmbedStr", (t, s, a) -> { p.recordInputText((ChatAdapter) t, s, (String) a[0]); return null; },
                (r, t) -> { p.endEmbedding(r, (ChatAdapter) t); return r; }, x -> p.clearPendingInput());
        handle("lc4jEmbedSeg", (t, s, a) -> { p.recordInputValue((ChatAdapter) t, s, a[0]); return null; },
                (r, t) -> { p.endEmbedSegment(r, (ChatAdapter) t); return r; }, x -> p.clearEmbedSegment());
        handle("lc4jEmbedAll", (t, s, a) -> { p.recordInputList((ChatAdapter) t, s, (List<?>) a[0]); return null; },
                (r, t) -> { p.endEmbedAll(r, (ChatAdapter) t); return r; }, x -> p.clearEmbedAll());
        handle("lc4jEmbedRequest", (t, s, a) -> { p.recordInputRequest((ChatAdapter) t, s, a[0]); return null; },
                (r, t) -> { p.endEmbedRequest(r, (ChatAdapter) t); return r; }, x -> p.clearEmbedRequest());
        // For the async and reactive handlers the exit hook's result replaces the method's return
        // value, here the probe's wrapped result.
        handle("lc4jEmbedAsync", (t, s, a) -> { p.recordInputRequestAsync((ChatAdapter) t, s, a[0]); return null; },
                (r, t) -> p.wrapEmbeddingFuture(r, (ChatAdapter) t), x -> p.clearEmbedAsync());
        handle("lc4jChatAsync", (t, s, a) -> { p.recordChatMessages((ChatAdapter) t, s, a[0]); return null; },
                (r, t) -> p.wrapChatFuture(r, (ChatAdapter) t), x -> p.resetChatState());
        // The streaming chat entry hook returns wrapStreamingHandler's result, so woven code can
        // swap in the wrapped handler argument.
        handle("lc4jStreamingChat", (t, s, a) -> p.wrapStreamingHandler((ChatAdapter) t, s, a[0], a[1]),
                (r, t) -> { p.exitStreamingChat(); return r; }, x -> p.throwStreamingChat());
        handle("lc4jStreamingChatResponse", (t, s, a) -> { p.recordStreamingResponse((ChatAdapter) t, s, a[0]); return null; },
                (r, t) -> { p.exitStreamingResponse(); return r; }, x -> p.throwStreamingResponse());
        handle("lc4jStreamingSignal", (t, s, a) -> { p.resetNesting(); return null; },
                (r, t) -> { p.popNesting(); return r; }, x -> p.throwStreamingSignal());
        handle("lc4jReactiveChat", (t, s, a) -> { p.beginChatCall((ChatAdapter) t, s, a[0]); return null; },
                (r, t) -> p.endChatCallWrap(r, (ChatAdapter) t), x -> p.endChatCallCount());
        handle("lc4jChat", (t, s, a) -> { p.recordChatInput((ChatAdapter) t, s, a[0]); return null; },
                (r, t) -> { p.finishChatRecord(r, (ChatAdapter) t); return r; }, x -> p.clearChatRequest());
        handle("chatInit", (t, s, a) -> { p.beginChatPayload((EmbeddingAdapter) t, s); return null; }, null, null);
        handle("embeddingInit", (t, s, a) -> { p.beginEmbeddingPayload((EmbeddingAdapter) t, s); return null; }, null, null);
        handle("bedrockEmbedding", (t, s, a) -> { p.recordBedrockEmbeddingInput((EmbeddingAdapter) t, a[0], a[1]); return null; },
                (r, t) -> { p.finishEmbeddingPayload(r, (EmbeddingAdapter) t); return r; }, x -> p.clearEmbeddingCall());
        handle("postgresEmbedding", (t, s, a) -> { p.recordPostgresEmbeddingInput((EmbeddingAdapter) t, a[0], a[1]); return null; },
                (r, t) -> { p.finishEmbeddingCall(r, (EmbeddingAdapter) t); return r; }, x -> p.clearEmbeddingState());
        handle("setResponse", (t, s, a) -> { p.recordObservationResponse((EmbeddingAdapter) t, s, a[0]); return null; }, null, null);
    }

    public static void handleThrowable(Throwable t) {
        // All dispatch failures end here and are reported, never rethrown.
        ErrorReporter.report(t);
    }

    public static void fillTimingAndId(ProbeContext context, RequestTiming timing) {
        timing.start(context.nextId());
    }

    /**
     * Registers a JavaScript node's name once and returns its method id.
     */
    public static long getJavaScriptMethodId(String context) {
        // computeIfAbsent applies the mapping once per name, and the lock keeps the append and the
        // derived id in step with getMethodName, e.g. the first distinct name gets FIRST_METHOD_ID
        // and the second FIRST_METHOD_ID + 1.
        return METHOD_IDS.computeIfAbsent("JavaScript: " + context, name -> {
            synchronized (METHOD_NAMES) {
                METHOD_NAMES.add(name);
                return FIRST_METHOD_ID + METHOD_NAMES.size() - 1;
            }
        });
    }

    public static String getMethodName(long methodId) {
        synchronized (METHOD_NAMES) {
            // Subtracting FIRST_METHOD_ID gives the list index; an id below FIRST_METHOD_ID gives
            // a negative index and throws.
            return METHOD_NAMES.get((int) (methodId - FIRST_METHOD_ID));
        }
    }

    /**
     * The descriptor under which payloads of the given name are recorded.
     */
    public static String getZendeNoDescriptor(String name) {
        // Interned, so equal names yield the same String instance and can be compared by
        // reference.
        return name.intern();
    }
}
