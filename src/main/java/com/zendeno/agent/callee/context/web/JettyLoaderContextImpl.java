package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.servlet.AsyncFactory;
import com.zendeno.agent.probe.servlet.AsyncHandler;
import com.zendeno.agent.probe.servlet.CallArguments;
import com.zendeno.agent.probe.servlet.RequestParameters;
import com.zendeno.agent.probe.servlet.ResolverMode;
import com.zendeno.agent.probe.servlet.ServletProbe;
import com.zendeno.agent.probe.codegen.RegisteredProbe;
import com.zendeno.agent.probe.codegen.ServletConfiguration;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.objectweb.asm.MethodVisitor;

/**
 * Reaches Jetty request, response and URI objects only through reflection. Each handle is looked
 * up once in a static initializer. A handle that could not be resolved is null, and the getters
 * then return "" or null instead of failing.
 */
public class JettyLoaderContextImpl extends CallArguments {
    /**
     * This is a stateless shared instance. All state is static.
     */
    public static final JettyLoaderContextImpl INSTANCE = new JettyLoaderContextImpl();
    private static final Method requestMethodGetter;
    private static final Method headersGetter;
    private static final Method uriGetter;
    private static final Method queryGetter;
    private static final Method pathGetter;
    private static final Method headerGetter;
    /**
     * This caches only the last script load. The key is the identity of the names array, not its
     * contents.
     */
    private static String[] cachedScriptNames;
    private static ResolverMode cachedResolverMode;
    private static RequestResolverScript[] cachedScripts;

    @Override
    public boolean isAsyncSupported() {
        return false;
    }

    @Override
    public boolean isSuspendSupported() {
        return false;
    }

    @Override
    public Object createAsyncContext(Object req, AsyncFactory asyncFactory) {
        // The first access to AsyncSupport runs its static initializer, which registers the
        // callback probe.
        return AsyncSupport.callbackProbe.create(req, asyncFactory, null, 0);
    }

    @Override
    public int getStatus(Object resp) throws ReflectiveOperationException {
        return (Integer) AsyncSupport.getStatusMethod.invoke(resp, ReflectionUtil.NO_ARGS);
    }

    @Override
    public RequestParameters getRequestParameters(Object req) throws ReflectiveOperationException {
        Object possibleRequestParameters = AsyncSupport.getAttributeMethod.invoke(req, AsyncHandler.REQUEST_ATTRIBUTE_PARAMETERS);
        // An absent attribute, or one of another type, yields null.
        return possibleRequestParameters instanceof RequestParameters ? (RequestParameters) possibleRequestParameters : null;
    }

    @Override
    public void setAsyncState(Object req, RequestParameters requestParameters) throws ReflectiveOperationException {
        AsyncSupport.setAttributeMethod.invoke(req, AsyncHandler.REQUEST_ATTRIBUTE_PARAMETERS, requestParameters);
    }

    @Override
    public void clearRequestParameters(Object req) throws ReflectiveOperationException {
        AsyncSupport.removeAttributeMethod.invoke(req, AsyncHandler.REQUEST_ATTRIBUTE_PARAMETERS);
    }

    @Override
    public void addCompletionListener(Object req, Consumer<Throwable> listener) throws ReflectiveOperationException {
        // The target is null, so the method found is static and takes the request as its first
        // argument.
        AsyncSupport.addCompletionListenerMethod.invoke(null, req, listener);
    }

    @Override
    public String getRequestMethod(Object arg) {
        if (requestMethodGetter != null) {
            try {
                // A null method and any thrown error both become "". Callers never see null here.
                String requestMethod = (String) requestMethodGetter.invoke(arg);
                return requestMethod != null ? requestMethod : "";
            } catch (Throwable e) {
                // ignored
            }
        }
        return "";
    }

    /**
     * This returns null when the URI lookup was not resolved.
     */
    private Object getHttpUri(Object req) throws InvocationTargetException, IllegalAccessException {
        return uriGetter != null ? uriGetter.invoke(req) : null;
    }

