/*
 * Holds a code per class and computes it by checking whether the class is assignable to the
 * Servlet or Filter type of the javax or jakarta API, as loaded by the class's own loader. Callers
 * read with get and store with put; classify itself stores nothing.
 */
package com.zendeno.agent.probe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Classifies intercepted servlet classes once per class: 1 for a servlet, 2 for a filter, 0 for
 * anything else.
 */
public class ResultCodeCache {
    private final Map<Class<?>, Integer> codes = new ConcurrentHashMap<>();
    private final Map<Class<?>, String> names = new ConcurrentHashMap<>();

    public Integer get(Class<?> clazz) {
        return codes.get(clazz);
    }

    public void put(Class<?> clazz, int code) {
        codes.put(clazz, code);
    }

    public int classify(boolean jakarta, Class<?> clazz) {
        String prefix = jakarta ? "jakarta.servlet." : "javax.servlet."; //NON-NLS
        // Servlet is checked first, so a class that is both a servlet and a filter gets 1.
        if (implementsType(clazz, prefix + "Servlet")) {
            return 1;
        }
        return implementsType(clazz, prefix + "Filter") ? 2 : 0;
    }

    /**
     * Keeps the name under which a class was first seen, with its code.
     */
    public void putName(Class<?> clazz, String name, int code) {
        names.put(clazz, code + ":" + name);
    }

    private static boolean implementsType(Class<?> clazz, String typeName) {
        try {
            // Loaded without initialization through the class's own loader; where that loader
            // cannot see the API type, the result is 0 instead of an error.
            return Class.forName(typeName, false, clazz.getClassLoader()).isAssignableFrom(clazz);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
