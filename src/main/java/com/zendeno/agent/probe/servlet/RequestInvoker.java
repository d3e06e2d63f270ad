/*
 * Reads servlet requests and responses by calling their methods reflectively, with one shared
 * instance per namespace. The reads serve RequestSource for naming, and getStatus serves the
 * servlet exit. findAsyncContext returns what AsyncHandler.attach stored on the request.
 * getScripts loads resolver scripts through the thread's context class loader and keeps the last
 * result.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.reflect.ReflectionUtil;

/**
 * Reads javax or jakarta servlet requests and responses by reflection.
 */
public class RequestInvoker implements RequestSource {
    public static final RequestInvoker JAVAX = new RequestInvoker(false);
    public static final RequestInvoker JAKARTA = new RequestInvoker(true);
    /**
     * Parameter types for the single-String lookups of getHeader and getAttribute.
     */
    private static final Class<?>[] STRING = { String.class };

    private final boolean jakarta;
    /**
     * Only the last script load is cached, by the identity of the names array, the mode and the
     * class loader.
     */
    private String[] cachedScriptNames;
    private ResolverMode cachedMode;
    private ClassLoader cachedLoader;
    private RequestResolverScript[] cachedScripts;

    private RequestInvoker(boolean jakarta) {
        this.jakarta = jakarta;
    }

    @Override
    public String getRequestUri(Object request) {
        return (String) ReflectionUtil.call(request, "getRequestURI");
    }

    @Override
    public String readHeader(Object request, String name) {
        return (String) ReflectionUtil.call(request, "getHeader", STRING, name);
    }

    @Override
    public String getQueryString(Object request) {
        return (String) ReflectionUtil.call(request, "getQueryString");
    }

    @Override
    public String getMethod(Object request) {
        return (String) ReflectionUtil.call(request, "getMethod");
    }

    @Override
    public String invokeGetHeader(Object request, Object[] args) {
        // Needs an argument array with at least one element, whose first element is cast to
        // String.
        return readHeader(request, (String) args[0]);
    }

    @Override
    public boolean supportsScripts() {
        return true;
    }

    @Override
    public boolean isJakarta() {
        return jakarta;
    }

    /**
     * Scripts are loaded through the context class loader of the request's thread, which sees
     * the web application's classes.
     */
    @Override
    public synchronized RequestResolverScript[] getScripts(String[] scriptNames, ResolverMode mode) {
        // Synchronized because each instance is shared by all request threads.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Compared by reference. An equal but new names array, another mode or another loader
        // triggers a reload, and alternating loaders reload every time.
        if (cachedScriptNames != scriptNames || cachedMode != mode || cachedLoader != loader) {
            cachedScripts = ServletProbe.loadScripts(scriptNames, loader);
            cachedScriptNames = scriptNames;
            cachedMode = mode;
            cachedLoader = loader;
        }
        return cachedScripts;
    }

    /**
     * The async request that an earlier dispatch of this request started, if any.
     */
    public RequestParameters findAsyncContext(Object request) {
        Object parameters = ReflectionUtil.call(request, "getAttribute", STRING, AsyncHandler.REQUEST_ATTRIBUTE_PARAMETERS);
        // Any other value under the attribute, or none at all, gives null.
        return parameters instanceof RequestParameters ? (RequestParameters) parameters : null;
    }

    public String describeRequest(Object request) {
        // For example GET /shop/cart; the query string is not included.
        return getMethod(request) + " " + getRequestUri(request);
    }

    public int getStatus(Object response) {
        Object status = ReflectionUtil.call(response, "getStatus");
        // A non-Integer result, null included, becomes 0.
        return status instanceof Integer ? (Integer) status : 0;
    }
}