    @Override
    public String getQuery(Object req) {
        if (queryGetter != null) {
            try {
                Object httpUri = getHttpUri(req);
                return httpUri != null ? (String) queryGetter.invoke(httpUri) : null;
            } catch (Throwable e) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public String getPath(Object req) {
        if (pathGetter != null) {
            try {
                Object httpUri = getHttpUri(req);
                return httpUri != null ? (String) pathGetter.invoke(httpUri) : null;
            } catch (Throwable e) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public String getHeaderWithArgs(Object req, Object[] args) {
        if (headersGetter != null) {
            try {
                Object headers = headersGetter.invoke(req);
                // The header lookup takes a single String parameter, so args must hold exactly one
                // String. Any failure yields null.
                return headers != null ? (String) headerGetter.invoke(headers, args) : null;
            } catch (Throwable e) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public String getHeader(Object arg, String key) {
        if (headersGetter != null) {
            try {
                Object headers = headersGetter.invoke(arg);
                return headers != null ? (String) headerGetter.invoke(headers, key) : null;
            } catch (Throwable e) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public synchronized RequestResolverScript[] loadScripts(String[] scriptNames, ResolverMode resolverMode) {
        // A different array with equal names causes a reload.
        if (cachedScriptNames == scriptNames && cachedResolverMode == resolverMode) {
            return cachedScripts;
        }
        // Scripts are resolved through the class loader that loaded this class.
        RequestResolverScript[] requestResolverScripts = ServletProbe.loadScripts(scriptNames, JettyLoaderContextImpl.class.getClassLoader());
        cachedScriptNames = scriptNames;
        cachedResolverMode = resolverMode;
        cachedScripts = requestResolverScripts;
        return requestResolverScripts;
    }

    static {
        // Locals let each final field be assigned exactly once. If a lookup throws, the handles
        // found before it are kept and the later ones stay null.
        Method requestMethodGetter1 = null;
        Method headersGetter1 = null;
        Method httpUriGetter = null;
        Method queryGetter1 = null;
        Method pathGetter1 = null;
        Method headerGetter1 = null;
        try {
            Class<?> requestClass = Class.forName("org.eclipse.jetty.server.Request");
            requestMethodGetter1 = ReflectionUtil.findMethod(requestClass, "getMethod").method;
            headersGetter1 = ReflectionUtil.findMethod(requestClass, "getHeaders").method;
            httpUriGetter = ReflectionUtil.findMethod(requestClass, "getHttpURI").method;
            Class<?> httpUriClass = Class.forName("org.eclipse.jetty.http.HttpURI");
            queryGetter1 = ReflectionUtil.findMethod(httpUriClass, "getQuery").method;
            pathGetter1 = ReflectionUtil.findMethod(httpUriClass, "getPath").method;
            Class<?> httpFieldsClass = Class.forName("org.eclipse.jetty.http.HttpFields");
            headerGetter1 = ReflectionUtil.findMethod(httpFieldsClass, "get", String.class).method;
        } catch (Throwable t) {
            // The error is handled and not rethrown, so the class still initializes without Jetty.
            ProbeHandler.handleThrowable(t);
        }
        requestMethodGetter = requestMethodGetter1;
        headersGetter = headersGetter1;
        uriGetter = httpUriGetter;
        queryGetter = queryGetter1;
        pathGetter = pathGetter1;
        headerGetter = headerGetter1;
    }

    static class AsyncSupport implements ServletConfiguration.Generator {
        private static final Method getAttributeMethod;
        private static final Method setAttributeMethod;
        private static final Method removeAttributeMethod;
        private static final Method getStatusMethod;
        private static final Method addCompletionListenerMethod;
        private static final RegisteredProbe callbackProbe;

        @Override
        public boolean shouldGenerate(Method method) {
            // Every method except completeWith gets generated code.
            return !method.getName().equals("completeWith");
        }

        static {
            // This runs before any lookup or probe registration below.
            AsyncHandler.initialize();
            Method getAttribute = null;
            Method setAttribute = null;
            Method removeAttribute = null;
            Method getStatus = null;
            Method addCompletionListener = null;
            RegisteredProbe callbackProbe1 = null;
            try {
                Class<?> requestClass = Class.forName("org.eclipse.jetty.server.Request");
                getAttribute = ReflectionUtil.findMethod(requestClass, "getAttribute", String.class).method;
                setAttribute = ReflectionUtil.findMethod(requestClass, "setAttribute", String.class, Object.class).method;
                removeAttribute = ReflectionUtil.findMethod(requestClass, "removeAttribute", String.class).method;
                Class<?> responseClass = Class.forName("org.eclipse.jetty.server.Response");
                getStatus = ReflectionUtil.findMethod(responseClass, "getStatus").method;
                addCompletionListener = ReflectionUtil.findMethod(requestClass, "addCompletionListener", requestClass, Consumer.class).method;
                // The Callback interface is registered with this Generator. shouldGenerate filters
                // methods, and instrumentMethod adds nothing.
                callbackProbe1 = ServletConfiguration.register(Class.forName("org.eclipse.jetty.util.Callback"), ServletProbe.JETTY_CALLBACK, false, ServletConfiguration.AccessFlag.NONE, ServletConfiguration.AccessFlag.NONE, ServletConfiguration.AccessFlag.FINAL, true, new AsyncSupport());
            } catch (Throwable t) {
                // As with the outer class, a failed lookup leaves the remaining handles null.
                // Those include callbackProbe if registration was not reached.
                ProbeHandler.handleThrowable(t);
            }
            getAttributeMethod = getAttribute;
            setAttributeMethod = setAttribute;
            removeAttributeMethod = removeAttribute;
            getStatusMethod = getStatus;
            addCompletionListenerMethod = addCompletionListener;
            callbackProbe = callbackProbe1;
        }

        @Override
        public void instrumentMethod(Method target, String className, MethodVisitor methodVisitor) {
        }
    }
}
