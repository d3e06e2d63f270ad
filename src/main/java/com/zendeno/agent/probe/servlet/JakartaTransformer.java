/*
 * Converts a compiled class that uses javax servlet types into a copy that uses jakarta servlet
 * types. The class gets the "_Jakarta" suffix on its name. `transform` runs the bytes through an
 * ASM read-visit-write chain. `visit` runs first and records the old and new class names. The
 * field, method and instruction callbacks that follow all pass their type names, descriptors and
 * signatures through `renameReferences`, which swaps the package prefix and also points
 * self-references at the renamed class.
 */
package com.zendeno.agent.probe.servlet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class JakartaTransformer extends ClassVisitor
{
    /**
     * Appended to the class name here, and also to each resolver script name by ServletProbe, so
     * the names it registers line up with the renamed classes.
     */
    static final String JAKARTA_SUFFIX = "_Jakarta";
    /**
     * Set in `visit` and read by every later rename, so it must be set before any field or method
     * is visited.
     */
    private String originalName;
    private String transformedName;

    /**
     * Passing the reader to the ClassWriter lets it reuse the original constant pool. Flags 0
     * means frames and max stack are not recomputed, which is why stack map frame entries are
     * renamed by hand in `visitFrame`.
     */
    public static byte[] transform(byte[] code)
    {
        ClassReader cr = new ClassReader(code);
        ClassWriter cw = new ClassWriter(cr, 0);
        ClassVisitor cv = new JakartaTransformer(cw);
        cr.accept(cv, 0);
        return cw.toByteArray();
    }

    public JakartaTransformer(ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
    {
        // ClassReader calls `visit` before any field or method callback, so both names are ready
        // in time; for example "com/x/Foo" becomes "com/x/Foo_Jakarta".
        originalName = name;
        transformedName = name + JAKARTA_SUFFIX;
        String[] renamedInterfaces = new String[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            renamedInterfaces[i] = renameReferences(interfaces[i]);
        }
        super.visit(version, access, transformedName, renameReferences(signature), renameReferences(superName), renamedInterfaces);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value)
    {
        return super.visitField(access, name, renameReferences(descriptor), renameReferences(signature), value);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descr, String signature, String[] exceptions)
    {
        // Method names and the exceptions array pass through unchanged; only type references are
        // rewritten, e.g. "(Ljavax/servlet/ServletRequest;)V" becomes
        // "(Ljakarta/servlet/ServletRequest;)V".
        return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, renameReferences(descr), renameReferences(signature), exceptions)) {
            @Override
            public void visitTypeInsn(int opcode, String type)
            {
                super.visitTypeInsn(opcode, renameReferences(type));
            }

            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface)
            {
                super.visitMethodInsn(opcode, renameReferences(owner), name, renameReferences(descriptor), isInterface);
            }

            @Override
            public void visitFieldInsn(int opcode, String owner, String name, String descriptor)
            {
                super.visitFieldInsn(opcode, renameReferences(owner), name, renameReferences(descriptor));
            }

            @Override
            public void visitMultiANewArrayInsn(String type, int opcode)
            {
                super.visitMultiANewArrayInsn(renameReferences(type), opcode);
            }

            @Override
            public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index)
            {
                super.visitLocalVariable(name, renameReferences(descriptor), renameReferences(signature), start, end, index);
            }

            @Override
            public void visitTryCatchBlock(Label start, Label end, Label handler, String type)
            {
                super.visitTryCatchBlock(start, end, handler, renameReferences(type));
            }

            @Override
            public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack)
            {
                // Frame arrays mix Integer codes for primitive, top and null slots, String
                // internal names for object types, and Label entries for uninitialized objects;
                // only the strings need renaming.
                super.visitFrame(type, nLocal, renameStringArgs(local), nStack, renameStringArgs(stack));
            }
        };
    }

    /**
     * Builds a new array rather than editing the caller's, and keeps a null array as null.
     */
    private Object[] renameStringArgs(Object[] entries)
    {
        if (entries == null) {
            return null;
        } else {
            Object[] result = new Object[entries.length];
            for (int i = 0; i < result.length; i++) {
                Object o = entries[i];
                if (o instanceof String) {
                    o = renameReferences((String) o);
                }
                result[i] = o;
            }
            return result;
        }
    }

    private String renameReferences(String name)
    {
        if (name == null) {
            return null;
        }
        // Plain substring replacement, javax prefix first and then the class name. A nested name
        // such as "com/x/Foo$Bar" therefore also becomes "com/x/Foo_Jakarta$Bar". Null input is
        // returned as is because ASM passes null for a missing signature or for a class with no
        // superclass.
        return name.replace("javax/servlet/", "jakarta/servlet/").replace(originalName, transformedName);
    }
}
