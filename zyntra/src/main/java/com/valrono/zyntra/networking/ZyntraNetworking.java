/*
 * Runs a small handshake over two payload types, each carrying one string and registered for both
 * directions. On the server, a hello adds the sender's UUID to a shared set, and the comma-joined
 * set is resent to every player able to receive it; a joining player gets the current set plus the
 * server's mod list, and a disconnect removes the UUID and resends. A client's mod_sync list is
 * checked against the server's mod ids, and any missing ones are logged and reported to that
 * player. On the client, handleHelloS2C replaces the local set that isZyntraPlayer reads.
 */
package com.valrono.zyntra.networking;

import com.valrono.zyntra.ZyntraMod;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

/**
 * Custom networking channels "zyntra:hello" and "zyntra:mod_sync".
 * Server → Client: broadcasts the set of UUIDs that have Zyntra installed, and the server's mod list.
 * Client → Server: hello marks the sender as a Zyntra player; mod_sync carries the client's
 * mod list, and players missing any server mod are kicked.
 */
public class ZyntraNetworking {

    /**
     * Server side: the UUIDs of connected players whose hello arrived; concurrent sets let the
     * callbacks add, remove and stream without external locking.
     */
    private static final Set<UUID> zyntraPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Client side: the last UUID list received from the server, rebuilt by handleHelloS2C.
     */
    private static final Set<UUID> clientZyntraSet = ConcurrentHashMap.newKeySet();
    private static volatile boolean onZyntraServer = false;

    // ═══ Packet Records ════════════════════════════════════════════════
    public record HelloPayload(String data) implements class_8710 {
        public static final class_8710.class_9154<HelloPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("zyntra", "hello"));

        /**
         * Encodes the record as its single string and decodes by wrapping the string read back;
         * ModSyncPayload uses the same shape.
         */
        public static final class_9139<class_9129, HelloPayload> CODEC =
                class_9139.method_56438(
                        (value, buf) -> buf.method_10814(value.data()),
                        buf -> new HelloPayload(buf.method_19772())
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    public record ModSyncPayload(String modList) implements class_8710 {
        public static final class_8710.class_9154<ModSyncPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("zyntra", "mod_sync"));

        public static final class_9139<class_9129, ModSyncPayload> CODEC =
                class_9139.method_56438(
                        (value, buf) -> buf.method_10814(value.modList()),
                        buf -> new ModSyncPayload(buf.method_19772())
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // REGISTRATION
    // ══════════════════════════════════════════════════════════════════

    public static void registerCommon() {
        // Each type is registered in both directions because the server and the client each send
        // both.
        PayloadTypeRegistry.playC2S().register(HelloPayload.ID, HelloPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(HelloPayload.ID, HelloPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ModSyncPayload.ID, ModSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ModSyncPayload.ID, ModSyncPayload.CODEC);
    }

    public static void registerServer() {
        // The hello's text is ignored here; only the sender matters. A repeat hello leaves the set
        // unchanged but still triggers a broadcast.
        ServerPlayNetworking.registerGlobalReceiver(HelloPayload.ID, (payload, ctx) -> {
            UUID uuid = ctx.player().method_5667();
            zyntraPlayers.add(uuid);
            ZyntraMod.LOGGER.info("[Zyntra] Player {} has Zyntra installed.", ctx.player().method_5477().getString());
            broadcastZyntraPlayers(ctx.server());
        });

        ServerPlayNetworking.registerGlobalReceiver(ModSyncPayload.ID, (payload, ctx) -> {
            verifyModList(ctx.player(), payload.modList());
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.field_14140;
            server.execute(() -> {
                String uuidList = zyntraPlayers.stream()
                        .map(UUID::toString)
                        .collect(Collectors.joining(","));
                // canSend is true only for clients that declared this channel, so players without
                // the mod receive nothing.
                if (ServerPlayNetworking.canSend(player, HelloPayload.ID)) {
                    ServerPlayNetworking.send(player, new HelloPayload(uuidList));
                }
                if (ServerPlayNetworking.canSend(player, ModSyncPayload.ID)) {
                    ServerPlayNetworking.send(player, new ModSyncPayload(buildModList()));
                }
            });
        });

        // Removing a UUID that never sent hello changes nothing in the set; the remaining players
        // still get the resent list.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uuid = handler.field_14140.method_5667();
            zyntraPlayers.remove(uuid);
            broadcastZyntraPlayers(server);
        });
    }

    private static void broadcastZyntraPlayers(MinecraftServer server) {
        String uuidList = zyntraPlayers.stream()
                .map(UUID::toString)
                .collect(Collectors.joining(","));
        HelloPayload payload = new HelloPayload(uuidList);
        for (class_3222 p : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(p, HelloPayload.ID)) {
                ServerPlayNetworking.send(p, payload);
            }
        }
    }

