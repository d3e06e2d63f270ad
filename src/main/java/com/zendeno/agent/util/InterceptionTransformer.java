/*
 * Decides for each loaded class which interception definitions apply, by exact class name or by
 * any superclass or interface, found by reading class files rather than loading classes, then
 * rewrites the matching methods with ASM. transform guards against re-entry and skipped packages
 * and hands off to weave. weave scans fields and methods in one pass, then rewrites in a second
 * pass, in which HookAdapter inserts the calls. Class hierarchy facts are kept as ClassInfo in
 * per-loader caches shared by weave, supertypes and commonSuperClass. Each Target turns one
 * definition into a type name, excluded prefixes and an int site that every inserted hook call
 * carries.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.MethodMatch;
import com.zendeno.agent.probe.support.ErrorReporter;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Weaves the probes' interception definitions into the classes that the application loads. A
 * woven method calls ProbeHandler.enter at its start (for a constructor: once the object is
 * built), ProbeHandler.exit at each return and ProbeHandler.thrown when it throws.
 */
public class InterceptionTransformer implements ClassFileTransformer {
    /**
     * Owner of every inserted static call.
     */
    private static final String HANDLER = Type.getInternalName(ProbeHandler.class);
    private static final String OBJECT = "java/lang/Object";
    /**
     * Classes under these prefixes are never woven, which keeps the platform, ASM and the agent
     * itself out of the rewrite.
     */
    private static final String[] SKIPPED = {"java/", "jdk/", "sun/", "com/sun/", "org/objectweb/asm/", "com/zendeno/"}; //NON-NLS
    /**
     * The one agent package that is woven despite the com/zendeno/ entry in SKIPPED; isSkipped
     * checks it first.
     */
    private static final String CALLEE_PACKAGE = "com/zendeno/agent/callee/"; //NON-NLS

    /**
     * Built once in the constructor and only read afterwards; its order decides how hooks of
     * several definitions nest in one method.
     */
    private final List<Target> targets = new ArrayList<>();
    /**
     * Per-loader ClassInfo caches keyed by internal name. Weak keys let a loader's cache go once
     * the loader is collected, and the synchronized wrapper covers computeIfAbsent from concurrent
     * class loads.
     */
    private final Map<ClassLoader, Map<String, ClassInfo>> infos = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Cache used when cache receives a null loader; lookups for it read resources through the
     * system class loader.
     */
    private final Map<String, ClassInfo> bootInfos = new ConcurrentHashMap<>();
    /**
     * Set while this thread weaves, so any class whose loading this thread triggers meanwhile
     * passes through untouched instead of recursing into weave.
     */
    private final ThreadLocal<Boolean> transforming = new ThreadLocal<>();

    /**
     * Each definition becomes a Target at once, which parses its class string and asks
     * ProbeHandler for its site.
     */
    public InterceptionTransformer(List<InterceptionDefinition> definitions) {
        for (InterceptionDefinition definition : definitions) {
            targets.add(new Target(definition));
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain, byte[] bytes) {
        // Returning null tells the JVM to keep the class bytes unchanged. Classes without a name,
        // classes of the bootstrap loader, nested calls on a weaving thread and skipped packages
        // are all left alone.
        if (className == null || loader == null || transforming.get() != null || isSkipped(className)) {
            return null;
        }
        transforming.set(Boolean.TRUE);
        try {
            return weave(loader, className, bytes);
        } catch (Throwable t) {
            ErrorReporter.report(new IllegalStateException("Could not weave " + className, t));
            return null;
        } finally {
            // Cleared on every path, so the next class on this thread is woven again.
            transforming.remove();
        }
    }

    private static boolean isSkipped(String className) {
        // Checked before SKIPPED because the callee package lies under a skipped prefix.
        if (className.startsWith(CALLEE_PACKAGE)) {
            return false;
        }
        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the woven class, or null when no definition applies to it.
     */
    public byte[] weave(ClassLoader loader, String className, byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        ClassInfo self = new ClassInfo(reader);
        // Cached before matching so that later subclasses, whose supertype walk reaches this
        // class, and commonSuperClass find it without reading its bytes again.
        cache(loader).put(className, self);
        List<Target> matching = new ArrayList<>();
        // Computed lazily and at most once; a target that names this very class needs no hierarchy
        // walk.
        Set<String> supertypes = null;
        for (Target target : targets) {
            // Excluded prefixes win over any type match.
            if (target.excludes(className)) {
                continue;
            }
            if (!className.equals(target.type)) {
                if (supertypes == null) {
                    supertypes = supertypes(loader, self);
                }
                if (!supertypes.contains(target.type)) {
                    continue;
                }
            }
            matching.add(target);
        }
        if (matching.isEmpty()) {
            return null;
        }
        // A first pass without code collects this class's own fields (name to descriptor) and
        // methods (name plus descriptor), used for field loads in enter and by declaresMatch;
        // inherited members are not included.
        Map<String, String> fields = new HashMap<>();
        Set<String> methods = new HashSet<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                fields.put(name, descriptor);
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                methods.add(name + descriptor);
                return null;
            }
        }, ClassReader.SKIP_CODE);

