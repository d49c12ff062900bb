/*
 * Runs one server from its config. start() claims the STOPPED or ERROR state, then on a background
 * task creates servers/<id>, downloads server.jar when absent, writes server.properties and, if
 * enabled, eula.txt, launches a JVM and blocks until that process exits. A daemon thread reads the
 * merged console output, keeps the latest 500 lines, passes each line to the listeners and parses
 * it to move STARTING to RUNNING, start the tunnel and count players. stop() and sendCommand()
 * reach the same process through its stdin, so status, the process and the tunnel are shared
 * between the caller, the start task and the console thread.
 */
package com.valrono.zyntra.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrono.zyntra.ZyntraMod;
import com.valrono.zyntra.tunnel.TunnelManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Represents a single running or stored Minecraft server instance.
 *
 * Responsibilities:
 *  - Download server JAR
 *  - Launch server process (java -jar)
 *  - Capture and forward console output
 *  - Manage tunnel lifecycle
 */
public class ServerInstance {

    /**
     * Normal path: STOPPED or ERROR, then STARTING (with DOWNLOADING in between when the jar is
     * missing), then RUNNING, STOPPING and back to STOPPED; any exception in the start task ends
     * in ERROR instead.
     */
    public enum Status { STOPPED, DOWNLOADING, STARTING, RUNNING, STOPPING, ERROR }

    private final ServerConfig config;
    private final Path serverDir;

    /**
     * Atomic so that start() can test and claim the state in one step; when two start() calls
     * race, only one of them wins the compareAndSet.
     */
    private final AtomicReference<Status> status = new AtomicReference<>(Status.STOPPED);
    /**
     * Volatile because the start task assigns it while stop() and sendCommand() read it from other
     * threads.
     */
    private volatile Process serverProcess;
    private volatile TunnelManager tunnel;

    // Ring-buffer of console lines (last 500 lines)
    private final Deque<String> logBuffer = new ArrayDeque<>(500);
    // Listeners notified when new log lines arrive
    private final List<Consumer<String>> logListeners = new CopyOnWriteArrayList<>();

    // Player count parsed from console
    private volatile int onlinePlayers = 0;

    /**
     * For id "3f2a9c1b" the folder is DATA_DIR/servers/3f2a9c1b; it is only created when start()
     * runs.
     */
    public ServerInstance(ServerConfig config) {
        this.config    = config;
        this.serverDir = ZyntraMod.DATA_DIR.resolve("servers").resolve(config.getId());
    }

    // ==================================================================
    // Lifecycle
    // ==================================================================

    /**
     * Downloads the JAR if needed then starts the server process.
     * Returns a future that completes once the server process exits.
     */
    public CompletableFuture<Void> start() {
        // The second compareAndSet is tried only when the first fails, so starting is allowed from
        // STOPPED or from ERROR; from any other state the call returns a failed future and changes
        // nothing.
        if (!status.compareAndSet(Status.STOPPED, Status.STARTING) && !status.compareAndSet(Status.ERROR, Status.STARTING)) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Server is not stopped."));
        }

        // runAsync without an executor runs on the common ForkJoinPool, and this task keeps one of
        // its threads blocked until the server process exits.
        return CompletableFuture.runAsync(() -> {
            try {
                // 1. Create directory
                serverDir.toFile().mkdirs();

                // 2. Download JAR if missing
                Path jarPath = getJarPath();
                // The download happens only when server.jar is missing, so a jar already in the
                // folder is launched as it is.
                if (!Files.exists(jarPath)) {
                    setStatus(Status.DOWNLOADING);
                    downloadJar(jarPath);
                }

                // 3. Write server.properties with correct port
                writeServerProperties();

                // 4. Accept EULA if configured
                if (config.isAcceptEula()) {
                    // The file is rewritten before every launch while the flag is set.
                    writeEula();
                }

                // 5. Build command
                List<String> cmd = buildCommand(jarPath);

                // 6. Start process
                setStatus(Status.STARTING);
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.directory(serverDir.toFile());
                // Merging stderr into stdout lets the single reader in pipeOutput see all output,
                // and it leaves no second pipe to fill up and stall the process.
                pb.redirectErrorStream(true);
                serverProcess = pb.start();

                // 7. Pipe console asynchronously
                ExecutorService io = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "zyntra-console-" + config.getId());
                    // Daemon, so the console reader never keeps the JVM alive on its own.
                    t.setDaemon(true);
                    return t;
                });
                io.submit(this::pipeOutput);

