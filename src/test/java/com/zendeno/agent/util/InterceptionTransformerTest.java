/*
 * Weaves class files with a transformer built from the servlet probe's interception methods and
 * checks which classes it changes. weave returns new bytes for a matched class and null for one it
 * leaves alone.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.servlet.ServletProbe;
import example.apps.JettyHandlerApp;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class InterceptionTransformerTest {
    private final InterceptionTransformer transformer = new InterceptionTransformer(List.of(new ServletProbe().getInterceptionMethods()));

    @Test
    void aTypeSpecCoversSubtypesLessExcludedPrefixes() throws IOException {
        // The application's own Jetty handler, and the servlet API's HttpServlet, which declares service.
        assertNotNull(weave(JettyHandlerApp.AppHandler.class));
        assertNotNull(weave(jakarta.servlet.http.HttpServlet.class));
        // Jetty's own handlers are excluded, and a servlet that does not declare service is left alone.
        assertNull(weave(org.eclipse.jetty.server.handler.ContextHandler.class));
        assertNull(weave(example.apps.JakartaServletApp.AppServlet.class));
    }

    private byte[] weave(Class<?> type) throws IOException {
        // Both the class file resource and the transformer use the slash-separated internal name.
        String name = type.getName().replace('.', '/');
        try (InputStream in = type.getClassLoader().getResourceAsStream(name + ".class")) {
            // Reads the class file as the class loader serves it and hands its bytes to the
            // transformer with the same loader and name.
            return transformer.weave(type.getClassLoader(), name, in.readAllBytes());
        }
    }
}