    /**
     * Entries are id:version joined by commas, skipping ids that start with fabric and the ids
     * minecraft and java; a mod foo at 1.2.0 gives foo:1.2.0.
     */
    public static String buildModList() {
        return FabricLoader.getInstance().getAllMods().stream()
                .filter(mod -> {
                    String id = mod.getMetadata().getId();
                    return !id.startsWith("fabric") && !id.equals("minecraft") && !id.equals("java");
                })
                .map(mod -> mod.getMetadata().getId() + ":" + mod.getMetadata().getVersion().getFriendlyString())
                .collect(Collectors.joining(","));
    }

    private static void verifyModList(class_3222 player, String clientModList) {
        // Uses the same filter as buildModList, so the server and client lists cover the same
        // kinds of mods; only ids are kept.
        Set<String> serverModIds = FabricLoader.getInstance().getAllMods().stream()
                .filter(mod -> {
                    String id = mod.getMetadata().getId();
                    return !id.startsWith("fabric") && !id.equals("minecraft") && !id.equals("java");
                })
                .map(mod -> mod.getMetadata().getId())
                .collect(Collectors.toSet());

        Set<String> clientModIds = new HashSet<>();
        if (!clientModList.isBlank()) {
            // Versions are dropped and only ids are compared: foo:1.2.0,bar:3 yields {foo, bar}.
            // Entries with a blank id are skipped, and a blank list leaves the set empty.
            for (String entry : clientModList.split(",")) {
                String[] parts = entry.split(":");
                if (parts.length >= 1 && !parts[0].isBlank()) {
                    clientModIds.add(parts[0].trim());
                }
            }
        }

        // Only server mods absent on the client count, and extra client mods are allowed. Server
        // {foo, bar} against client {foo, baz} leaves {bar}, which triggers the warning and the
        // message.
        Set<String> missing = new HashSet<>(serverModIds);
        missing.removeAll(clientModIds);

        if (!missing.isEmpty()) {
            String missingList = String.join(", ", missing);
            ZyntraMod.LOGGER.warn("[Zyntra] Kicking {} — missing mods: {}",
                    player.method_5477().getString(), missingList);
            // The § codes colour the lines; the missing ids come from a HashSet, so their order is
            // unspecified.
            player.field_13987.method_52396(class_2561.method_30163(
                    "§c[Zyntra] You are missing required mods:\n§e" + missingList
                            + "\n§7Please install them and reconnect."));
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // CLIENT STATE
    // ══════════════════════════════════════════════════════════════════

    public static void handleHelloS2C(String uuidList) {
        // Any hello marks the client as being on a server with the mod. The set is cleared and
        // refilled, and entries that are not valid UUIDs are skipped silently.
        onZyntraServer = true;
        clientZyntraSet.clear();
        if (!uuidList.isBlank()) {
            for (String s : uuidList.split(",")) {
                try {
                    clientZyntraSet.add(UUID.fromString(s.trim()));
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    /**
     * Resets both fields, so isZyntraPlayer and isOnZyntraServer report false until the next
     * hello.
     */
    public static void clearClientState() {
        clientZyntraSet.clear();
        onZyntraServer = false;
    }

    public static boolean isZyntraPlayer(UUID uuid) {
        return clientZyntraSet.contains(uuid);
    }

    public static boolean isOnZyntraServer() {
        return onZyntraServer;
    }
}
