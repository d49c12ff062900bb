/*
 * Keeps the one list of ServerInstance objects and mirrors their ServerConfig objects to
 * servers.json in ZyntraMod.DATA_DIR. init() must run before anything that saves, because it sets
 * the file path that saveServers() writes to; it then rebuilds one instance per stored config.
 * Create and delete change the list first and then rewrite the whole file, and delete also stops a
 * running server and removes its folder. Starting and stopping are passed on to ServerInstance,
 * with stop moved to its own thread so the caller does not wait.
 */
package com.valrono.zyntra.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.valrono.zyntra.ZyntraMod;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Singleton that manages the lifecycle of all known Zyntra server instances.
 *
 * Responsibilities:
 *  - Load / persist servers from servers.json
 *  - Create / delete servers
 *  - Start / stop servers
 *  - Provide the list of servers to the GUI
 */
public class ServerManager {

    /**
     * Created eagerly; configFile stays null until init() runs.
     */
    private static final ServerManager INSTANCE = new ServerManager();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Copy-on-write, so GUI code can iterate while servers are added or removed without a
     * ConcurrentModificationException; each iteration sees a snapshot.
     */
    private final List<ServerInstance> servers = new CopyOnWriteArrayList<>();
    private Path configFile;

    private ServerManager() {}

    public static ServerManager getInstance() { return INSTANCE; }

    // ------------------------------------------------------------------
    // Initialisation
    // ------------------------------------------------------------------

    /**
     * Loads the persisted server list. Call once during init.
     */
    public void init() {
        configFile = ZyntraMod.DATA_DIR.resolve("servers.json");
        loadServers();
        ZyntraMod.LOGGER.info("[Zyntra] ServerManager loaded {} server(s).", servers.size());
    }

    // ------------------------------------------------------------------
    // CRUD
    // ------------------------------------------------------------------

    /**
     * Creates a new server from an existing config and registers it.
     */
    public ServerInstance createServer(ServerConfig config) {
        // The instance starts STOPPED and is saved right away, so it is still there after a
        // restart even if it is never started.
        ServerInstance inst = new ServerInstance(config);
        servers.add(inst);
        saveServers();
        ZyntraMod.LOGGER.info("[Zyntra] Created server: {}", config);
        return inst;
    }

    /**
     * Deletes a server: stops it if running, removes it from the list, deletes its directory.
     */
    public void deleteServer(ServerInstance inst) {
        // Called on the caller's thread, so deleting a running server can block for up to 15
        // seconds before its folder is removed.
        if (inst.isRunning()) inst.stop();
        servers.remove(inst);
        try {
            deleteDirectory(inst.getServerDir());
        } catch (IOException e) {
            ZyntraMod.LOGGER.warn("[Zyntra] Could not delete server dir: {}", e.getMessage());
        }
        // The list is saved even when the folder could not be fully deleted, so the server is gone
        // from servers.json either way.
        saveServers();
    }

    public List<ServerInstance> getServers() {
        // A read-only view of the live list rather than a copy, so it reflects later creates and
        // deletes.
        return Collections.unmodifiableList(servers);
    }

    public Optional<ServerInstance> findById(String id) {
        // Linear search; if two configs share an id, the first in list order wins.
        return servers.stream()
                .filter(s -> s.getConfig().getId().equals(id))
                .findFirst();
    }

    // ------------------------------------------------------------------
    // Start / stop helpers
    // ------------------------------------------------------------------

    public void startServer(ServerInstance inst) {
        // Only logs a failed future, for example the IllegalStateException from starting a server
        // that is not stopped; the start task catches its own errors and reports them through
        // ERROR status and the console log.
        inst.start().exceptionally(ex -> {
            ZyntraMod.LOGGER.error("[Zyntra] Server start failed", ex);
            return null;
        });
    }

    public void stopServer(ServerInstance inst) {
        // Run on a dedicated thread since stop() can block for up to 15 seconds.
        new Thread(inst::stop, "zyntra-stop-" + inst.getConfig().getId()).start();
    }

    public void stopAll() {
        // Runs each stop in turn on the calling thread, so three running servers can take up to 45
        // seconds in total.
        servers.stream()
                .filter(ServerInstance::isRunning)
                .forEach(ServerInstance::stop);
    }

    // ------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------

    private void loadServers() {
        // A missing file leaves the list empty and writes nothing. An empty file parses to null
        // and is skipped, and a parse error is thrown before the loop, so no instance is added
        // from a malformed file.
        if (!Files.exists(configFile)) return;
        try (Reader r = Files.newBufferedReader(configFile)) {
            Type listType = new TypeToken<List<ServerConfig>>() {}.getType();
            List<ServerConfig> configs = GSON.fromJson(r, listType);
            if (configs != null) {
                for (ServerConfig cfg : configs) {
                    servers.add(new ServerInstance(cfg));
                }
            }
        } catch (IOException | JsonParseException e) {
            ZyntraMod.LOGGER.error("[Zyntra] Failed to load servers.json", e);
        }
    }

    public void saveServers() {
        // Rewrites the whole file from the current list; only configs are stored, so status, logs
        // and player counts are not kept across restarts.
        try (Writer w = Files.newBufferedWriter(configFile)) {
            List<ServerConfig> configs = servers.stream()
                    .map(ServerInstance::getConfig)
                    .toList();
            GSON.toJson(configs, w);
        } catch (IOException e) {
            ZyntraMod.LOGGER.error("[Zyntra] Failed to save servers.json", e);
        }
    }

    private void deleteDirectory(Path path) throws IOException {
        if (!Files.exists(path)) return;
        // Sorting in reverse order puts a child such as a/b/c before a/b, so every directory is
        // already empty when its turn comes.
        try (Stream<Path> walk = Files.walk(path)) {
            List<File> left = walk
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .filter(f -> !f.delete())
                    .toList();
            if (!left.isEmpty()) throw new IOException("Could not delete " + left);
        }
    }

    // ------------------------------------------------------------------
    // Version list helper
    // ------------------------------------------------------------------

    /**
     * Returns a static list of supported MC versions.
     */
    public static List<String> getAvailableVersions() {
        // Newest first and immutable, so callers cannot add or remove entries.
        return List.of(
                "1.21.1", "1.21", "1.20.6", "1.20.4", "1.20.2",
                "1.20.1", "1.19.4", "1.19.3", "1.19.2", "1.18.2",
                "1.17.1", "1.16.5", "1.15.2", "1.14.4"
        );
    }
}
