/*
 * Looks up public methods by name and parameter types, caching each result per class, and invokes
 * them reflectively, turning every failure into null. findMethod is the cached lookup, and call
 * builds on it using the target's runtime class.
 */
package com.zendeno.agent.util.reflect;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reaches the host libraries' objects by method name, so that the agent needs none of them to
 * build.
 */
public final class ReflectionUtil {
    /**
     * Shared empty argument array for callers of the varargs call.
     */
    public static final Object[] NO_ARGS = new Object[0];
    private static final Class<?>[] NO_TYPES = new Class<?>[0];

    /**
     * One lookup map per class; ClassValue computes it on first use for that class.
     */
    private static final ClassValue<Map<String, FoundMethod>> METHODS = new ClassValue<>() {
        @Override
        protected Map<String, FoundMethod> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    private ReflectionUtil() {
    }

    /**
     * Finds a public method, inherited ones included, and makes it callable where its class is not
     * public. The result holds null when there is no such method.
     */
    public static FoundMethod findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        // The key is the name plus each parameter type's name, e.g. "getHeader,java.lang.String",
        // so overloads get separate entries.
        StringBuilder key = new StringBuilder(name);
        for (Class<?> type : parameterTypes) {
            key.append(',').append(type.getName());
        }
        return METHODS.get(clazz).computeIfAbsent(key.toString(), k -> {
            Method method;
            try {
                // getMethod finds only public methods, searching superclasses and interfaces too.
                method = clazz.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // A miss is cached as well, so a missing method is not searched for again.
                return new FoundMethod(null);
            }
            try {
                // Needed to invoke a public method whose declaring class is not public, such as an
                // implementation class reached through its runtime type.
                method.setAccessible(true);
            } catch (RuntimeException e) {
                // A public method of a public class of a closed module stays callable as it is.
            }
            return new FoundMethod(method);
        });
    }

    /**
     * Calls a method without arguments. Returns null for a null target, a missing method or a
     * failing call.
     */
    public static Object call(Object target, String name) {
        return call(target, name, NO_TYPES);
    }

    /**
     * Calls a method with the given parameter types, like call(Object, String).
     */
    public static Object call(Object target, String name, Class<?>[] parameterTypes, Object... args) {
        if (target == null) {
            return null;
        }
        // Uses the target's runtime class, so a method that only a subclass has is still found.
        Method method = findMethod(target.getClass(), name, parameterTypes).method;
        try {
            return method != null ? method.invoke(target, args) : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Wraps the Method so that a miss can be cached, since a ConcurrentHashMap holds no null
     * values.
     */
    public static final class FoundMethod {
        public final Method method;

        FoundMethod(Method method) {
            this.method = method;
        }
    }
}
