/*
 * Drives the dashboard with key presses and clicks in the running game. It checks how Tab opens
 * the dashboard over another screen and how it opens in game. It checks that the new-server form
 * saves to servers.json, corrects bad values and refuses a non-number port. It checks that
 * Settings passes the data folder to xdg-open. Results are read both from the screen text and by
 * parsing servers.json from disk.
 */
package com.valrono.zyntra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrono.zyntra.gui.DashboardScreen;
import com.valrono.zyntra.server.ServerManager;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_437;
import org.junit.jupiter.api.Test;

class DashboardTest extends ModTest {

    @Test
    void tabOpensTheDashboardOnceOverAScreenTwiceInGameAndCloseGoesBack() throws Exception {
        while (screen() != null) cmd("key 256");
        // Leaving gives a screen that is not null to open over; Esc must later bring back this
        // very instance, hence assertSame rather than a type check.
        cmd("leave"); // another screen: the disconnected screen
        class_437 before = screen();
        cmd("key 258");
        await("the dashboard", () -> call(() -> screen() instanceof DashboardScreen));
        cmd("key 256"); // Esc
        assertSame(before, screen());

        click("Back to server list"); // in game
        // Each wait 500 puts the two presses 500 ms apart, which must not count as a double press;
        // the back-to-back pair below does open the dashboard.
        cmd("key 258", "wait 500", "key 258", "wait 500");
        assertNull(screen(), "two presses 500 ms apart open nothing");
        cmd("key 258", "key 258");
        await("the dashboard", () -> call(() -> screen() instanceof DashboardScreen));
        // X closes the dashboard opened in game to no screen at all.
        click("X");
        assertNull(screen());
    }

    @Test
    void createAddsTheServerToTheListAndServersJson() throws Exception {
        openDashboard();
        click("+ New Server");
        fill(0, "Alpha");
        fill(1, "25570");
        fill(2, "1024");
        // The index picks the first or second widget labelled '>', so the order of the form's rows
        // decides which choice each click changes.
        click(">", 0); // type: PAPER -> FABRIC (the form is built anew, with what was typed)
        click(">", 1); // version: 1.21.1 -> 1.21
        click("Create Server");
        // Waiting for the row's type and version confirms the list has been refreshed before
        // servers.json is read.
        awaitText("FABRIC 1.21");
        assertTrue(text().contains("Alpha"));
        JsonObject saved = saved("Alpha");
        assertEquals(25570, saved.get("port").getAsInt());
        assertEquals(1024, saved.get("ramMb").getAsInt());
        assertEquals("FABRIC", saved.get("type").getAsString());
        assertEquals("1.21", saved.get("mcVersion").getAsString());
    }

    @Test
    void createCorrectsTheFormAndIgnoresANonNumber() throws Exception {
        openDashboard();
        click("+ New Server");
        // An empty name, port 80 and 100 MB are all replaced at creation: the saved entry has the
        // name My Server, port 25565 and 512 MB.
        fill(0, "");
        fill(1, "80");
        fill(2, "100");
        click("Create Server");
        awaitText("My Server");
        JsonObject saved = saved("My Server");
        assertEquals(25565, saved.get("port").getAsInt());
        assertEquals(512, saved.get("ramMb").getAsInt());

        click("+ New Server");
        int servers = ServerManager.getInstance().getServers().size();
        // Only the port gets a non-number; the same server count after a short wait, and the text
        // still on screen, show nothing was saved.
        fill(1, "abc");
        click("Create Server");
        cmd("wait 200");
        assertEquals(servers, ServerManager.getInstance().getServers().size());
        assertTrue(text().contains("abc"), "the form stays as it was");
    }

    @Test
    void settingsShowsTheDataFolderAndAsksToOpenIt() throws Exception {
        openDashboard();
        click("Settings");
        awaitText(DATA.toString());
        click("Open Zyntra Data Folder");
        // XDG_OPEN_LOG names a file that records xdg-open calls; the test polls until the data
        // folder's call shows up there.
        Path opened = Path.of(System.getenv("XDG_OPEN_LOG"));
        await("xdg-open", () -> call(() -> Files.exists(opened) && Files.readString(opened).contains("xdg-open " + DATA)));
    }

    /**
     * Parses servers.json from disk afresh and returns the first entry with this name, failing the
     * test if there is none.
     */
    private static JsonObject saved(String name) throws Exception {
        for (JsonElement e : JsonParser.parseString(Files.readString(DATA.resolve("servers.json"))).getAsJsonArray()) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject();
        }
        throw new AssertionError(name + " is not in servers.json");
    }
}
