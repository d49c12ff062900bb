// Stand-in for Fabric API's PayloadTypeRegistry: a codec per payload id and direction, registered once.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>("play C2S");
    private static final PayloadTypeRegistry<class_9129> S2C = new PayloadTypeRegistry<>("play S2C");
    private final String direction;
    private final Map<class_2960, class_9139<class_9129, class_8710>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) { this.direction = direction; }

    public static PayloadTypeRegistry<class_9129> playC2S() { return C2S; }

    public static PayloadTypeRegistry<class_9129> playS2C() { return S2C; }

    @SuppressWarnings("unchecked")
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id.id(), (class_9139<class_9129, class_8710>) (Object) codec) != null) {
            throw new IllegalArgumentException("Packet type " + id + " is already registered (" + direction + ")!");
        }
    }

    /** Encodes the payload with its registered codec and decodes the bytes, as the receiving side does. */
    public class_8710 transfer(class_8710 payload) {
        // Not part of Fabric API; each call encodes into a fresh buffer and decodes a new payload
        // from its bytes.
        class_9139<class_9129, class_8710> codec = codecs.get(payload.method_56479().id());
        if (codec == null) throw new IllegalArgumentException("Payload " + payload.method_56479() + " is not registered (" + direction + ")");
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        return codec.decode(new class_9129(buf.toByteArray()));
    }
}
