/*
 * Held by ServletConfiguration and passed to getScripts, where RequestInvoker caches the loaded
 * scripts per mode.
 */
package com.zendeno.agent.probe.servlet;

/**
 * How requests are named: by their URI, by resolver scripts, or by resolver scripts for servlet
 * requests only, a javax.servlet script also serving jakarta requests through its twin.
 */
public enum ResolverMode {
    PATH,
    SCRIPT,
    SCRIPT_SERVLET
}
