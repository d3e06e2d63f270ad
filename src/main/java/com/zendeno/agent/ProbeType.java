/*
 * Enumerates the probe kinds the session knows; PERSISTENCE can be named in options, but start
 * only reports it as not part of this agent.
 */
package com.zendeno.agent;

/**
 * The probe types that options can name. Each type's names come from its builtin name through
 * ProbeNames.
 */
public enum ProbeType {
    SERVLET("builtin.servletProbe"),
    AI("builtin.aiProbe"),
    PERSISTENCE("builtin.persistenceProbe");

    private final String builtinName;

    ProbeType(String builtinName) {
        this.builtinName = builtinName;
    }

    public String getBuiltinName() {
        return builtinName;
    }
}
