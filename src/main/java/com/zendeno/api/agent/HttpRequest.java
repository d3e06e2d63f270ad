/*
 * Read-only view of an HTTP request that the agent hands to RequestResolverScript.getName, with
 * the container's own object behind it.
 */
package com.zendeno.api.agent;

/**
 * The HTTP request that a request resolver script names.
 */
public interface HttpRequest {
    String getRequestURI();

    String getQueryString();

    /**
     * The URI with the query, if any, e.g. "/cart?id=3".
     */
    String getRequestString();

    String getMethod();

    String getHeader(String name);

    /**
     * The container's own request object, e.g. a javax.servlet.http.HttpServletRequest.
     */
    Object getRequestObject();
}
