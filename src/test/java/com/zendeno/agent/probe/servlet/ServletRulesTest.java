/*
 * Unit checks for the classification of servlet and filter classes and for the parsing of tracking
 * paths.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.probe.ResultCodeCache;
import com.zendeno.agent.probe.structures.ParsedPath;
import example.apps.JakartaServletApp;
import example.apps.JavaxServletApp;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ServletRulesTest {
    @Test
    void servletsAndFiltersAreClassifiedForTheirServletApi() {
        ResultCodeCache cache = new ResultCodeCache();
        // classify returns 1 for a servlet, 2 for a filter and 0 for anything else; the boolean
        // picks the servlet API, true for jakarta and false for javax, so a jakarta servlet
        // checked as javax gives 0.
        assertEquals(1, cache.classify(true, JakartaServletApp.AppServlet.class));
        assertEquals(2, cache.classify(true, JakartaServletApp.AppFilter.class));
        assertEquals(1, cache.classify(false, JavaxServletApp.AppServlet.class));
        assertEquals(0, cache.classify(false, JakartaServletApp.AppServlet.class));
        assertEquals(0, cache.classify(true, String.class));
    }

    @Test
    void trackingPathsKeepTheirElementsAndRejectEmptyValues() {
        // Surrounding spaces, empty elements and a trailing slash are dropped; a path with no
        // element left is rejected with IllegalArgumentException.
        assertEquals("caller/orders", ParsedPath.parse(" caller//orders/ ").toString());
        assertThrows(IllegalArgumentException.class, () -> ParsedPath.parse("//"));
    }
}
