/*
 * Stand-in for org.freeinternals.classfile.core.ClassFile, written from this project's calls:
 * it parses a class file only as far as its access flags.
 */
package org.freeinternals.classfile.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The head of a parsed class file.
 */
public final class ClassFile {

    private final AccessFlags accessFlags;

    /**
     * @throws IOException if <code>bytes</code> are not a class file
     */
    public ClassFile(final byte[] bytes) throws IOException {
        final DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
        if (input.readInt() != 0xCAFEBABE) {
            throw new IOException("Not a class file");
        }
        input.readUnsignedShort(); // minor version
        input.readUnsignedShort(); // major version
        final int constantPoolCount = input.readUnsignedShort();
        for (int i = 1; i < constantPoolCount; ++i) {
            final int tag = input.readUnsignedByte();
            switch (tag) {
                case 1: // Utf8
                    input.skipBytes(input.readUnsignedShort());
                    break;
                case 7: case 8: case 16: case 19: case 20: // Class, String, MethodType, Module, Package
                    input.skipBytes(2);
                    break;
                case 15: // MethodHandle
                    input.skipBytes(3);
                    break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    input.skipBytes(4);
                    break;
                case 5: case 6: // Long and Double take two entries
                    input.skipBytes(8);
                    ++i;
                    break;
                default:
                    throw new IOException("Bad constant pool tag " + tag);
            }
        }
        this.accessFlags = new AccessFlags(input.readUnsignedShort());
    }

    public final AccessFlags getAccessFlags() {
        return this.accessFlags;
    }

    /**
     * The access flags of a class, named by {@link #toString()}.
     */
    public static final class AccessFlags {

        private static final int[] FLAGS = { 0x0001, 0x0010, 0x0020, 0x0200, 0x0400, 0x1000, 0x2000, 0x4000, 0x8000 };

        private static final String[] NAMES = { "public", "final", "super", "interface", "abstract", "synthetic",
                "annotation", "enum", "module" };

        private final int value;

        AccessFlags(final int value) {
            this.value = value;
        }

        @Override
        public final String toString() {
            final StringBuilder result = new StringBuilder();
            for (int i = 0; i < FLAGS.length; ++i) {
                if ((this.value & FLAGS[i]) != 0) {
                    result.append(result.length() == 0 ? "" : " ").append(NAMES[i]);
                }
            }
            return result.toString();
        }

    }

}
