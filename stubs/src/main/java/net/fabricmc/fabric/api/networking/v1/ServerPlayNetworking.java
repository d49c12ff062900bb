// Stand-in for Fabric API's ServerPlayNetworking: global receivers, and sending over the start's connection.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;
import standin.Connection;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<class_8710>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id.id(), (PlayPayloadHandler<class_8710>) handler) == null;
    }

    /** True when the player is connected and its client registered a receiver for the id. */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> id) {
        return Connection.of(player) != null && ClientPlayNetworking.hasReceiver(id);
    }

    public static void send(class_3222 player, class_8710 payload) {
        Connection connection = Connection.of(player);
        if (connection == null) throw new IllegalStateException("Player " + player.method_5477().getString() + " is not connected");
        connection.sendToClient(payload);
    }

    /** Hands a payload that arrived from the player's client to its receiver. */
    public static void receive(class_8710 payload, Context context) {
        PlayPayloadHandler<class_8710> handler = RECEIVERS.get(payload.method_56479().id());
        if (handler != null) handler.receive(payload, context);
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_3222 player();

        MinecraftServer server();

        PacketSender responseSender();
    }
}
