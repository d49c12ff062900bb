/*
 * Runs the dashboard's server actions on seven servers saved before the game starts, one server
 * per test so no test depends on another's state. The tests cover start and stop with the files
 * written, the refused second start, the console with sending and scrolling, the Options tab
 * saving server.properties and servers.json, the Mods and Plugins tabs, deletion, a killed
 * server's crash reason, and quitting in a child JVM. Each id's last digit fixes its port, 25600
 * plus that digit, which the port checks rely on.
 */
package com.valrono.zyntra;

import static com.valrono.zyntra.server.ServerInstance.Status.RUNNING;
import static com.valrono.zyntra.server.ServerInstance.Status.STOPPED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrono.zyntra.server.ServerManager;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import net.minecraft.class_342;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The dashboard's server jobs, on the stand-in server placed as each server's server.jar. */
class ManagedServerTest extends DashboardServers {
    static {
        // Every server gets its own folder and jar under DATA; this runs in the static block so it
        // is in place before startMod boots the game and the list is loaded.
        prepare(DATA, server("a0000001", "Alpha", "PAPER", false, ""), server("b0000002", "Bravo", "PAPER", false, ""),
                server("c0000003", "Charlie", "PAPER", false, ""), server("d0000004", "Delta", "FABRIC", false, ""),
                server("e0000005", "Echo", "SPIGOT", false, ""), server("f0000006", "Foxtrot", "PAPER", false, ""),
                server("g0000007", "Golf", "PAPER", false, ""));
        // These values are for the Options tab to show; server-port=1 lets the saved file prove
        // the port is rewritten to 25603.
        write(DATA.resolve("servers/c0000003/server.properties"),
                "max-players=7\nview-distance=12\ndifficulty=hard\ngamemode=creative\nonline-mode=false\nserver-port=1\n");
    }

    @Test
    void startWritesItsFilesAndRunsTheServerUntilStopAndIsRefusedWhileRunning() throws Exception {
        open("a0000001");
        start("a0000001");
        Path dir = instance("a0000001").getServerDir();
        // The id a0000001 ends in 1, so the expected port is 25601.
        assertTrue(Files.readString(dir.resolve("server.properties")).contains("server-port=25601"));
        assertTrue(Files.readString(dir.resolve("eula.txt")).contains("eula=true"));
        // STARTING must be logged, and logged before RUNNING.
        int starting = log().indexOf("Server 'Alpha' → STARTING");
        assertTrue(starting >= 0 && starting < log().indexOf("Server 'Alpha' → RUNNING"), log());
        awaitText("Running");

        // A start of a running server completes exceptionally, seen as ExecutionException from
        // get, and the status stays RUNNING.
        assertThrows(ExecutionException.class, () -> instance("a0000001").start().get(10, TimeUnit.SECONDS));
        assertEquals(RUNNING, instance("a0000001").getStatus());

        click("⏹ Stop"); // the Start button, now Stop
        awaitStatus("a0000001", STOPPED);
        awaitText("Stopped");
        assertTrue(instance("a0000001").getLogLines().stream().anyMatch(l -> l.endsWith("Stopping the server")));
        assertTrue(log().contains("Server 'Alpha' exited with code 0"));
        cmd("leave"); // a server stopped with Stop leaves no crash reason
        assertTrue(text().contains("Connection lost") && !text().contains("Server crash"), text());

        // The result is not awaited, so the next start call overlaps a start still in progress.
        instance("a0000001").start();
        assertThrows(ExecutionException.class, () -> instance("a0000001").start().get(10, TimeUnit.SECONDS),
                "a second start at once is refused");
        awaitStatus("a0000001", RUNNING);
        // Leave put the disconnected screen up, so the dashboard is opened again before stop
        // clicks through it.
        open("a0000001");
        stop("a0000001");
    }

    @Test
    void theConsoleShowsTheServerLinesAndSendsTypedCommandsButNotBlankOnes() throws Exception {
        open("b0000002");
        start("b0000002");
        // The port 25602 follows from the id's last digit.
        awaitText("Starting Minecraft server on *:25602");
        awaitNoFeedbackPopup();
        fill(0, "say hello from Zyntra");
        click("Send");
        awaitText("[Server] hello from Zyntra");

        fill(0, "");
        // The word type followed by one space types a single space into the emptied field.
        cmd("type  "); // a blank command
        click("Send");
        // Reads the first class_342 widget's method_1882 on the client thread; a lone space still
        // there means Send did not send the blank command.
        assertEquals(" ", Host.onClient(() -> ((class_342) Host.client().field_1755.method_25396().stream()
                .filter(w -> w instanceof class_342).findFirst().orElseThrow()).method_1882()), "not sent, so kept");

        String first = instance("b0000002").getLogLines().get(0);
        for (int i = 1; i <= 40; i++) instance("b0000002").sendCommand("say line " + i);
        awaitText("[Server] line 40");
        assertFalse(text().contains(first));
        cmd("scroll 500 300 100"); // up, past the first line
        assertTrue(text().contains(first) && !text().contains("[Server] line 40"), text());
        // A negative amount scrolls back down to the newest line.
        cmd("scroll 500 300 -100");
        assertTrue(text().contains("[Server] line 40"), text());
        stop("b0000002");
    }

