// Stand-in for Fabric API's ClientPlayNetworking: global receivers of the client.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<class_8710>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id.id(), (PlayPayloadHandler<class_8710>) handler) == null;
    }

    /**
     * No such method in Fabric API.
     */
    public static boolean hasReceiver(class_8710.class_9154<?> id) { return RECEIVERS.containsKey(id.id()); }

    /** Hands a payload that arrived from the server to its receiver. */
    public static void receive(class_8710 payload, Context context) {
        PlayPayloadHandler<class_8710> handler = RECEIVERS.get(payload.method_56479().id());
        // Runs the handler on the caller's thread; Fabric API runs play receivers on the client
        // thread.
        if (handler != null) handler.receive(payload, context);
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        PacketSender responseSender();
    }
}
