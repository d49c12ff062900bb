// The start's in-process game connection, a stand-in for the network between the client and a Minecraft server
// running Zyntra: the player joins a stand-in MinecraftServer; both sides' connection events fire; each payload
// crosses as the bytes of its registered codec; the server's networkHandler.disconnect ends it.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_419;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Connection {
    private static final Logger LOG = LoggerFactory.getLogger("Connection");
    public static final MinecraftServer SERVER = new MinecraftServer();
    private static volatile Connection current;

    private final class_3222 player;
    private final class_3244 handler;
    private final PacketSender toClient = this::sendToClient;
    private final PacketSender toServer = this::sendToServer;

    private Connection(String name) {
        player = new class_3222(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        handler = new class_3244(player, this::kick);
    }

    /** The open connection of this player, or null. */
    public static Connection of(class_3222 player) {
        Connection c = current;
        return c != null && c.player == player ? c : null;
    }

    /** The client joins the server as the named player. */
    public static synchronized void join(String name) {
        // Only one player can be connected at a time in this stub, unlike a real server, which
        // holds many.
        if (current != null) throw new IllegalStateException("Already connected");
        Connection c = new Connection(name);
        current = c;
        SERVER.method_3760().method_14571().add(c.player);
        LOG.info("{} ({}) joined the server", name, c.player.method_5667());
        ServerPlayConnectionEvents.JOIN.listeners().forEach(l -> l.onPlayReady(c.handler, c.toClient, SERVER));
        // The client's network handler is passed as null here, where Fabric API passes the
        // ClientPlayNetworkHandler of the connection.
        ClientPlayConnectionEvents.JOIN.listeners().forEach(l -> l.onPlayReady(null, c.toServer, class_310.method_1551()));
    }

    /** The connection is lost: both sides are told, and the client shows the disconnected screen. */
    public static void leave() {
        Connection c = current;
        if (c != null) c.close();
        showDisconnected(class_2561.method_43470("Connection lost"));
    }

    public void sendToClient(class_8710 payload) {
        if (current != this) return;
        class_8710 received = PayloadTypeRegistry.playS2C().transfer(payload);
        LOG.info("server -> {}: {}", player.method_5477().getString(), payload);
        // The receiver runs at once on the sending thread, while Fabric API queues payloads and
        // calls play receivers later on the game thread.
        ClientPlayNetworking.receive(received, new ClientContext(class_310.method_1551(), toServer));
    }

    public void sendToServer(class_8710 payload) {
        if (current != this) return;
        class_8710 received = PayloadTypeRegistry.playC2S().transfer(payload);
        LOG.info("{} -> server: {}", player.method_5477().getString(), payload);
        ServerPlayNetworking.receive(received, new ServerContext(player, SERVER, toClient));
    }

    private void kick(class_2561 reason) {
        if (current != this) return;
        LOG.info("{} was kicked: {}", player.method_5477().getString(), reason.getString());
        close();
        showDisconnected(reason);
    }

    private synchronized void close() {
        if (current != this) return;
        current = null;
        SERVER.method_3760().method_14571().remove(player);
        LOG.info("{} left the server", player.method_5477().getString());
        ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(l -> l.onPlayDisconnect(handler, SERVER));
        // Here too the client's network handler is null, unlike Fabric API, which gives the
        // handler of the closing connection.
        ClientPlayConnectionEvents.DISCONNECT.listeners().forEach(l -> l.onPlayDisconnect(null, class_310.method_1551()));
    }

    private static void showDisconnected(class_2561 reason) {
        class_310 client = class_310.method_1551();
        client.method_1507(new class_419(client.field_1755, class_2561.method_43470("Disconnected"), reason));
    }

    private record ClientContext(class_310 client, PacketSender responseSender) implements ClientPlayNetworking.Context {}

    private record ServerContext(class_3222 player, MinecraftServer server, PacketSender responseSender)
            implements ServerPlayNetworking.Context {}
}