                // 8. Wait for process exit
                int code = serverProcess.waitFor();
                ZyntraMod.LOGGER.info("[Zyntra] Server '{}' exited with code {}", config.getName(), code);
                // shutdown() does not interrupt the reader; it finishes draining whatever output
                // remains and then the executor's thread ends.
                io.shutdown();

            } catch (Exception e) {
                ZyntraMod.LOGGER.error("[Zyntra] Failed to start server '{}'", config.getName(), e);
                // ERROR is kept after the finally block, so the console log shows the message and
                // start() may be retried from that state.
                setStatus(Status.ERROR);
                appendLog("[Zyntra] ERROR: " + e.getMessage());
            } finally {
                // Stop tunnel if running
                if (tunnel != null) tunnel.stop();
                // Runs after a normal exit, a crash or a failed setup; a clean or forced exit goes
                // back to STOPPED, and the player count is reset because no console is left to
                // track it.
                if (status.get() != Status.ERROR) setStatus(Status.STOPPED);
                onlinePlayers = 0;
            }
        });
    }

    /**
     * Sends "stop" to the server process and waits for graceful shutdown.
     */
    public void stop() {
        // Does nothing to a process that is absent or already dead. Otherwise it asks the server
        // to quit, waits up to 15 seconds, and kills the process if it is still alive then or if
        // the wait is interrupted. STOPPED is set later by start()'s finally block once waitFor
        // there returns.
        if (serverProcess != null && serverProcess.isAlive()) {
            setStatus(Status.STOPPING);
            sendCommand("stop");
            try {
                if (!serverProcess.waitFor(15, TimeUnit.SECONDS)) {
                    serverProcess.destroyForcibly();
                }
            } catch (InterruptedException ignored) {
                serverProcess.destroyForcibly();
            }
        }
        // Also reached when no process is alive, so a tunnel from the last run is stopped either
        // way.
        if (tunnel != null) tunnel.stop();
    }

    /**
     * Sends a command string to the server's stdin.
     */
    public void sendCommand(String command) {
        if (serverProcess != null && serverProcess.isAlive()) {
            try {
                // The writer is never closed, because closing it would close the process's stdin;
                // autoflush makes println push the command out at once.
                PrintWriter writer = new PrintWriter(serverProcess.getOutputStream(), true);
                writer.println(command);
            } catch (Exception e) {
                ZyntraMod.LOGGER.warn("[Zyntra] Could not send command to server: {}", e.getMessage());
            }
        }
    }

    // ==================================================================
    // Console Piping
    // ==================================================================

    private void pipeOutput() {
        // Uses the platform default charset. The loop ends when the process closes its output
        // (readLine returns null), and a read error ends it silently.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(serverProcess.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                appendLog(line);
                parseConsoleLine(line);
            }
        } catch (IOException ignored) {}
    }

    private void appendLog(String line) {
        synchronized (logBuffer) {
            // Caps the buffer at 500: once it holds 500 lines, the oldest is dropped before each
            // new one, so the 501st line evicts the first.
            if (logBuffer.size() >= 500) logBuffer.pollFirst();
            logBuffer.addLast(line);
        }
        // Listeners run outside the lock on the calling thread (usually the console reader), so a
        // slow listener slows console reading; the copy-on-write list lets listeners be added or
        // removed during this loop.
        logListeners.forEach(cb -> cb.accept(line));
    }

    /**
     * A line such as "[12:00:00] [Server thread/INFO]: Done (3.512s)! For help..." meets both
     * contains checks. The status test means only the first such line while STARTING switches to
     * RUNNING and starts the tunnel. The player patterns must match the whole line, with a name
     * made only of word characters.
     */
    private void parseConsoleLine(String line) {
        // Detect "Done (Xs)!" → server is running
        if (line.contains("] Done (") && line.contains("s)!") && status.get() == Status.STARTING) {
            setStatus(Status.RUNNING);
            // Start tunnel if configured
            if (config.isAutoTunnel()) {
                // Created and started on the console reader thread, after the server reports it
                // has finished starting.
                tunnel = new TunnelManager(config);
                tunnel.start();
            }
        }
        // Track player count (simplified)
        if (line.matches(".*]: \\w+ joined the game")) onlinePlayers++;
        // Clamped at zero so a leave seen without a matching join cannot push the count negative.
        if (line.matches(".*]: \\w+ left the game")) onlinePlayers = Math.max(0, onlinePlayers - 1);
    }

    public void addLogListener(Consumer<String> listener) {
        logListeners.add(listener);
    }

    public void removeLogListener(Consumer<String> listener) {
        logListeners.remove(listener);
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while new lines keep
     * arriving.
     */
    public List<String> getLogLines() {
        synchronized (logBuffer) {
            return new ArrayList<>(logBuffer);
        }
    }

    // ==================================================================
    // JAR Download & Server Setup
    // ==================================================================

    private Path getJarPath() {
        return serverDir.resolve("server.jar");
    }

    private void downloadJar(Path dest) throws IOException {
        String url = buildDownloadUrl();
        appendLog("[Zyntra] Downloading server JAR from: " + url);
        ZyntraMod.LOGGER.info("[Zyntra] Downloading {} {} JAR...", config.getType(), config.getMcVersion());
        // Downloaded beside the jar path, and moved there only once complete
        Path part = dest.resolveSibling(dest.getFileName() + ".part");
        try (InputStream in = new URI(url).toURL().openStream()) {
            // REPLACE_EXISTING overwrites a .part file left behind by an earlier failed attempt.
            Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
        } catch (URISyntaxException e) {
            throw new IOException("Invalid download URL: " + url, e);
        }
        Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING);
        appendLog("[Zyntra] Download complete.");
    }

    /**
     * Builds the JAR download URL based on server type.
     * Paper: queries the PaperMC API for the latest build.
     * Vanilla: uses Mojang's version manifest.
     * Fabric: uses the Fabric meta server.
     */
    private String buildDownloadUrl() throws IOException {
        // The switch covers every enum constant, so no default branch is needed; a null type
        // throws NullPointerException here.
        return switch (config.getType()) {
            case PAPER   -> buildPaperUrl();
            case VANILLA -> buildVanillaUrl();
            case FABRIC  -> buildFabricUrl();
        };
    }

    private String buildPaperUrl() throws IOException {
        String version = config.getMcVersion();
        // Get latest build number
        String buildsJson = fetchUrl(
                "https://api.papermc.io/v2/projects/paper/versions/" + version + "/builds");
        JsonObject root  = JsonParser.parseString(buildsJson).getAsJsonObject();
        JsonArray builds = root.getAsJsonArray("builds");
        if (builds == null || builds.isEmpty()) {
            throw new IOException("No Paper builds found for version " + version);
        }
        // The last entry of the builds array is taken as the newest. With version 1.21.1 the URL
        // becomes .../versions/1.21.1/builds/<build>/downloads/<application name>.
        JsonObject latest = builds.get(builds.size() - 1).getAsJsonObject();
        int buildNum      = latest.get("build").getAsInt();
        String jarName    = latest.getAsJsonObject("downloads")
                .getAsJsonObject("application").get("name").getAsString();

        return "https://api.papermc.io/v2/projects/paper/versions/"
                + version + "/builds/" + buildNum + "/downloads/" + jarName;
    }

    /**
     * Needs two requests: the manifest is searched in order for the first entry whose id equals
     * mcVersion, then that entry's own JSON supplies downloads.server.url.
     */
    private String buildVanillaUrl() throws IOException {
        String mcVersion = config.getMcVersion();
        // Fetch version manifest
        String manifestJson = fetchUrl("https://launchermeta.mojang.com/mc/game/version_manifest_v2.json");
        JsonObject manifest = JsonParser.parseString(manifestJson).getAsJsonObject();
        JsonArray versions  = manifest.getAsJsonArray("versions");

        String versionUrl = null;
        for (JsonElement el : versions) {
            JsonObject v = el.getAsJsonObject();
            if (mcVersion.equals(v.get("id").getAsString())) {
                versionUrl = v.get("url").getAsString();
                break;
            }
        }
        if (versionUrl == null) throw new IOException("Version " + mcVersion + " not found in Mojang version manifest.");

        String versionJson = fetchUrl(versionUrl);
        JsonObject vObj    = JsonParser.parseString(versionJson).getAsJsonObject();
        return vObj.getAsJsonObject("downloads")
                .getAsJsonObject("server")
                .get("url").getAsString();
    }

    /**
     * Takes the first entry of the loader list and of the installer list. For 1.21.1 the result is
     * .../loader/1.21.1/<loader version>/<installer version>/server/jar, which the Fabric meta
     * server serves as a launcher jar.
     */
    private String buildFabricUrl() throws IOException {
        String mcVersion    = config.getMcVersion();
        String loadersJson  = fetchUrl("https://meta.fabricmc.net/v2/versions/loader/" + mcVersion);
        JsonArray loaders   = JsonParser.parseString(loadersJson).getAsJsonArray();
        if (loaders.isEmpty()) throw new IOException("No Fabric loader found for MC " + mcVersion);

        String loaderVersion = loaders.get(0).getAsJsonObject()
                .getAsJsonObject("loader").get("version").getAsString();

        String installersJson = fetchUrl("https://meta.fabricmc.net/v2/versions/installer");
        JsonArray installers  = JsonParser.parseString(installersJson).getAsJsonArray();
        if (installers.isEmpty()) throw new IOException("No Fabric installer found.");
        String installerVersion = installers.get(0).getAsJsonObject().get("version").getAsString();

        return "https://meta.fabricmc.net/v2/versions/loader/"
                + mcVersion + "/" + loaderVersion + "/" + installerVersion + "/server/jar";
    }

    /**
     * Reads the whole response into memory as UTF-8 and turns URISyntaxException into IOException,
     * so every download helper has a single failure type.
     */
    private static String fetchUrl(String url) throws IOException {
        try (InputStream in = new URI(url).toURL().openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URL: " + url, e);
        }
    }

    // ==================================================================
    // Server Properties
    // ==================================================================

    private void writeServerProperties() throws IOException {
        Path propsPath = serverDir.resolve("server.properties");
        // Only the first start writes this file, so later changes to the configured port do not
        // reach a server that already has one.
        if (Files.exists(propsPath)) return; // Don't overwrite user's config

        String props = String.format("""
                #Zyntra managed server
                server-port=%d
                max-players=20
                online-mode=true
                motd=\\u00A76\\u00A7lZyntra Server \\u00A7r| managed by Acme Crafts
                view-distance=10
                difficulty=normal
                gamemode=survival
                """, config.getPort());

        Files.writeString(propsPath, props);
    }

    private void writeEula() throws IOException {
        Path eulaPath = serverDir.resolve("eula.txt");
        Files.writeString(eulaPath, "#Generated by Zyntra\neula=true\n");
    }

    // ==================================================================
    // Command Builder
    // ==================================================================

    private List<String> buildCommand(Path jarPath) {
        List<String> cmd = new ArrayList<>();
        // Reuses the java executable of the current process when the platform reports it, and
        // otherwise falls back to "java" on the PATH.
        cmd.add(ProcessHandle.current().info().command().orElse("java"));
        cmd.add("-Xms512M");
        // With ramMb 2048 this is -Xmx2048M; ramMb must be at least 512, because an -Xmx below the
        // fixed -Xms512M makes the JVM refuse to start.
        cmd.add("-Xmx" + config.getRamMb() + "M");
        cmd.add("-XX:+UseG1GC");
        cmd.add("-XX:+ParallelRefProcEnabled");
        cmd.add("-XX:MaxGCPauseMillis=200");
        cmd.add("-Dfile.encoding=UTF-8");
        if (!config.getExtraJvmArgs().isBlank()) {
            // Each whitespace-separated token becomes one argument with no quoting, so
            // "-XX:+AlwaysPreTouch -Dx=1" adds two; they go before -jar so the JVM treats them as
            // its own options.
            Collections.addAll(cmd, config.getExtraJvmArgs().split("\\s+"));
        }
        cmd.add("-jar");
        cmd.add(jarPath.toAbsolutePath().toString());
        cmd.add("nogui");
        return cmd;
    }

    // ==================================================================
    // Status
    // ==================================================================

    private void setStatus(Status s) {
        // Every transition is logged, including ones made from the console thread.
        status.set(s);
        ZyntraMod.LOGGER.info("[Zyntra] Server '{}' → {}", config.getName(), s);
    }

    public ServerConfig getConfig()  { return config; }
    public Status       getStatus()  { return status.get(); }
    public int          getOnlinePlayers() { return onlinePlayers; }
    public Path         getServerDir() { return serverDir; }
    public TunnelManager getTunnel() { return tunnel; }
    /**
     * DOWNLOADING and STOPPING count as not running, so callers that check this will not stop a
     * server in those states.
     */
    public boolean isRunning()       { return status.get() == Status.RUNNING || status.get() == Status.STARTING; }
}