    @Test
    void optionsShowCycleAndSaveTheServerPropertiesAndThePlayitKey() throws Exception {
        open("c0000003");
        click("Options");
        // Each value must equal a whole line of the screen text, not just part of one.
        assertTrue(lines().containsAll(List.of("7", "12", "hard", "creative", "Disabled")), text());
        fill(0, "9"); // typed values stay while the toggles rebuild the tab
        fill(2, "typed-playit-key");
        click(">", 0); // difficulty: hard → peaceful
        click("<", 1); // gamemode: creative → survival
        // OFF toggles online-mode, which was false, so the saved file must hold true.
        click("OFF");
        click("Save Options");

        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(instance("c0000003").getServerDir().resolve("server.properties"))) {
            props.load(r);
        }
        // server-port reads 25603, not the 1 written in the static block.
        assertEquals(List.of("9", "12", "peaceful", "survival", "true", "25603"), List.of(props.getProperty("max-players"),
                props.getProperty("view-distance"), props.getProperty("difficulty"), props.getProperty("gamemode"),
                props.getProperty("online-mode"), props.getProperty("server-port")));
        // saved builds a new ServerManager from servers.json, so the key is checked as stored on
        // disk.
        assertEquals("typed-playit-key", saved("c0000003").getPlayitSecretKey());
    }

    @Test
    void theModsTabListsTheJarsOfModsForFabricAndOfPluginsOtherwiseAndOpensTheFolder() throws Exception {
        open("d0000004");
        click("Mods");
        // The folder is then made by hand with no server start, so the text changing shows the tab
        // rereads the folder while it is open.
        awaitText("Start the server once to create the folder.");
        Path mods = Files.createDirectories(instance("d0000004").getServerDir().resolve("mods"));
        awaitText("None installed — drop .jar files into the folder.");
        Files.writeString(mods.resolve("sodium.jar"), "");
        // notes.txt sits next to sodium.jar; only jars are listed, so notes must not show.
        Files.writeString(mods.resolve("notes.txt"), "");
        awaitText("sodium");
        assertFalse(text().contains("notes"));
        click("Open Mods Folder");
        Path opened = Path.of(System.getenv("XDG_OPEN_LOG"));
        await("the folder opened", () -> call(() -> Files.exists(opened)
                && Files.readString(opened).contains("xdg-open " + mods.toAbsolutePath())));

        // Echo is SPIGOT, so its tab is Plugins and lists jars from the plugins folder.
        select("e0000005");
        click("Plugins");
        write(instance("e0000005").getServerDir().resolve("plugins/EssentialsX.jar"), "");
        awaitText("EssentialsX");
    }

    @Test
    void deleteIsOfferedOnlyWhenStoppedAndRemovesTheServerFromListFileAndDisk() throws Exception {
        open("f0000006");
        start("f0000006");
        // While the server runs, no widget carries the Delete label.
        assertFalse(widgets().contains("✕ Supprimer"));
        stop("f0000006");
        // Selected again so the bottom bar is rebuilt for a stopped server and offers Delete.
        select("f0000006");
        // The folder path is taken before deletion, because instance throws once the server is
        // gone.
        Path dir = instance("f0000006").getServerDir();
        awaitNoFeedbackPopup();
        click("✕ Supprimer");

        assertTrue(ServerManager.getInstance().findById("f0000006").isEmpty());
        assertFalse(text().contains("Foxtrot"));
        assertFalse(Files.readString(DATA.resolve("servers.json")).contains("f0000006"));
        assertFalse(Files.exists(dir));
    }

    @Test
    void aServerThatDiesLeavesItsCrashReasonForTheNextDisconnectedScreenOnly() throws Exception {
        open("g0000007");
        start("g0000007");
        String jar = instance("g0000007").getServerDir().resolve("server.jar").toString();
        // The server process is found among this JVM's children by its jar path on the command
        // line and killed, so it ends without Stop.
        ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains(jar))
                .findFirst().orElseThrow().destroyForcibly(); // killed from outside
        awaitStatus("g0000007", STOPPED);

        // The last console line is read before leave; the crash screen must show "Exit code 137 —
        // " followed by it.
        List<String> console = instance("g0000007").getLogLines();
        cmd("leave");
        assertTrue(lines().containsAll(List.of("Server crash !", "Exit code 137 — " + console.get(console.size() - 1))),
                text());
        // A second leave shows no crash reason, so one disconnected screen uses the reason up.
        cmd("leave");
        assertTrue(text().contains("Connection lost") && !text().contains("Server crash"), text());
    }

    @Test
    void quittingTheGameStopsEveryRunningServer() throws Exception {
        // A separate home with its own .zyntra keeps the child JVM's server and data apart from
        // this JVM's.
        Path home = Files.createTempDirectory(HOME, "quit");
        prepare(home.resolve(".zyntra"), server("q0000008", "Quebec", "PAPER", false, ""));
        // The child's input opens the dashboard, clicks the first row, clicks at 230 488, waits 10
        // s and quits.
        ChildJvm.Result r = ChildJvm.run(home, """
                key 258
                key 258
                wait 2000
                click 100 130
                click 230 488
                wait 10000
                quit
                """, "play");
        String out = r.output();
        int running = out.indexOf("Server 'Quebec' → RUNNING");
        int hook = out.indexOf("[Zyntra] Shutting down all managed servers...");
        int stopping = out.indexOf("Server 'Quebec' → STOPPING");
        // indexOf gives -1 for a missing line, so the chained checks fail unless every line
        // appears, each after the one before it.
        assertTrue(running >= 0 && running < hook && hook < stopping && stopping < out.indexOf("[Zyntra] Bye bye!"), out);
        // No live process may still have the child's home on its command line, so quitting left no
        // server running.
        assertEquals(List.of(), ProcessHandle.allProcesses().filter(p -> p.isAlive()
                && p.info().commandLine().orElse("").contains(home.toString())).toList());
    }
}
