/*
 * Holds agent-wide switches that start sets from the options before the transformer is installed.
 */
package com.zendeno.agent;

/**
 * Flags set once from the agent options.
 */
public final class AgentFlags {
    /**
     * Whether call tree nodes are entered.
     */
    public static boolean callTreeEnabled;

    private AgentFlags() {
    }
}
