/*
 * Checks what the game's start sets up: the data folders under the home and the default
 * config.json. It checks that config.json is loaded again after an edit on disk and that the saved
 * server shows on the dashboard. In a child JVM, a servers.json cut short is logged and the game
 * starts with an empty server list.
 */
package com.valrono.zyntra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrono.zyntra.config.ZyntraConfig;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ModStartTest extends ModTest {
    static { // the server list a previous game left
        write(DATA.resolve("servers.json"), """
                [{"id":"ab12cd34","name":"Saved One","mcVersion":"1.20.1","type":"PAPER","port":25566,
                  "ramMb":1024,"autoTunnel":false,"acceptEula":true,"extraJvmArgs":"","serverIp":""}]""");
    }

    @Test
    void startMakesTheDataFoldersWritesTheDefaultConfigAndReadsTheServerList() throws Exception {
        for (String dir : new String[] {"servers", "binaries", "tunnels", "networking", "utils"}) {
            assertTrue(Files.isDirectory(DATA.resolve(dir)), dir);
        }
        // The path is relative to the working directory, whose config folder ModTest's static
        // block deleted, so this file is the freshly written default.
        Path config = Path.of("config", "zyntra", "config.json");
        JsonObject json = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        assertEquals(25565, json.get("defaultPort").getAsInt());
        assertEquals(2048, json.get("defaultRam").getAsInt());
        assertEquals("1.21.1", json.get("defaultVersion").getAsString());

        // Plain text replacement, so it needs 25565 and "acceptedTerms": false, with one space
        // after the colon, exactly as written; load then reads the file again.
        Files.writeString(config, Files.readString(config).replace("25565", "25599")
                .replace("\"acceptedTerms\": false", "\"acceptedTerms\": true"));
        ZyntraConfig.getInstance().load();
        assertEquals(25599, ZyntraConfig.getInstance().getDefaultPort());
        assertTrue(ZyntraConfig.getInstance().isAcceptedTerms());

        cmd("key 258", "key 258");
        awaitText("Saved One");
        assertTrue(text().contains("PAPER 1.20.1"));
    }

    @Test
    void aServerListCutShortIsLoggedAndTheGameStartsWithNoServers() throws Exception {
        Path home = Files.createTempDirectory(HOME, "cut");
        // The JSON stops inside a string, so it cannot be parsed.
        write(home.resolve(".zyntra/servers.json"), "[{\"id\":\"ab12cd34\",\"name\":\"Saved One\",\"type\":\"PA");
        // The child opens the dashboard, waits, prints the screen text so No servers yet. reaches
        // the output, then quits; exit code 0 shows the start carried on.
        ChildJvm.Result r = ChildJvm.run(home, "key 258\nkey 258\nwait 1000\ntext\nquit\n", "play");
        assertEquals(0, r.exitCode(), r.output());
        assertTrue(r.output().contains("[Zyntra] Failed to load servers.json") && r.output().contains("No servers yet."),
                r.output());
    }
}
