/*
 * Plain tags with no data; NONE is the default that InterceptionDefinition starts with.
 */
package com.zendeno.agent.util;

/**
 * Picks the adapter or context object that a definition's hooks receive.
 */
public enum InterceptionType {
    NONE,
    SERVLET,
    JAKARTA_SERVLET,
    SERVLET_ASYNC,
    JAKARTA_SERVLET_ASYNC,
    JETTY_HANDLER,
    LANG_CHAIN_4J,
    SPRING_AI
}
