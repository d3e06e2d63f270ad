/*
 * Adapts a container whose handlers complete through a callback. A subclass supplies request
 * reads, status, async state and completion listeners, and every RequestSource method here only
 * forwards to one of them. AsyncFactory drives the async part: wrapCallback hands it the callback,
 * and setAsyncState and addCompletionListener run when the handler returns with the callback still
 * pending. clearRequestParameters runs when the request completes. supportsScripts and isJakarta
 * are fixed to false.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.scripts.RequestResolverScript;

import java.util.function.Consumer;

/**
 * A request source that a container adapter implements by overriding its abstract methods; the
 * RequestSource calls are answered through them. Resolver scripts apply to its requests only in
 * SCRIPT mode.
 */
public abstract class CallArguments implements RequestSource {
    public abstract boolean isAsyncSupported();

    public abstract boolean isSuspendSupported();

    /**
     * Wraps the request's callback so that its completion reaches the given factory.
     */
    public abstract Object createAsyncContext(Object callback, AsyncFactory asyncFactory);

    /**
     * Read by AsyncFactory when the callback or request completes, and whenever the probe asks
     * before that.
     */
    public abstract int getStatus(Object response) throws ReflectiveOperationException;

    public abstract RequestParameters getRequestParameters(Object request) throws ReflectiveOperationException;

    public abstract void setAsyncState(Object request, RequestParameters requestParameters) throws ReflectiveOperationException;

    public abstract void clearRequestParameters(Object request) throws ReflectiveOperationException;

    /**
     * The consumer gets the failure that ended the request, or null, and AsyncFactory carries it
     * into the record.
     */
    public abstract void addCompletionListener(Object request, Consumer<Throwable> listener) throws ReflectiveOperationException;

    public abstract String getRequestMethod(Object request);

    public abstract String getQuery(Object request);

    public abstract String getPath(Object request);

    public abstract String getHeaderWithArgs(Object request, Object[] args);

    public abstract String getHeader(Object request, String name);

    public abstract RequestResolverScript[] loadScripts(String[] scriptNames, ResolverMode resolverMode);

    @Override
    public String getRequestUri(Object request) {
        return getPath(request);
    }

    @Override
    public String readHeader(Object request, String name) {
        return getHeader(request, name);
    }

    @Override
    public String getQueryString(Object request) {
        return getQuery(request);
    }

    @Override
    public String getMethod(Object request) {
        return getRequestMethod(request);
    }

    @Override
    public String invokeGetHeader(Object request, Object[] args) {
        return getHeaderWithArgs(request, args);
    }

    @Override
    public boolean supportsScripts() {
        // False keeps SCRIPT_SERVLET resolver scripts off these requests.
        return false;
    }

    @Override
    public boolean isJakarta() {
        return false;
    }

    @Override
    public RequestResolverScript[] getScripts(String[] scriptNames, ResolverMode mode) {
        return loadScripts(scriptNames, mode);
    }

    /**
     * Returns, through the subclass, the RequestParameters that setAsyncState stored on the
     * request.
     */
    public RequestParameters lookupAsyncContext(Object request) throws ReflectiveOperationException {
        return getRequestParameters(request);
    }

    public Object wrapCallback(Object callback, AsyncFactory asyncFactory) {
        return createAsyncContext(callback, asyncFactory);
    }
}
