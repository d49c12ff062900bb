/*
 * Starts Paper servers from the dashboard with a script placed as the playit.gg agent binary, and
 * checks the tunnel's claim, address, saved key, invite popup, join and shutdown. Each test uses
 * its own server from the five prepared in the static block, so no test inherits another's tunnel.
 * `startWithTunnel` waits until the tunnel runs and then selects the server again, so the
 * dashboard shows the address.
 */
package com.valrono.zyntra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrono.zyntra.tunnel.TunnelManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The playit.gg tunnel of a started server, with the stand-in agent placed as the agent binary. */
class TunnelTest extends DashboardServers {
    static {
        // The last argument is the saved key: it is empty only for Tango, whose first start must
        // go through a claim.
        prepare(DATA, server("t0000001", "Tango", "PAPER", true, ""), server("u0000002", "Uniform", "PAPER", true, "uniform-key"),
                server("v0000003", "Victor", "PAPER", true, "victor-key"), server("w0000004", "Whiskey", "PAPER", true, "whiskey-key"),
                server("x0000005", "Xray", "PAPER", true, "xray-key"));
        // The stand-in agent, whose claim (the link being opened) takes 5 s here: time to look at the dashboard meanwhile.
        Path agent = DATA.resolve("playit/bin/playit-agent");
        // `exec` replaces the shell with the agent named by `standin.playit.agent`, with the claim
        // delay set in its environment.
        write(agent, "#!/bin/sh\nPLAYIT_STANDIN_CLAIM_SECONDS=5 exec '" + System.getProperty("standin.playit.agent") + "'\n");
        // Without the executable bit the script could not be started as the agent.
        agent.toFile().setExecutable(true);
    }

    /**
     * Null until the server has been started, which is why the waits check for null first.
     */
    static TunnelManager tunnel(String id) { return instance(id).getTunnel(); }

    /** Starts the server from the dashboard, waits for its tunnel's address, selects it anew; returns the address. */
    static String startWithTunnel(String id) throws Exception {
        open(id);
        start(id);
        await("the tunnel of " + id, () -> tunnel(id) != null && tunnel(id).isRunning());
        // Selecting the server again redraws its panel, now with the address.
        select(id);
        return tunnel(id).getTunnelAddress();
    }

    @Test
    void theFirstTunnelIsClaimedFromTheOptionsThenShowsItsAddressAndItsKeyIsSaved() throws Exception {
        open("t0000001");
        start("t0000001");
        // The claim link exists while the tunnel is not yet running, which is when the pending
        // state can be checked.
        await("the claim link", () -> tunnel("t0000001") != null && tunnel("t0000001").getClaimUrl() != null);
        String link = tunnel("t0000001").getClaimUrl();
        select("t0000001");
        assertTrue(text().contains("Connexion tunnel...") && widgets().contains("⏳ Tunnel..."), text());
        click("Options");
        assertTrue(text().contains("En attente de connexion"), text());
        click("🔗 Connecter playit.gg");
        // The button opens the same link the tunnel reported.
        awaitLog("Opening link: " + link);

        await("the address", () -> tunnel("t0000001").isRunning());
        String address = tunnel("t0000001").getTunnelAddress();
        // The address has the form letters and digits `.ply.gg:` port.
        assertTrue(address.matches("[a-z]+\\d+\\.ply\\.gg:\\d+"), address);
        select("t0000001");
        assertTrue(text().contains("🌐 " + address), text());
        assertTrue(widgets().containsAll(List.of("▶ Rejoindre", "✉ Inviter")), widgets().toString());
        click("Options");
        assertTrue(text().contains("Connecté"), text());
        String key = saved("t0000001").getPlayitSecretKey();
        assertFalse(key.isBlank());
        click("Save Options");
        // Saving the options must keep the key whole.
        assertEquals(key, saved("t0000001").getPlayitSecretKey(), "Options keep the whole key");
        // `playit.toml` stores the key in quotes.
        assertTrue(Files.readString(DATA.resolve("playit/t0000001/playit.toml")).contains("\"" + key + "\""));
        stop("t0000001");
    }

    @Test
    void aLaterStartWritesPlayitTomlFromTheSavedKeyAndNeedsNoClaim() throws Exception {
        // Only log lines from this start are searched for a claim link.
        int from = log().length();
        startWithTunnel("u0000002");
        // With a saved key the file holds just that key, and no claim is made.
        assertEquals("secret_key = \"uniform-key\"", Files.readString(DATA.resolve("playit/u0000002/playit.toml")).trim());
        assertFalse(log().substring(from).contains("playit.gg/claim/"));
        stop("u0000002");
    }

    @Test
    void inviteShowsTheAddressCopiesItAndClosesByEachWay() throws Exception {
        String address = startWithTunnel("v0000003");
        click("✉ Inviter");
        assertTrue(lines().containsAll(List.of("Inviter des amis", address)), text());
        click("Copier l'adresse");
        // The value read through `field_1774.method_1460()` on the client thread must equal the
        // address; copying also closes the popup.
        assertEquals(address, Host.onClient(() -> Host.client().field_1774.method_1460()));
        assertFalse(text().contains("Inviter des amis"));
        click("✉ Inviter");
        click("Fermer");
        assertFalse(text().contains("Inviter des amis"));
        click("✉ Inviter");
        cmd("click 10 10"); // outside the popup
        assertFalse(text().contains("Inviter des amis"));
        stop("v0000003");
    }

    @Test
    void joinClosesTheDashboardAndConnectsToTheTunnelAddress() throws Exception {
        String address = startWithTunnel("w0000004");
        click("▶ Rejoindre");
        awaitLog("Connecting to " + address);
        assertNull(screen()); // back to the game the dashboard was opened from
        open("w0000004");
        stop("w0000004");
    }

    @Test
    void stoppingTheServerEndsTheAgentAndTheAddressFallsBackToTheServerIp() throws Exception {
        // Child processes from before the start are recorded so that the agent can be told apart
        // from them.
        List<ProcessHandle> before = ProcessHandle.current().children().toList();
        String address = startWithTunnel("x0000005");
        assertEquals(address, instance("x0000005").getConnectionAddress());
        // The agent is the new child process whose command line does not mention `server.jar`.
        List<ProcessHandle> agent = ProcessHandle.current().children()
                .filter(p -> !before.contains(p) && !p.info().commandLine().orElse("").contains("server.jar")).toList();
        assertFalse(agent.isEmpty());
        stop("x0000005");
        // Stopping the server must end the agent process too.
        await("the agent to end", () -> agent.stream().noneMatch(ProcessHandle::isAlive));
        // Once the tunnel is gone, the connection address is `IP` with port 25605.
        assertEquals(IP + ":25605", instance("x0000005").getConnectionAddress());
    }
}
