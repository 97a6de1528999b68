// Stand-in for Minecraft's PacketByteBuf (net.minecraft.class_2540): a growable byte buffer with a
// read position.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class class_2540 {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] data;
    private int reader;

    public class_2540() { }
    public class_2540(byte[] bytes) { written.writeBytes(bytes); }

    public class_2540 method_52983(byte[] bytes) { written.writeBytes(bytes); data = null; return this; }

    public int readableBytes() { return bytes().length - reader; }

    public class_2540 method_52979(byte[] into) {
        if (into.length > readableBytes()) throw new IndexOutOfBoundsException("read past the end");
        System.arraycopy(bytes(), reader, into, 0, into.length);
        reader += into.length;
        return this;
    }

    public byte[] toByteArray() { return Arrays.copyOfRange(bytes(), reader, bytes().length); }

    private byte[] bytes() { return data != null ? data : (data = written.toByteArray()); }
}
