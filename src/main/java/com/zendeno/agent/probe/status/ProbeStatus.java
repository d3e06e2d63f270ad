/*
 * Whether a probe is enabled or disabled; only these two states exist.
 */
package com.zendeno.agent.probe.status;

public enum ProbeStatus {
    ENABLED,
    DISABLED
}
