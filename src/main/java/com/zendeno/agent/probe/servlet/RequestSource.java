/*
 * Lets request naming read any container's request. RequestInvoker implements it for servlets by
 * reflection, CallArguments forwards it to a container adapter, and getScripts supplies resolver
 * scripts for a mode.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.scripts.RequestResolverScript;

/**
 * Reads a container's request objects.
 */
public interface RequestSource {
    String getRequestUri(Object request);

    String readHeader(Object request, String name);

    String getQueryString(Object request);

    String getMethod(Object request);

    /**
     * The header named by the single element of the arguments.
     */
    String invokeGetHeader(Object request, Object[] args);

    /**
     * Whether resolver scripts in SCRIPT_SERVLET mode apply to this source's requests.
     */
    boolean supportsScripts();

    boolean isJakarta();

    RequestResolverScript[] getScripts(String[] scriptNames, ResolverMode mode);
}
