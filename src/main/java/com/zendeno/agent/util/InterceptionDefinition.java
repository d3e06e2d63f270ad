/*
 * Holds one interception's settings, built as a chain: the constructor fixes class, method,
 * descriptor and flags, and the setters, each returning this, fill in the rest.
 * InterceptionTransformer reads it through the getters when it builds a Target and weaves hooks.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.structures.MethodMatch;

/**
 * One method that a probe hooks: the classes (a type, with every class that extends or
 * implements it, less excluded prefixes, as "type|-prefix,-prefix"), the method name and
 * descriptor (null for every descriptor), and what the hooks of the handler receive.
 */
public class InterceptionDefinition {
    private final String className;
    private final String methodName;
    private final String descriptor;
    private final long flags;
    /**
     * Passed with type to ProbeHandler.site to get the site id that every hook call carries.
     */
    private String handler;
    private InterceptionType type = InterceptionType.NONE;
    /**
     * Argument positions, not local slots, and their order is the order in the array given to
     * enter. Empty by default, so no arguments are passed.
     */
    private int[] parameterIndexes = new int[0];
    /**
     * -1 means no replacement; an index outside the method's arguments is ignored as well.
     */
    private int callbackIndex = -1;
    /**
     * Only fields that the woven class declares itself are read; any other name, or any field in a
     * static method, gives null.
     */
    private String[] fields = new String[0];
    /**
     * Null means the class's declared methods are not checked.
     */
    private MethodMatch[] methodMatches;

    public InterceptionDefinition(String className, String methodName, String descriptor, long flags) {
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.flags = flags;
    }

    public InterceptionDefinition handler(String handler) {
        this.handler = handler;
        return this;
    }

    public InterceptionDefinition type(InterceptionType type) {
        this.type = type;
        return this;
    }

    public InterceptionDefinition parameterIndexes(int[] parameterIndexes) {
        this.parameterIndexes = parameterIndexes;
        return this;
    }

    /**
     * The parameter that the entry hook's result replaces.
     */
    public InterceptionDefinition callbackIndex(int callbackIndex) {
        this.callbackIndex = callbackIndex;
        return this;
    }

    /**
     * Fields of the intercepted object, handed to the entry hook after the parameters.
     */
    public InterceptionDefinition fields(String[] fields) {
        this.fields = fields;
        return this;
    }

    /**
     * Methods of which the class must declare at least one.
     */
    public InterceptionDefinition methodMatches(MethodMatch[] methodMatches) {
        this.methodMatches = methodMatches;
        return this;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getHandler() {
        return handler;
    }

    public InterceptionType getType() {
        return type;
    }

    public int[] getParameterIndexes() {
        return parameterIndexes;
    }

    public int getCallbackIndex() {
        return callbackIndex;
    }

    public String[] getFields() {
        return fields;
    }

    public MethodMatch[] getMethodMatches() {
        return methodMatches;
    }
}