        // An array so the anonymous visitor can set it; it stays false when no method matched by
        // name, descriptor and methodMatches.
        boolean[] woven = {false};
        // Frames are recomputed because the inserted code and handlers change the stack at branch
        // targets. getCommonSuperClass is overridden so that merging two types reads class files
        // through the application's loader instead of loading classes.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return commonSuperClass(loader, type1, type2);
            }
        };
        // SKIP_FRAMES drops the class's own frames, which COMPUTE_FRAMES replaces in full.
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                // Abstract and native methods have no code to hook.
                if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || mv == null) {
                    return mv;
                }
                // Holds the sites already woven into this method, so two definitions with the same
                // site hook it only once.
                Set<Integer> sites = new LinkedHashSet<>();
                for (Target target : matching) {
                    InterceptionDefinition definition = target.definition;
                    if (definition.getMethodName().equals(name) && (definition.getDescriptor() == null || definition.getDescriptor().equals(descriptor))
                            && declaresMatch(definition.getMethodMatches(), methods) && sites.add(target.site)) {
                        // Each adapter wraps the previous one: the first matching definition's
                        // enter runs first and its exit last, and its catch range encloses those
                        // of later ones.
                        mv = new HookAdapter(mv, access, name, descriptor, className, target, fields);
                        woven[0] = true;
                    }
                }
                return mv;
            }
        }, ClassReader.SKIP_FRAMES);
        // Null when no method got a hook, so the JVM keeps the original bytes even though the
        // class matched a target.
        return woven[0] ? writer.toByteArray() : null;
    }

    private static boolean declaresMatch(MethodMatch[] matches, Set<String> methods) {
        // A definition without methodMatches applies to any class; otherwise the class must itself
        // declare one listed name and descriptor, inherited methods not counting.
        if (matches == null) {
            return true;
        }
        for (MethodMatch match : matches) {
            if (methods.contains(match.name + match.descriptor)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, ClassInfo> cache(ClassLoader loader) {
        // A null loader maps to bootInfos; computeIfAbsent creates a loader's map on first use.
        return loader == null ? bootInfos : infos.computeIfAbsent(loader, l -> new ConcurrentHashMap<>());
    }

    private ClassInfo info(ClassLoader loader, String name) {
        Map<String, ClassInfo> cache = cache(loader);
        ClassInfo info = cache.get(name);
        // Reads the class file as a resource, e.g. a/b/C.class for a/b/C, and caches the parsed
        // header. A missing or unreadable file returns null and is not cached, so a later lookup
        // tries again.
        if (info == null) {
            String resource = name + ".class";
            try (InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource)) {
                if (in == null) {
                    return null;
                }
                info = new ClassInfo(new ClassReader(in));
            } catch (IOException e) {
                return null;
            }
            cache.put(name, info);
        }
        return info;
    }

    /**
     * Breadth-first walk over superclasses and interfaces that returns every supertype's internal
     * name, java/lang/Object included.
     */
    private Set<String> supertypes(ClassLoader loader, ClassInfo self) {
        Set<String> result = new HashSet<>();
        Deque<ClassInfo> pending = new ArrayDeque<>();
        pending.add(self);
        while (!pending.isEmpty()) {
            ClassInfo info = pending.poll();
            List<String> direct = new ArrayList<>(List.of(info.interfaces));
            if (info.superName != null) {
                direct.add(info.superName);
            }
            for (String name : direct) {
                // The set check stops a shared interface from being walked twice. A type whose
                // class file cannot be read stays in the result, but its own supertypes are not
                // added.
                if (result.add(name)) {
                    ClassInfo superInfo = info(loader, name);
                    if (superInfo != null) {
                        pending.add(superInfo);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the nearest class that both types extend, for ASM's frame merging. Interfaces or
     * unreadable types give java/lang/Object. Example: with B and C both extending A, the chain of
     * B is {B, A, java/lang/Object}, and walking up from C finds A first.
     */
    private String commonSuperClass(ClassLoader loader, String type1, String type2) {
        ClassInfo info1 = info(loader, type1);
        ClassInfo info2 = info(loader, type2);
        if (info1 == null || info2 == null || info1.isInterface || info2.isInterface) {
            return OBJECT;
        }
        Set<String> chain = new HashSet<>();
        // The walk ends at a null superName, reached above java/lang/Object or at a type that
        // cannot be read.
        for (String type = type1; type != null; type = superName(loader, type)) {
            chain.add(type);
        }
        for (String type = type2; type != null; type = superName(loader, type)) {
            if (chain.contains(type)) {
                return type;
            }
        }
        return OBJECT;
    }

    private String superName(ClassLoader loader, String type) {
        ClassInfo info = info(loader, type);
        return info != null ? info.superName : null;
    }

    /**
     * Only the header facts that the hierarchy walks need; the class bytes themselves are not
     * kept.
     */
    private static final class ClassInfo {
        final String superName;
        final String[] interfaces;
        final boolean isInterface;

        ClassInfo(ClassReader reader) {
            superName = reader.getSuperName();
            interfaces = reader.getInterfaces();
            isInterface = (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
        }
    }

    private static final class Target {
        final InterceptionDefinition definition;
        final String type;
        final String[] excluded;
        /**
         * Id from ProbeHandler.site for the handler and type; every inserted call passes it, and
         * weave hooks each site at most once per method.
         */
        final int site;

        Target(InterceptionDefinition definition) {
            this.definition = definition;
            // Example: "com.app.Service|-com.app.internal, -com.app.test" gives type
            // com/app/Service and excluded prefixes com/app/internal and com/app/test. Without "|"
            // the list stays empty, and the limit of 2 leaves any further "|" in the prefix part.
            String[] parts = definition.getClassName().split("\\|", 2);
            type = parts[0].replace('.', '/');
            List<String> prefixes = new ArrayList<>();
            if (parts.length > 1) {
                for (String prefix : parts[1].split(",")) {
                    prefixes.add(prefix.trim().replaceFirst("^-", "").replace('.', '/'));
                }
            }
            excluded = prefixes.toArray(new String[0]);
            site = ProbeHandler.site(definition.getHandler(), definition.getType());
        }

        /**
         * A plain prefix test on the internal name, so a package prefix also excludes its
         * subpackages.
         */
        boolean excludes(String className) {
            for (String prefix : excluded) {
                if (className.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Adds the calls of one definition's site to one method.
     */
    private static final class HookAdapter extends MethodVisitor {
        /**
         * Constructors get enter before each return and no exit or thrown hook.
         */
        private final boolean constructor;
        private final boolean isStatic;
        private final String owner;
        private final Type[] arguments;
        private final Type returnType;
        private final Target target;
        private final Map<String, String> fields;
        /**
         * Marks the first instruction after enter; it opens the catch-all range, so an exception
         * from enter itself does not reach thrown.
         */
        private Label start;

        HookAdapter(MethodVisitor mv, int access, String name, String descriptor, String owner, Target target, Map<String, String> fields) {
            super(Opcodes.ASM9, mv);
            this.constructor = name.equals("<init>");
            this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
            this.owner = owner;
            this.arguments = Type.getArgumentTypes(descriptor);
            this.returnType = Type.getReturnType(descriptor);
            this.target = target;
            this.fields = fields;
        }

        @Override
        public void visitCode() {
            super.visitCode();
            // enter cannot run at the start of a constructor, where this is not yet initialized
            // and may not be passed to a method.
            if (!constructor) {
                enter();
                start = new Label();
                super.visitLabel(start);
            }
        }

        @Override
        public void visitInsn(int opcode) {
            // IRETURN through RETURN are the six return opcodes, one per kind of return value;
            // ATHROW is not among them and is covered by thrown in ordinary methods.
            if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                if (constructor) {
                    // In a constructor, enter runs at each return, after the body has set the
                    // object's fields.
                    enter();
                } else {
                    exit(opcode);
                }
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // The catch-all range spans the whole body. It is added here, after the code's own
            // handlers, so those are tried first and only escaping exceptions reach thrown.
            if (!constructor) {
                Label end = new Label();
                Label handler = new Label();
                super.visitLabel(end);
                super.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
                super.visitLabel(handler);
                // DUP keeps one copy of the exception for ATHROW after thrown consumes the other,
                // so the original exception propagates unchanged.
                super.visitInsn(Opcodes.DUP);
                pushInt(target.site);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HANDLER, "thrown", "(Ljava/lang/Throwable;I)V", false);
                super.visitInsn(Opcodes.ATHROW);
            }
            super.visitMaxs(maxStack, maxLocals);
        }

        /**
         * Builds the call enter(site, this or null, Object[] values), where the array holds the
         * chosen arguments in parameterIndexes order followed by the listed fields. Example:
         * indexes {0, 2} and fields {"name"} give a three-element array of argument 0, argument 2
         * and the field.
         */
        private void enter() {
            InterceptionDefinition definition = target.definition;
            int[] indexes = definition.getParameterIndexes();
            String[] fieldNames = definition.getFields();
            pushInt(target.site);
            if (isStatic) {
                super.visitInsn(Opcodes.ACONST_NULL);
            } else {
                super.visitVarInsn(Opcodes.ALOAD, 0);
            }
            pushInt(indexes.length + fieldNames.length);
            super.visitTypeInsn(Opcodes.ANEWARRAY, OBJECT);
            for (int i = 0; i < indexes.length; i++) {
                super.visitInsn(Opcodes.DUP);
                pushInt(i);
                // Loads with the opcode for the argument's type from its local slot, then boxes a
                // primitive so it fits the Object array.
                super.visitVarInsn(arguments[indexes[i]].getOpcode(Opcodes.ILOAD), slot(indexes[i]));
                box(arguments[indexes[i]]);
                super.visitInsn(Opcodes.AASTORE);
            }
            for (int i = 0; i < fieldNames.length; i++) {
                super.visitInsn(Opcodes.DUP);
                pushInt(indexes.length + i);
                String fieldDescriptor = fields.get(fieldNames[i]);
                // A static method has no this to read from, and a field the class does not itself
                // declare has no known descriptor; both pass null.
                if (isStatic || fieldDescriptor == null) {
                    super.visitInsn(Opcodes.ACONST_NULL);
                } else {
                    super.visitVarInsn(Opcodes.ALOAD, 0);
                    super.visitFieldInsn(Opcodes.GETFIELD, owner, fieldNames[i], fieldDescriptor);
                    box(Type.getType(fieldDescriptor));
                }
                super.visitInsn(Opcodes.AASTORE);
            }
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HANDLER, "enter", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
            int callback = definition.getCallbackIndex();
            // Outside the argument range, or in a constructor where enter runs only at the
            // returns, the result is dropped.
            if (callback >= 0 && callback < arguments.length && !constructor) {
                // A null result keeps the original argument.
                Label keep = new Label();
                Label done = new Label();
                super.visitInsn(Opcodes.DUP);
                super.visitJumpInsn(Opcodes.IFNULL, keep);
                // A non-null result is cast to the parameter's type and stored in its local slot,
                // so the rest of the method sees it in place of the argument.
                super.visitTypeInsn(Opcodes.CHECKCAST, arguments[callback].getInternalName());
                super.visitVarInsn(Opcodes.ASTORE, slot(callback));
                super.visitJumpInsn(Opcodes.GOTO, done);
                super.visitLabel(keep);
                super.visitInsn(Opcodes.POP);
                super.visitLabel(done);
            } else {
                super.visitInsn(Opcodes.POP);
            }
        }

        private void exit(int opcode) {
            // Leaves the stack as the return instruction expects. void passes null. A primitive is
            // duplicated (DUP2 for long and double, which take two slots), the copy is boxed for
            // exit, and exit's result is popped so the original value returns. A reference is
            // handed over itself, and exit's result, cast back to the return type, is what the
            // method returns.
            if (opcode == Opcodes.RETURN) {
                super.visitInsn(Opcodes.ACONST_NULL);
            } else if (opcode != Opcodes.ARETURN) {
                super.visitInsn(returnType.getSize() == 2 ? Opcodes.DUP2 : Opcodes.DUP);
                box(returnType);
            }
            pushInt(target.site);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HANDLER, "exit", "(Ljava/lang/Object;I)Ljava/lang/Object;", false);
            if (opcode == Opcodes.ARETURN) {
                super.visitTypeInsn(Opcodes.CHECKCAST, returnType.getInternalName());
            } else {
                super.visitInsn(Opcodes.POP);
            }
        }

        private int slot(int index) {
            // Maps an argument index to its local slot: slot 0 holds this in an instance method,
            // and long and double take two slots. Example: an instance method (int, long, String)
            // keeps argument 2 in slot 1 + 1 + 2 = 4.
            int slot = isStatic ? 0 : 1;
            for (int i = 0; i < index; i++) {
                slot += arguments[i].getSize();
            }
            return slot;
        }

        private void pushInt(int value) {
            // LDC of an Integer covers any int value, so no opcode has to be chosen by size.
            super.visitLdcInsn(value);
        }

        private void box(Type type) {
            // Objects and arrays need no boxing; each primitive is boxed through its wrapper's
            // valueOf. The default case is double, since void never reaches here.
            if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) {
                return;
            }
            String boxed;
            switch (type.getSort()) {
                case Type.BOOLEAN: boxed = "java/lang/Boolean"; break;
                case Type.BYTE: boxed = "java/lang/Byte"; break;
                case Type.CHAR: boxed = "java/lang/Character"; break;
                case Type.SHORT: boxed = "java/lang/Short"; break;
                case Type.INT: boxed = "java/lang/Integer"; break;
                case Type.LONG: boxed = "java/lang/Long"; break;
                case Type.FLOAT: boxed = "java/lang/Float"; break;
                default: boxed = "java/lang/Double";
            }
            super.visitMethodInsn(Opcodes.INVOKESTATIC, boxed, "valueOf", "(" + type.getDescriptor() + ")L" + boxed + ";", false);
        }
    }
}
