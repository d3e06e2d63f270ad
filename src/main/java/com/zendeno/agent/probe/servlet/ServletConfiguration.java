/*
 * Holds the servlet probe's settings, fixed at construction: whether it runs, whether request
 * strings are split, how requests are named and which resolver scripts apply.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.probe.ProbeConfiguration;

/**
 * The servlet probe's configuration.
 */
public class ServletConfiguration extends ProbeConfiguration {
    private final boolean enabled;
    private final boolean splitRequestStrings;
    private final ResolverMode resolverMode;
    private final String[] resolverScripts;

    public ServletConfiguration(boolean enabled, boolean splitRequestStrings, ResolverMode resolverMode, String[] resolverScripts) {
        this.enabled = enabled;
        this.splitRequestStrings = splitRequestStrings;
        this.resolverMode = resolverMode;
        this.resolverScripts = resolverScripts;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSplitRequestStrings() {
        return splitRequestStrings;
    }

    public ResolverMode getResolverMode() {
        return resolverMode;
    }

    /**
     * Returns the array given to the constructor itself, not a copy.
     */
    public String[] getResolverScripts() {
        return resolverScripts;
    }
}
