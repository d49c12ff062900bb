package com.valrono.zyntra;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrono.zyntra.gui.DashboardScreen;
import com.valrono.zyntra.server.ServerConfig;
import com.valrono.zyntra.server.ServerInstance;
import com.valrono.zyntra.server.ServerManager;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_339;
import org.junit.jupiter.api.AfterAll;
import standin.Host;

/**
 * Servers of a servers.json that a previous game left, each with the stand-in server jar in its folder (so no
 * download), driven from the dashboard's server list; every server still running is stopped after the class.
 */
abstract class DashboardServers extends ModTest {
    static final String IP = "203.0.113.7"; // the servers' configured IP (a documentation address)

    /** A servers.json entry; its port is 25600 + the id's last digit. */
    static JsonObject server(String id, String name, String type, boolean autoTunnel, String playitKey) {
        // The port uses only the id's last character, which must be a digit: "a0000001" gives
        // 25600 + 1 = 25601.
        return JsonParser.parseString("""
                {"id":"%s","name":"%s","mcVersion":"1.21.1","type":"%s","port":%d,"ramMb":512,"autoTunnel":%s,
                 "acceptEula":true,"extraJvmArgs":"","serverIp":"%s","playitSecretKey":"%s"}"""
                .formatted(id, name, type, 25600 + id.charAt(id.length() - 1) - '0', autoTunnel, IP, playitKey))
                .getAsJsonObject();
    }

    /** Writes data/servers.json with these servers and places the stand-in jar as each one's server.jar. */
    static void prepare(Path data, JsonObject... servers) {
        try {
            JsonArray list = new JsonArray();
            for (JsonObject s : servers) {
                list.add(s);
                Path dir = Files.createDirectories(data.resolve("servers").resolve(s.get("id").getAsString()));
                // Files.copy without REPLACE_EXISTING throws if server.jar is already there, so
                // each folder is prepared once.
                Files.copy(Path.of(System.getProperty("standin.server.jar")), dir.resolve("server.jar"));
            }
            Files.writeString(data.resolve("servers.json"), list.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Throws NoSuchElementException if no loaded server has this id.
     */
    static ServerInstance instance(String id) { return ServerManager.getInstance().findById(id).orElseThrow(); }

    /** The server's config as ServerManager reads servers.json at the next start of the game. */
    static ServerConfig saved(String id) throws Exception {
        // A fresh ServerManager from the private constructor rather than the shared instance. It
        // reads servers.json from disk, so only what was actually saved shows.
        Constructor<ServerManager> c = ServerManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        ServerManager next = c.newInstance();
        next.init();
        return next.findById(id).orElseThrow().getConfig();
    }

    /** Closes whatever screen is open, opens the dashboard with Tab twice and selects the server's row. */
    static void open(String id) throws Exception {
        while (screen() != null) cmd("key 256");
        cmd("key 258", "key 258");
        await("the dashboard", () -> call(() -> screen() instanceof DashboardScreen));
        select(id);
    }

    /** Clicks the server's row (which also builds the detail and its bottom bar anew). */
    static void select(String id) throws Exception {
        // Rows lie 34 px apart from y 130 in list order; for example, the third server is clicked
        // at y 198.
        cmd("click 100 " + (130 + 34 * ServerManager.getInstance().getServers().indexOf(instance(id))));
    }

    static void awaitStatus(String id, ServerInstance.Status status) throws Exception {
        await(id + " " + status, () -> instance(id).getStatus() == status);
    }

    /** Starts the selected server with Start and waits for its Done line. */
    static void start(String id) throws Exception {
        // The server is only RUNNING once its Done line is seen, so this waits for the whole
        // start.
        click("▶ Start");
        awaitStatus(id, ServerInstance.Status.RUNNING);
    }

    /** Stops the server with Stop; its row is clicked first, as the bottom bar's buttons act as when they were built. */
    static void stop(String id) throws Exception {
        select(id);
        click("⏹ Stop");
        awaitStatus(id, ServerInstance.Status.STOPPED);
    }

    /** The feedback popup, shown for 10 s when the dashboard opens, lies over Send and Delete: waits for it to go. */
    static void awaitNoFeedbackPopup() throws Exception {
        // The popup disappears by itself after 10 s, so this waits at most that long.
        await("the feedback popup to go", () -> call(() -> !text().contains("Zyntra Feedback")));
    }

    /** The messages of the widgets on screen. */
    static List<String> widgets() throws Exception {
        return children().stream().map(w -> w.method_25369().getString()).toList();
    }

    private static List<class_339> children() throws Exception {
        // Read on the client thread, not the test thread.
        return Host.onClient(() -> Host.client().field_1755.method_25396());
    }

    static List<String> lines() throws Exception { return text().lines().toList(); }

    @AfterAll
    static void stopServers() {
        // Runs after all of the class's tests, so a server a failed test left running doesn't
        // outlive the class.
        ServerManager.getInstance().stopAll();
    }
}
