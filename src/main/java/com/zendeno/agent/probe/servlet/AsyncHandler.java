/*
 * Moves the timing of a servlet request that started async processing from the request thread to a
 * listener on its async context. attach wraps the thread's timing in an AsyncRequest, registers a
 * generated listener for it and stores it as a request attribute, where
 * RequestInvoker.findAsyncContext finds it on later dispatches. The listener's hooks call
 * handleResult on error, dispatch on a new async cycle, and the payload's complete or fire.
 * AsyncRequest records once, whichever of these ends the request first. There is one instance per
 * namespace, and each caches its generated listener per class loader.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.probe.callee.InstrumentedCall;
import com.zendeno.agent.probe.codegen.RegisteredProbe;
import com.zendeno.agent.probe.codegen.ServletConfiguration;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Follows javax or jakarta servlet requests that start async processing: a generated async
 * listener, whose methods the servlet probe hooks, records the request when it completes, times
 * out or fails.
 */
public class AsyncHandler {
    public static final String REQUEST_ATTRIBUTE_PARAMETERS = "com.zendeno.servlet.async"; //NON-NLS
    public static final AsyncHandler JAVAX = new AsyncHandler("javax", ServletProbe.SERVLET_ASYNC_LISTENER); //NON-NLS
    public static final AsyncHandler JAKARTA = new AsyncHandler("jakarta", ServletProbe.JAKARTA_ASYNC_LISTENER); //NON-NLS

    /**
     * Volatile because initialize sets it on one thread and request threads read it without a
     * lock.
     */
    private static volatile boolean enabled;

    private final String prefix;
    private final String listenerClassName;
    /**
     * Keyed by the container's AsyncListener class, so each class loader gets its own generated
     * listener, and weak keys let an unloaded loader's entry go. Guarded by the lock of
     * createListener.
     */
    private final Map<Class<?>, RegisteredProbe> listenerProbes = new WeakHashMap<>();

    private AsyncHandler(String prefix, String listenerClassName) {
        this.prefix = prefix;
        this.listenerClassName = listenerClassName;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Turns on the following of async requests.
     */
    public static void initialize() {
        enabled = true;
    }

    /**
     * Takes over the request's timing from the thread: the returned request is recorded by the
     * listener added to the async context.
     */
    public RequestParameters attach(ProbeContext context, ProbeState state, Object asyncContext) throws ReflectiveOperationException {
        // The response comes from the async context. When state.timing is null, the resulting
        // AsyncRequest never records.
        AsyncRequest asyncRequest = new AsyncRequest(context, state.timing, state.requestString, ReflectionUtil.call(asyncContext, "getResponse"));
        addListener(asyncContext, createListener(asyncContext, asyncRequest));
        // Set after the listener is in place; findAsyncContext reads it back when the same request
        // is dispatched again.
        ReflectionUtil.call(ReflectionUtil.call(asyncContext, "getRequest"), "setAttribute", new Class<?>[] { String.class, Object.class },
                REQUEST_ATTRIBUTE_PARAMETERS, asyncRequest);
        return asyncRequest;
    }

    /**
     * The listener's onError: the event's throwable goes into the record.
     */
    public void handleResult(RequestParameters parameters, Object event) {
        // Anything but a Throwable, null included, is ignored, and the record itself waits for
        // complete.
        Object throwable = ReflectionUtil.call(event, "getThrowable");
        if (throwable instanceof Throwable) {
            parameters.recordThrowable((Throwable) throwable);
        }
    }

    /**
     * The listener's onStartAsync: a new async cycle drops the listeners, so the listener adds
     * itself again.
     */
    public void dispatch(InstrumentedCall listener, Object event) throws ReflectiveOperationException {
        addListener(ReflectionUtil.call(event, "getAsyncContext"), listener);
    }

    private Class<?> listenerType(Object asyncContext) throws ClassNotFoundException {
        // Loaded through the async context's own class loader without initializing it, so the
        // listener implements the very interface the container checks. For prefix javax the name
        // is javax.servlet.AsyncListener.
        return Class.forName(prefix + ".servlet.AsyncListener", false, asyncContext.getClass().getClassLoader()); //NON-NLS
    }

    private synchronized Object createListener(Object asyncContext, AsyncRequest asyncRequest) throws ReflectiveOperationException {
        Class<?> type = listenerType(asyncContext);
        RegisteredProbe probe = listenerProbes.get(type);
        if (probe == null) {
            // Generated and registered once per listener type; later calls reuse the cached probe.
            probe = ServletConfiguration.register(type, listenerClassName, false, ServletConfiguration.AccessFlag.NONE,
                    ServletConfiguration.AccessFlag.NONE, ServletConfiguration.AccessFlag.FINAL, true, method -> true);
            listenerProbes.put(type, probe);
        }
        // Each call makes a new listener instance that carries this request and this handler.
        return probe.create(null, asyncRequest, this, 0);
    }

    private void addListener(Object asyncContext, Object listener) throws ReflectiveOperationException {
        // Looked up on the async context's runtime class with the listener type as its parameter,
        // then invoked reflectively.
        ReflectionUtil.findMethod(asyncContext.getClass(), "addListener", listenerType(asyncContext)).method.invoke(asyncContext, listener);
    }

    /**
     * A listener payload that reacts to a listener event by itself.
     */
    public interface AsyncHandlerEvent {
        void fire(AsyncHandler handler) throws ReflectiveOperationException;
    }

    private static final class AsyncRequest implements RequestParameters, AsyncHandlerEvent {
        private final ProbeContext context;
        private final RequestTiming timing;
        private final String requestString;
        private Object response;
        private Throwable throwable;
        private boolean recorded;

        AsyncRequest(ProbeContext context, RequestTiming timing, String requestString, Object response) {
            this.context = context;
            this.timing = timing;
            this.requestString = requestString;
            this.response = response;
        }

        @Override
        public synchronized void complete() {
            // Only the first complete records, the response is dropped after it, and a missing
            // timing records nothing.
            if (!recorded && timing != null) {
                recorded = true;
                Object status = ReflectionUtil.call(response, "getStatus");
                // A status that is not an Integer records as 0, which leaves the throwable alone
                // to decide the result code.
                timing.record(context, requestString, status instanceof Integer ? (Integer) status : 0, throwable);
                response = null;
            }
        }

        @Override
        public synchronized void recordThrowable(Throwable t) {
            throwable = t;
        }

        /**
         * The listener's onTimeout: the request is recorded with a TimeoutException.
         */
        @Override
        public void fire(AsyncHandler handler) {
            // The throwable must be in place before complete reads it. If the request was already
            // recorded, the timeout changes nothing.
            recordThrowable(new TimeoutException("Async request timed out"));
            complete();
        }
    }
}
