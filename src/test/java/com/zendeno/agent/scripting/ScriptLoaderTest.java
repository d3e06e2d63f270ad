/*
 * Checks that a script written against the javax servlet API can answer for a jakarta request
 * through a generated twin class. The probe is configured with the script name in SCRIPT_SERVLET
 * mode, a jakarta request proxy is bound into the probe's RequestAdapter, and the loader is then
 * asked for the twin by the script name plus _Jakarta.
 */
package com.zendeno.agent.scripting;

import com.zendeno.agent.probe.servlet.RequestInvoker;
import com.zendeno.agent.probe.servlet.ResolverMode;
import com.zendeno.agent.probe.servlet.ServletConfiguration;
import com.zendeno.agent.probe.servlet.ServletProbe;
import com.zendeno.agent.probe.status.ProbeStatus;
import com.zendeno.agent.scripts.RequestResolverScript;
import example.apps.Scripts;
import jakarta.servlet.http.HttpServletRequest;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptLoaderTest {
    @Test
    void aJavaxScriptAnswersForAJakartaRequestThroughItsTwin() throws Exception {
        String name = Scripts.ServletMethod.class.getName();
        new ServletProbe().setConfiguration(new ServletConfiguration(true, false, ResolverMode.SCRIPT_SERVLET, new String[] { name }),
                ProbeStatus.ENABLED, false);
        // The proxy answers getMethod with POST and every other call with /orders, so the twin's
        // name comes out as "POST /orders".
        Object jakartaRequest = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> method.getName().equals("getMethod") ? "POST" : "/orders");
        ServletProbe.RequestAdapter request = new ServletProbe.RequestAdapter();
        request.bind(RequestInvoker.JAKARTA, jakartaRequest, "/orders");

        RequestResolverScript twin = (RequestResolverScript) ScriptLoader.loadScript(name + "_Jakarta", getClass().getClassLoader());

        assertEquals(name + "_Jakarta", twin.getClass().getName());
        assertTrue(twin instanceof jakarta.servlet.ServletRequestListener);
        // getName receives null as its first argument; only the bound request adapter is used.
        assertEquals("POST /orders", twin.getName(null, request));
    }
}
