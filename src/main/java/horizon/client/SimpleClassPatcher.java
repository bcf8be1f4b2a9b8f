/*
 * Rewrites class-file bytes so that instance, no-argument, void methods other than constructors
 * and static initializers call HorizonRuntimePatch.onTitleScreenInit with their receiver before
 * each byte read as a return opcode. ClassFile parses the constant pool, appends a Methodref to
 * the hook and writes the pool out again. injectInitHook then copies the rest of the class in file
 * order and passes each matching Code attribute to patchCodeAttribute. A null result means no
 * method changed.
 */
package horizon.client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SimpleClassPatcher {
    private static final int ACC_STATIC = 0x0008;

    private SimpleClassPatcher() {}

    /**
     * Each step must advance pos by exactly the bytes it copied, because a wrong count shifts
     * every later offset. The hook reference is added before the pool is written, so the new
     * entries and count land in the output.
     */
    static byte[] injectInitHook(byte[] bytes) throws IOException {
        ClassFile cf = ClassFile.parse(bytes);
        int hookRef = cf.addMethodRef("horizon/client/HorizonRuntimePatch", "onTitleScreenInit", "(Ljava/lang/Object;)V");
        boolean changed = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 512);
        DataOutputStream data = new DataOutputStream(out);
        cf.writeHeaderAndConstantPool(data);
        // These 6 bytes are access flags, this_class and super_class, copied unchanged.
        data.write(bytes, cf.afterCp, 6);
        int pos = cf.afterCp + 6;
        int ifaceCount = readU2(bytes, pos); data.writeShort(ifaceCount); pos += 2;
        data.write(bytes, pos, ifaceCount * 2); pos += ifaceCount * 2;

        int fieldCount = readU2(bytes, pos); data.writeShort(fieldCount); pos += 2;
        for (int i = 0; i < fieldCount; i++) pos = copyMember(bytes, pos, data);

        int methodCount = readU2(bytes, pos); data.writeShort(methodCount); pos += 2;
        for (int i = 0; i < methodCount; i++) {
            int accessFlags = readU2(bytes, pos);
            int nameIndex = readU2(bytes, pos + 2);
            int descIndex = readU2(bytes, pos + 4);
            int attrCount = readU2(bytes, pos + 6);
            String name = cf.utf8(nameIndex);
            String desc = cf.utf8(descIndex);
            // The injected aload_0 needs a receiver in local slot 0, which only instance methods
            // have. It is passed as the Object argument.
            boolean instanceNoArgVoid = (accessFlags & ACC_STATIC) == 0 && "()V".equals(desc)
                    && !"<init>".equals(name) && !"<clinit>".equals(name);
            data.writeShort(accessFlags); data.writeShort(nameIndex); data.writeShort(descIndex); data.writeShort(attrCount);
            pos += 8;
            for (int a = 0; a < attrCount; a++) {
                int attrName = readU2(bytes, pos);
                int attrLen = readU4(bytes, pos + 2);
                // A Code body may change length, so a replacement is written with its own new
                // length.
                if (instanceNoArgVoid && "Code".equals(cf.utf8(attrName))) {
                    byte[] replacement = patchCodeAttribute(bytes, pos + 6, attrLen, hookRef);
                    if (replacement != null) {
                        data.writeShort(attrName);
                        data.writeInt(replacement.length);
                        data.write(replacement);
                        changed = true;
                    } else {
                        data.write(bytes, pos, 6 + attrLen);
                    }
                } else {
                    data.write(bytes, pos, 6 + attrLen);
                }
                pos += 6 + attrLen;
            }
        }
        // The class attribute count and everything after it are copied unchanged.
        data.writeShort(readU2(bytes, pos)); pos += 2; // class attrs
        data.write(bytes, pos, bytes.length - pos);
        data.flush();
        // Returns null when nothing was injected, even though the pool written to out already
        // holds the added entries.
        return changed ? out.toByteArray() : null;
    }

    /**
     * codeAttrBody points just past the 6-byte attribute header, at max_stack (2 bytes),
     * max_locals (2) and code_length (4), followed by the code. Returns null on an out-of-range
     * length or when no 0xB1 byte is found.
     */
    private static byte[] patchCodeAttribute(byte[] bytes, int codeAttrBody, int codeAttrLen, int hookRef) throws IOException {
        int maxStack = readU2(bytes, codeAttrBody);
        int maxLocals = readU2(bytes, codeAttrBody + 2);
        int codeLen = readU4(bytes, codeAttrBody + 4);
        int codeStart = codeAttrBody + 8;
        int codeEnd = codeStart + codeLen;
        if (codeLen <= 0 || codeEnd > codeAttrBody + codeAttrLen) return null;
        ByteArrayOutputStream newCode = new ByteArrayOutputStream(codeLen + 32);
        boolean changed = false;
        for (int i = codeStart; i < codeEnd; i++) {
            int op = bytes[i] & 0xFF;
            // Each match adds 4 bytes. A 12-byte method with its return at offset 10 becomes 16
            // bytes, with the return at offset 14.
            if (op == 0xB1) { // before each return: load this, then call the hook.
                newCode.write(0x2A); // aload_0
                newCode.write(0xB8); // invokestatic
                newCode.write((hookRef >>> 8) & 0xFF);
                newCode.write(hookRef & 0xFF);
                changed = true;
            }
            newCode.write(op);
        }
        if (!changed) return null;
        byte[] patchedCode = newCode.toByteArray();
        ByteArrayOutputStream body = new ByteArrayOutputStream(codeAttrLen + (patchedCode.length - codeLen));
        DataOutputStream d = new DataOutputStream(body);
        // The hook call pushes one reference, so a max_stack of 0 is raised to 1.
        d.writeShort(Math.max(maxStack, 1));
        d.writeShort(maxLocals);
        d.writeInt(patchedCode.length);
        d.write(patchedCode);
        // Exception table + Code attributes are copied byte-for-byte.
        d.write(bytes, codeEnd, codeAttrBody + codeAttrLen - codeEnd);
        d.flush();
        return body.toByteArray();
    }

    /**
     * Copies one field record: an 8-byte header ending in the attribute count, then each attribute
     * as a 6-byte header plus its u4 length. Returns the offset after the record.
     */
    private static int copyMember(byte[] bytes, int pos, DataOutputStream data) throws IOException {
        int start = pos;
        int attrs = readU2(bytes, pos + 6);
        pos += 8;
        for (int i = 0; i < attrs; i++) pos += 6 + readU4(bytes, pos + 2);
        data.write(bytes, start, pos - start);
        return pos;
    }

    private static int readU2(byte[] b, int p) { return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF); }
    private static int readU4(byte[] b, int p) { return (readU2(b, p) << 16) | readU2(b, p + 2); }

    /**
     * Holds the pool in a growable list indexed as in the file, with slot 0 unused. It also maps
     * Utf8 indices to decoded text so names and descriptors can be compared as strings.
     */
    private static final class ClassFile {
        final byte[] original;
        final int afterCp;
        final List<CpEntry> cp;
        final Map<Integer, String> utf8 = new HashMap<>();
        ClassFile(byte[] original, int afterCp, List<CpEntry> cp) {
            this.original = original; this.afterCp = afterCp; this.cp = cp;
            for (int i = 1; i < cp.size(); i++) {
                CpEntry e = cp.get(i);
                if (e != null && e.tag == 1) utf8.put(i, new String(e.data, StandardCharsets.UTF_8));
            }
        }
        static ClassFile parse(byte[] b) throws IOException {
            if (readU4(b, 0) != 0xCAFEBABE) throw new IOException("not class");
            int count = readU2(b, 8);
            // The list is pre-filled with nulls so cp.size() equals constant_pool_count and
            // appended entries take the next indices.
            List<CpEntry> cp = new ArrayList<>(Collections.nCopies(count, null));
            int p = 10;
            for (int i = 1; i < count; i++) {
                int tag = b[p++] & 0xFF;
                switch (tag) {
                    case 1: { int len = readU2(b, p); p += 2; cp.set(i, new CpEntry(tag, Arrays.copyOfRange(b, p, p + len))); p += len; break; }
                    case 3: case 4: cp.set(i, new CpEntry(tag, Arrays.copyOfRange(b, p, p + 4))); p += 4; break;
                    // Long and double take two pool slots. The i++ leaves the second slot null,
                    // and the writer skips nulls.
                    case 5: case 6: cp.set(i, new CpEntry(tag, Arrays.copyOfRange(b, p, p + 8))); p += 8; i++; break;
                    case 15: cp.set(i, new CpEntry(tag, Arrays.copyOfRange(b, p, p + 3))); p += 3; break;
                    case 7: case 8: case 16: case 19: case 20: cp.set(i, new CpEntry(tag, Arrays.copyOfRange(b, p, p + 2))); p += 2; break;
                    case 9: case 10: case 11: case 12: case 17: case 18: cp.set(i, new CpEntry(tag, Arrays.copyOfRange(b, p, p + 4))); p += 4; break;
                    default: throw new IOException("unknown cp tag " + tag);
                }
            }
            // p is now just past the last pool entry, which becomes afterCp.
            return new ClassFile(b, p, cp);
        }
        String utf8(int i) { return utf8.getOrDefault(i, ""); }
        int addUtf8(String s) { byte[] data = s.getBytes(StandardCharsets.UTF_8); cp.add(new CpEntry(1, data)); int idx = cp.size() - 1; utf8.put(idx, s); return idx; }
        int addClass(String internal) { int name = addUtf8(internal); cp.add(new CpEntry(7, u2bytes(name))); return cp.size() - 1; }
        int addNameAndType(String name, String desc) { int n = addUtf8(name); int d = addUtf8(desc); cp.add(new CpEntry(12, u4bytes(n, d))); return cp.size() - 1; }
        /**
         * Appends six entries: three Utf8, a Class, a NameAndType and the Methodref. With a pool
         * count of 100 they take indices 100 to 105, and the method returns 105.
         */
        int addMethodRef(String className, String name, String desc) { int cls = addClass(className); int nt = addNameAndType(name, desc); cp.add(new CpEntry(10, u4bytes(cls, nt))); return cp.size() - 1; }
        /**
         * The 8 bytes of magic and version come from the input. The count is the list size, so it
         * includes appended entries.
         */
        void writeHeaderAndConstantPool(DataOutputStream out) throws IOException {
            out.write(original, 0, 8);
            out.writeShort(cp.size());
            for (int i = 1; i < cp.size(); i++) {
                CpEntry e = cp.get(i);
                if (e == null) continue;
                out.writeByte(e.tag);
                if (e.tag == 1) out.writeShort(e.data.length);
                out.write(e.data);
            }
        }
        static byte[] u2bytes(int v) { return new byte[]{(byte) (v >>> 8), (byte) v}; }
        static byte[] u4bytes(int h, int l) { return new byte[]{(byte) (h >>> 8), (byte) h, (byte) (l >>> 8), (byte) l}; }
    }

    private record CpEntry(int tag, byte[] data) {}
}
