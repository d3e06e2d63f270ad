/*
 * Pairs a method name with its JVM descriptor, both public and fixed at construction.
 */
package com.zendeno.agent.probe.structures;

/**
 * A method, by name and descriptor, that a class must declare for a definition to apply.
 */
public class MethodMatch {
    public final String name;
    public final String descriptor;

    public MethodMatch(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }
}
