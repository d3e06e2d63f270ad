/*
 * Checks the lookups between probe names and probe types, and the conversion of builtin class-like
 * names into snake case.
 */
package com.zendeno.agent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class ProbeNamesTest {
    @Test
    void namesAndAliasesResolveToTheirProbeType() {
        assertEquals(ProbeType.SERVLET, ProfilerSession.probeType("servlet"));
        assertEquals(ProbeType.AI, ProfilerSession.probeType("ai"));
        // A probe type may have several names; persistence also answers to jpa, which is listed
        // first.
        assertArrayEquals(new String[] { "jpa", "persistence" }, ProbeNames.getAllNames(ProbeType.PERSISTENCE));
        assertEquals(ProbeType.PERSISTENCE, ProfilerSession.probeType("persistence"));
        // The lookup is case-sensitive: "Servlet" matches no probe.
        assertNull(ProfilerSession.probeType("Servlet"));
        assertFalse(ProbeNames.matchesName(ProbeType.AI, null));
    }

    @Test
    void builtinNamesBecomeSnakeCase() {
        // The builtin. prefix and the Probe suffix are dropped and camel case becomes snake case;
        // a run of capitals stays one word, so JNDIRegistry gives jndi_registry, and a name
        // without the suffix keeps all its letters.
        assertEquals("lambda_generator", ProbeNames.toBuiltinName("builtin.lambdaGeneratorProbe"));
        assertEquals("jndi_registry", ProbeNames.toBuiltinName("builtin.JNDIRegistryProbe"));
        assertEquals("jndi", ProbeNames.toBuiltinName("builtin.JNDI"));
    }
}
