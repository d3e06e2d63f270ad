/*
 * Starts the Idle application under the agent with a mixed option string and checks the agent's
 * startup messages and its telemetry output. Probe names are separated by colons inside the probes
 * option, and options by commas.
 */
package com.zendeno.agent;

import example.apps.Idle;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.zendeno.agent.AgentRun.assertLine;
import static org.junit.jupiter.api.Assertions.assertEquals;

class AgentStartIT {
    @Test
    void probesAreChosenByNameAndUnknownNamesReported() throws Exception {
        // Idle sleeps 5500 ms, long enough to pass the 5-second sample before the JVM exits.
        List<String> lines = AgentRun.run("probes=servlet:persistence:nosuch,calltree,resolver=regex", Idle.class, "5500");
        assertLine(lines, "Unknown resolver regex");
        assertLine(lines, "Unknown probe nosuch");
        assertLine(lines, "Probe persistence is not part of this agent");
        assertLine(lines, "Probes on: servlet");
        // Sampled after 5 seconds and at exit, for the servlet probe only.
        assertLine(lines, "telemetry [Servlet/JSP] Page Impressions: Completed=0 Errors=0 Not Found=0");
        assertEquals(2, lines.stream().filter(line -> line.startsWith("telemetry")).count(), String.join("\n", lines));
    }
}
