// Stand-in for Minecraft 1.21.1's RegistryByteBuf (class_9129): bytes with length-prefixed UTF-8 strings.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class class_9129 {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private final DataInputStream in;

    /** An empty buffer to write into. */
    public class_9129() { in = null; }

    /** A buffer to read the given bytes from. */
    public class_9129(byte[] data) { in = new DataInputStream(new ByteArrayInputStream(data)); }

    /** writeString */
    public class_9129 method_10814(String value) {
        try {
            byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
            out.writeInt(utf8.length);
            out.write(utf8);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** readString */
    public String method_19772() {
        try {
            return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] toByteArray() { return bytes.toByteArray(); }
}
