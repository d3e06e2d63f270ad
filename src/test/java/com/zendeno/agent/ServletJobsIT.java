/*
 * Runs the javax and jakarta servlet sample applications under the agent and checks the request
 * records, telemetry and call tree lines. Each argument is one request; a second word after a
 * space becomes the header value the client sends, which shows up as an indented node under the
 * request's call tree.
 */
package com.zendeno.agent;

import example.apps.JakartaServletApp;
import example.apps.JavaxServletApp;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.zendeno.agent.AgentRun.assertLine;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Servlet applications on Jetty 12, started with the agent.
 */
class ServletJobsIT {
    /**
     * Prefix of the nested script classes in example.apps.Scripts; the $ belongs to a nested
     * class's binary name.
     */
    private static final String SCRIPTS = "example.apps.Scripts$";

    @Test
    void javaxRequestsAreRecordedWithTheirResults() throws Exception {
        List<String> lines = AgentRun.run("probes=servlet", JavaxServletApp.class, "/ok", "/boom", "/async", "/missing");
        assertLine(lines, "record [Servlet/JSP] #1 Completed: /ok ");
        assertLine(lines, "Exception: /boom (Throwable: java.lang.IllegalStateException: boom)");
        assertLine(lines, "Error: /async (Status 503)");
        assertLine(lines, "Not Found: /missing ");
        // Errors=2 counts both the exception from /boom and the 503 set on /async; /missing is
        // counted apart as Not Found.
        assertLine(lines, "telemetry [Servlet/JSP] Page Impressions: Completed=1 Errors=2 Not Found=1");
    }

    @Test
    void jakartaRequestsAreRecordedWithCallTreeAndTrackingNodes() throws Exception {
        List<String> lines = AgentRun.run("probes=servlet,calltree,remote", JakartaServletApp.class,
                "/ok", "/fail", "/async", "/timeout", "/missing", "/js J1:checkout", "/remote caller/orders");
        assertLine(lines, "Completed: /ok ");
        assertLine(lines, "Error: /fail (Status 500)");
        assertLine(lines, "Not Found: /missing ");
        // /timeout starts async with a 100 ms timeout and never completes it, so the container
        // ends the request with a TimeoutException.
        assertLine(lines, "Exception: /timeout (Throwable: java.util.concurrent.TimeoutException: Async request timed out)");
        assertLine(lines, "call tree HTTP: /ok [type 1]");
        assertLine(lines, "  JavaScript: J1:checkout [type 0]");
        assertLine(lines, "  Remote call: caller/orders [type 4]");
        // The async request is recorded when it completes, 200 ms after the servlet returned.
        assertTrue(lines.stream().anyMatch(line -> line.matches(".*Completed: /async (2\\d\\d|[3-9]\\d\\d)\\.\\d ms")), String.join("\n", lines));
    }

    @Test
    void splitRequestStringsAndServletScriptsNameJakartaRequests() throws Exception {
        // The record keeps the query string, while the call tree node takes the name ServletMethod
        // builds from method and path.
        List<String> lines = AgentRun.run("probes=servlet,calltree,split,resolver=script_servlet,scripts=" + SCRIPTS + "ServletMethod",
                JakartaServletApp.class, "/ok?id=3");
        assertLine(lines, "Completed: /ok?id=3 ");
        assertLine(lines, "call tree HTTP: GET /ok [type 20]");
    }

    @Test
    void scriptNamesAreJoinedAndFailingScriptsSkipped() throws Exception {
        // Three scripts are chained with colons: PathName, Throwing and Method. The failing one is
        // skipped and the others' names are joined by a tab, so /ok gives "Page /ok\tGET", while
        // /plain, which PathName leaves unnamed, gives only "GET".
        List<String> lines = AgentRun.run("probes=servlet,calltree,resolver=script,scripts=" + SCRIPTS + "PathName:" + SCRIPTS + "Throwing:" + SCRIPTS + "Method",
                JakartaServletApp.class, "/ok", "/plain");
        assertLine(lines, "call tree HTTP: Page /ok [type 20]");
        assertLine(lines, "call tree HTTP: GET [type 22]");
        assertLine(lines, "Completed: Page /ok\tGET ");
        assertLine(lines, "Not Found: GET ");
    }
}
