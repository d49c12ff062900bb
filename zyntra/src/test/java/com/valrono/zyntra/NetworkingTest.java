/*
 * Joins a local server from the client and checks the Zyntra handshake on both sides. The hello
 * marks the player as a Zyntra player, a mod list without `zyntra` gets the client kicked, and
 * leaving resets the client while the server forgets the player. After each test the client leaves
 * and presses Escape, so the next one starts disconnected with no screen.
 */
package com.valrono.zyntra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrono.zyntra.networking.ZyntraNetworking;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.class_419;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Connection;
import standin.Host;

class NetworkingTest extends ModTest {
    /**
     * The offline-mode UUID of the player named "Player", made as a name-based UUID of
     * `OfflinePlayer:` plus the name.
     */
    private static final UUID ME = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));

    @AfterEach
    void leave() throws Exception {
        cmd("leave", "key 256");
    }

    @Test
    void helloOnJoinMakesThePlayerAZyntraPlayer() throws Exception {
        cmd("join");
        assertTrue(log().contains("[Zyntra] Player Player has Zyntra installed."));
        assertTrue(ZyntraNetworking.isOnZyntraServer());
        assertTrue(ZyntraNetworking.isZyntraPlayer(ME));
    }

    @Test
    void modSyncKeepsAClientWithTheServersModsAndKicksOneWithoutThem() throws Exception {
        // The list is `id:version` for the mods the server requires.
        assertEquals("zyntra:1.1.2-release", ZyntraNetworking.buildModList());
        cmd("join");
        assertTrue(log().contains("Player -> server: ModSyncPayload[modList=zyntra:1.1.2-release]"));
        // One entry in this list means the client with matching mods stayed.
        assertEquals(1, Connection.SERVER.method_3760().method_14571().size(), "a client with the mods stays");

        var player = Connection.SERVER.method_3760().method_14571().get(0);
        // Sends from the client thread a list lacking `zyntra`, so the server removes that client.
        Host.onClient(() -> {
            Connection.of(player).sendToServer(new ZyntraNetworking.ModSyncPayload("othermod:1.0"));
            return null;
        });
        // The client ends on a `class_419` screen whose text names the missing mod.
        assertTrue(screen() instanceof class_419);
        assertTrue(text().contains("You are missing required mods:"), text());
        assertTrue(text().contains("zyntra"));
        assertTrue(Connection.SERVER.method_3760().method_14571().isEmpty());
    }

    @Test
    void leaveClearsTheClientAndTheServerForgetsThePlayer() throws Exception {
        cmd("join", "leave");
        assertFalse(ZyntraNetworking.isOnZyntraServer());
        assertFalse(ZyntraNetworking.isZyntraPlayer(ME));
        // The log length is taken first so that only lines written after the rejoin are searched.
        int rejoin = log().length();
        cmd("join");
        // An empty hello after rejoining shows the server kept no record of the player from
        // before.
        assertTrue(log().substring(rejoin).contains("server -> Player: HelloPayload[data=]\n"),
                "the first hello after rejoining lists no Zyntra player");
    }
}
