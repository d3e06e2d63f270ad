/*
 * Carries the optional resolver script to the AI probe; ProfilerSession passes null when no ainame
 * option is set or loading the script fails.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.scripts.RequestResolverScript;

/**
 * The AI probe's configuration: the script that names model calls, or null.
 */
public class AiConfiguration extends ProbeConfiguration {
    private final RequestResolverScript requestResolverScript;

    public AiConfiguration(RequestResolverScript requestResolverScript) {
        this.requestResolverScript = requestResolverScript;
    }

    public RequestResolverScript getRequestResolverScript() {
        return requestResolverScript;
    }
}
