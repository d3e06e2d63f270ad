package com.zendeno.agent.probe.codegen;

import java.lang.reflect.Constructor;

/**
 * A generated callee class, ready to wrap instances of its interface.
 */
public class RegisteredProbe {
    private final Constructor<?> constructor;

    RegisteredProbe(Class<?> calleeClass) throws NoSuchMethodException {
        constructor = calleeClass.getConstructor(Object.class, Object.class, Object.class);
        constructor.setAccessible(true);
    }

    /**
     * Wraps the delegate, which may be null: then every method returns its default value. The
     * flags are reserved and must be 0.
     */
    public Object create(Object delegate, Object payload, Object data, int flags) {
        try {
            return constructor.newInstance(delegate, payload, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
