/*
 * Turns a class name into a fresh script instance. Unregistered names are resolved and initialized
 * through the given loader. A name registered by registerTransformed instead reads the original
 * class's class file from that loader, passes the bytes through its ScriptTransformer and defines
 * the result under the new name in a new DefiningLoader. Registration must happen before
 * loadScript is called with that name, and a later registration for the same name replaces the
 * earlier one.
 */
package com.zendeno.agent.scripting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads user scripts by class name from the application's class loader. A name registered with
 * registerTransformed is defined from another class's bytes, rewritten by a transformer.
 */
public final class ScriptLoader {
    /**
     * Keyed by the new class name; concurrent so that registration and loading may run on
     * different threads.
     */
    private static final Map<String, Transformed> TRANSFORMED = new ConcurrentHashMap<>();

    private ScriptLoader() {
    }

    /**
     * Rewrites the bytes of a class; the first two parameters are the new and the original class
     * name.
     */
    public interface ScriptTransformer {
        byte[] transform(String className, String originalClassName, byte[] bytes);
    }

    public static void registerTransformed(String originalClassName, String className, ScriptTransformer transformer) {
        TRANSFORMED.put(className, new Transformed(originalClassName, transformer));
    }

    /**
     * Returns a new instance of the named class, made with its no-argument constructor.
     */
    public static Object loadScript(String className, ClassLoader classLoader) throws ReflectiveOperationException, IOException {
        // A null loader falls back to the system class loader.
        ClassLoader loader = classLoader != null ? classLoader : ClassLoader.getSystemClassLoader();
        Transformed transformed = TRANSFORMED.get(className);
        Class<?> scriptClass;
        if (transformed == null) {
            scriptClass = Class.forName(className, true, loader);
        } else {
            byte[] bytes;
            // Resource path from the binary name, e.g. a.b.C gives a/b/C.class.
            try (InputStream in = loader.getResourceAsStream(transformed.originalClassName.replace('.', '/') + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(transformed.originalClassName);
                }
                bytes = in.readAllBytes();
            }
            // Every call defines the class anew in its own loader, so repeated loads of one
            // registered name yield distinct classes.
            scriptClass = define(loader, className, transformed.transformer.transform(className, transformed.originalClassName, bytes));
        }
        // The class needs a no-argument constructor that can be called from here; otherwise a
        // ReflectiveOperationException propagates to the caller.
        return scriptClass.getDeclaredConstructor().newInstance();
    }

    /**
     * Defines a class in a new loader below the given one, which also sees the agent's classes.
     */
    public static Class<?> define(ClassLoader parent, String className, byte[] bytes) {
        // A new loader per call lets the same name be defined more than once without a duplicate
        // class definition error.
        return new DefiningLoader(parent).define(className, bytes);
    }

    private static final class DefiningLoader extends ClassLoader {
        DefiningLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Classes under the agent's package prefix come from ScriptLoader's own loader first,
            // so a script linked against agent types resolves them even where the parent cannot
            // see them. A class already defined in this loader is left to the normal lookup.
            if (name.startsWith("com.zendeno.") && findLoadedClass(name) == null) { //NON-NLS
                try {
                    return Class.forName(name, false, ScriptLoader.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    // Not an agent class: the parent may have it.
                }
            }
            return super.loadClass(name, resolve);
        }

        Class<?> define(String className, byte[] bytes) {
            // Accepts the name in internal form too, turning slashes into dots.
            return defineClass(className.replace('/', '.'), bytes, 0, bytes.length);
        }
    }

    private static final class Transformed {
        final String originalClassName;
        final ScriptTransformer transformer;

        Transformed(String originalClassName, ScriptTransformer transformer) {
            this.originalClassName = originalClassName;
            this.transformer = transformer;
        }
    }
}
