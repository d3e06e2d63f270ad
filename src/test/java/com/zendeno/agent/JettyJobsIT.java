/*
 * Runs JettyHandlerApp under the agent with the servlet probe and checks how requests to a plain
 * Jetty handler are recorded and named. Each path given selects one outcome in AppHandler:
 * success, error status, not found, delayed success or a failed callback.
 */
package com.zendeno.agent;

import example.apps.JettyHandlerApp;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.zendeno.agent.AgentRun.assertLine;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A Jetty 12 application with its own handler, started with the agent.
 */
class JettyJobsIT {
    @Test
    void handlerRequestsAreRecordedWhenTheirCallbackCompletes() throws Exception {
        List<String> lines = AgentRun.run("probes=servlet", JettyHandlerApp.class, "/ok", "/error", "/missing", "/later", "/failed");
        assertLine(lines, "Completed: /ok ");
        assertLine(lines, "Error: /error (Status 500)");
        assertLine(lines, "Not Found: /missing ");
        assertLine(lines, "Exception: /failed (Throwable: java.lang.IllegalStateException: handler failed)");
        // /later succeeds 200 ms after handle returned; the pattern accepts 200.0 to 999.9 ms, so
        // only recording at the callback's completion, not at handle's return, passes it.
        assertTrue(lines.stream().anyMatch(line -> line.matches(".*Completed: /later (2\\d\\d|[3-9]\\d\\d)\\.\\d ms")), String.join("\n", lines));
    }

    @Test
    void scriptsNameHandlerRequestsInScriptModeOnly() throws Exception {
        String scripts = "scripts=example.apps.Scripts$PathName";
        // With resolver=script the PathName script names the request "Page /ok"; with
        // script_servlet the same script leaves this non-servlet request with its plain path.
        assertLine(AgentRun.run("probes=servlet,resolver=script," + scripts, JettyHandlerApp.class, "/ok"), "Completed: Page /ok ");
        assertLine(AgentRun.run("probes=servlet,resolver=script_servlet," + scripts, JettyHandlerApp.class, "/ok"), "Completed: /ok ");
    }
}
