package valvadex.agent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

// Agent stand-in: merges a weave class into the class of the same name with ASM.
class Weaver implements Opcodes {

    // The name of a class marked @Weaving (a class-file annotation), else null.
    static String weaveName(byte[] bytes) {
        ClassNode cn = node(bytes, ClassReader.SKIP_CODE);
        if(cn.invisibleAnnotations != null)
            for(AnnotationNode mark : cn.invisibleAnnotations)
                if(mark.desc.equals("Lvalvadex/agent/api/weaving/Weaving;")) return cn.name;
        return null;
    }

    static byte[] weave(byte[] target, byte[] weave) {
        ClassNode cn = node(target, 0);
        ClassNode wn = node(weave, 0);
        fields: for(FieldNode f : wn.fields) {
            for(FieldNode g : cn.fields)
                if(g.name.equals(f.name)) continue fields;
            cn.fields.add(f);
        }
        for(MethodNode m : wn.methods) {
            if((m.access & ACC_ABSTRACT) != 0 || m.name.startsWith("<")) continue;
            for(MethodNode origin : cn.methods) {
                if(origin.name.equals(m.name) == false || origin.desc.equals(m.desc) == false) continue;
                // The original body stays under a private name, called where the weave calls OriginMethod.call().
                origin.name = "origin$" + m.name;
                origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
                for(AbstractInsnNode insn : m.instructions.toArray())
                    if(insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals("valvadex/agent/api/weaving/OriginMethod")) {
                        int slot = 0;
                        m.instructions.insertBefore(insn, new VarInsnNode(ALOAD, slot++));
                        for(Type arg : Type.getArgumentTypes(origin.desc)) {
                            m.instructions.insertBefore(insn, new VarInsnNode(arg.getOpcode(ILOAD), slot));
                            slot += arg.getSize();
                        }
                        m.instructions.set(insn, new MethodInsnNode(INVOKESPECIAL, cn.name, origin.name, origin.desc, false));
                    }
                break;
            }
            cn.methods.add(m);
        }
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cn.accept(cw);
        return cw.toByteArray();
    }

    private static ClassNode node(byte[] bytes, int flags) {
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, flags);
        return cn;
    }
}
