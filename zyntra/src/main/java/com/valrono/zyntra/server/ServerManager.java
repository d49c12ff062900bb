/*
 * Keeps one shared list of server instances for the whole process and mirrors their configs to a
 * pretty-printed JSON file. init must run before anything else, because it sets the file path that
 * both loading and saving use. Each create or delete changes the list and then rewrites the whole
 * file. Start, stop and delete act on a given instance and differ in which thread does the work.
 */
package com.valrono.zyntra.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.valrono.zyntra.ZyntraMod;
import com.valrono.zyntra.util.NetworkUtils;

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
 * Manages the lifecycle of all Minecraft server instances in a single MC instance.
 * Provides: create, delete, start, stop, list servers.
 * Persists configs to servers.json in the mod data directory.
 */
public class ServerManager {

    private static final ServerManager INSTANCE = new ServerManager();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * A copy-on-write list lets stopAll, findById and saveServers iterate while another thread
     * adds or removes servers, without a ConcurrentModificationException.
     */
    private final List<ServerInstance> servers = new CopyOnWriteArrayList<>();
    private Path configFile;

    private ServerManager() {}

    public static ServerManager getInstance() { return INSTANCE; }

    // ━━━━━━━━━━━━━━━ Initialization ━━━━━━━━━━━━━━━

    public void init() {
        configFile = ZyntraMod.DATA_DIR.resolve("servers.json");
        loadServers();
        ZyntraMod.LOGGER.info("[Zyntra] ServerManager loaded {} server(s).", servers.size());
    }

    // ━━━━━━━━━━━━━━━ CRUD ━━━━━━━━━━━━━━━

    /** Create and register a new server instance with auto-detected IP. */
    public ServerInstance createServer(ServerConfig config) {
        // Auto-detect public IP if not already set
        if (config.getServerIp() == null || config.getServerIp().isBlank()) {
            // The IP is only replaced when a non-blank one comes back; otherwise it stays empty,
            // which toString shows as 0.0.0.0.
            String publicIp = NetworkUtils.getPublicIp();
            if (!publicIp.isBlank()) {
                config.setServerIp(publicIp);
                ZyntraMod.LOGGER.info("[Zyntra] Auto-detected public IP: {}", publicIp);
            }
        }
        
        ServerInstance inst = new ServerInstance(config);
        servers.add(inst);
        // Each creation rewrites the full file from the current list.
        saveServers();
        ZyntraMod.LOGGER.info("[Zyntra] Created server: {}", config);
        return inst;
    }

    public void deleteServer(ServerInstance inst) {
        // The instance is stopped on the caller's thread before its directory is deleted.
        if (inst.isRunning()) inst.stop();
        servers.remove(inst);
        // Delete server directory
        try { deleteDirectory(inst.getServerDir()); } catch (IOException e) {
            ZyntraMod.LOGGER.warn("[Zyntra] Could not delete server dir: {}", e.getMessage());
        }
        saveServers();
    }

    public List<ServerInstance> getServers() { return Collections.unmodifiableList(servers); }

    public Optional<ServerInstance> findById(String id) {
        // Returns the earliest match if two configs share an ID.
        return servers.stream().filter(s -> s.getConfig().getId().equals(id)).findFirst();
    }

    // ━━━━━━━━━━━━━━━ Actions ━━━━━━━━━━━━━━━

    public void startServer(ServerInstance inst) {
        // A start failure is only logged; returning null completes the chained future normally, so
        // the caller never sees the error.
        inst.start().exceptionally(ex -> {
            ZyntraMod.LOGGER.error("[Zyntra] Server start failed", ex);
            return null;
        });
    }

    public void stopServer(ServerInstance inst) {
        // Stopping runs on its own named thread so the caller does not wait; for example, ID
        // a1b2c3d4 gives the thread "zyntra-stop-a1b2c3d4".
        new Thread(() -> inst.stop(), "zyntra-stop-" + inst.getConfig().getId()).start();
    }

    /** Stop ALL running servers. */
    public void stopAll() {
        // Unlike stopServer, this stops each server in turn on the calling thread.
        servers.stream().filter(ServerInstance::isRunning).forEach(ServerInstance::stop);
    }

    // ━━━━━━━━━━━━━━━ Persistence ━━━━━━━━━━━━━━━

    private void loadServers() {
        // A missing file, as on first run, leaves the list empty.
        if (!Files.exists(configFile)) return;
        try (Reader r = Files.newBufferedReader(configFile)) {
            Type listType = new TypeToken<List<ServerConfig>>() {}.getType();
            List<ServerConfig> configs = GSON.fromJson(r, listType);
            // Gson returns null when the file holds no JSON, so an empty file adds nothing.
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
        // The writer truncates the existing file before the current list is written.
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
        try (Stream<Path> walk = Files.walk(path)) {
            // In reverse path order, children sort before their parents (dir/a.txt before dir), so
            // files go before their directories; the filter keeps only paths whose delete failed.
            List<File> left = walk
                .sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .filter(f -> !f.delete())
                .toList();
            if (!left.isEmpty()) throw new IOException("Could not delete " + left);
        }
    }

    // ━━━━━━━━━━━━━━━ Available versions (static list for UI) ━━━━━━━━━━━━━━━
    public static List<String> getAvailableVersions() {
        // A fixed, immutable list ordered from newest to oldest.
        return List.of(
            "1.21.1", "1.21",
            "1.20.6", "1.20.4", "1.20.2", "1.20.1",
            "1.19.4", "1.19.3", "1.19.2",
            "1.18.2", "1.17.1", "1.16.5",
            "1.15.2", "1.14.4"
        );
    }
}
