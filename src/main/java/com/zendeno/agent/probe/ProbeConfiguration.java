package com.zendeno.agent.probe;

/**
 * The configuration that the session hands to a probe; each probe has its own subclass.
 */
public abstract class ProbeConfiguration {
}
