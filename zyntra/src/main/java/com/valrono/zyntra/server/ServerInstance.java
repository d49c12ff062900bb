/*
 * Runs one game server as a child Java process for its whole life. start() runs on an async task:
 * it creates the server directory, downloads the server jar once through a URL builder chosen by
 * server type, writes default config files, launches the JVM and then blocks until the process
 * exits. A daemon console thread feeds every output line into a bounded in-memory log, to
 * registered listeners, and to a parser that switches the status to RUNNING, starts the tunnel if
 * configured, and counts players. The shared status field decides whether start() may run and
 * whether a nonzero exit counts as a crash or a requested stop.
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
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Represents and manages one Minecraft server.
 * Handles download, configuration, launch, and console I/O.
 */
public class ServerInstance {

    private final ServerConfig config;
    /**
     * Resolved as DATA_DIR/servers/<id>; it holds the jar and config files, and is the working
     * directory of both the server and the Forge installer.
     */
    private final Path serverDir;

    public enum Status { STOPPED, DOWNLOADING, STARTING, RUNNING, STOPPING, ERROR }

    /**
     * Atomic so that the compareAndSet in start() lets only one caller launch at a time.
     */
    private final AtomicReference<Status> status = new AtomicReference<>(Status.STOPPED);
    /**
     * Volatile because the start task writes it while stop() and sendCommand() read it from other
     * threads; it stays null until the first launch.
     */
    private volatile Process serverProcess;
    /**
     * Created by the console thread once the server is ready; stop() and the end of the start task
     * both stop it.
     */
    private volatile TunnelManager tunnel;

    // Ring buffer – keeps last N lines in memory
    private static final int MAX_LOG_LINES = 200;
    /**
     * Guarded by synchronizing on the deque itself, because the console thread appends while
     * getLogLines() copies.
     */
    private final Deque<String> logBuffer = new ArrayDeque<>(MAX_LOG_LINES);
    /**
     * A copy-on-write list lets listeners be added or removed while appendLog iterates over it on
     * the console thread.
     */
    private final List<Consumer<String>> logListeners = new CopyOnWriteArrayList<>();

    /**
     * Written only by the console parser, and reset to 0 when the start task ends.
     */
    private volatile int onlinePlayers = 0;

    public ServerInstance(ServerConfig config) {
        this.config = config;
        this.serverDir = ZyntraMod.DATA_DIR.resolve("servers").resolve(config.getId());
    }

    // ──────────────────── Lifecycle ────────────────────

    /** Async start: downloads if needed, then launches. */
    public CompletableFuture<Void> start() {
        // The first attempt moves STOPPED to STARTING and the second moves ERROR to STARTING, so a
        // failed server can be restarted. From any other state, for example RUNNING or
        // DOWNLOADING, an already failed future is returned and nothing runs.
        if (!status.compareAndSet(Status.STOPPED, Status.STARTING) && !status.compareAndSet(Status.ERROR, Status.STARTING)) {
            return CompletableFuture.failedFuture(new IllegalStateException("Server is not stopped."));
        }
        return CompletableFuture.runAsync(() -> {
            try {
                // The result of mkdirs is not checked. If the directory is missing, the later file
                // writes throw and the catch sets ERROR.
                serverDir.toFile().mkdirs();

                Path jarPath = getJarPath();

                // Download if the jar doesn't exist yet
                if (!Files.exists(jarPath)) {
                    setStatus(Status.DOWNLOADING);
                    downloadJar(jarPath);
                }

                // Write server.properties and, if accepted, the EULA
                writeServerProperties();
                if (config.isAcceptEula()) {
                    writeEula();
                }

                // Build Java command
                List<String> cmd = buildCommand(jarPath);

                // Returns to STARTING after a download, because the console parser only switches
                // to RUNNING from STARTING.
                setStatus(Status.STARTING);
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.directory(serverDir.toFile());
                // Merging stderr into stdout lets one reader thread see all output and keeps a
                // second pipe from filling up unread.
                pb.redirectErrorStream(true);
                serverProcess = pb.start();

                // Console reader thread
                ExecutorService io = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "zyntra-console-" + config.getId());
                    t.setDaemon(true);
                    return t;
                });
                io.submit(this::pipeOutput);

                // Blocks the async task for the whole lifetime of the server.
                int code = serverProcess.waitFor();
                ZyntraMod.LOGGER.info("[Zyntra] Server '{}' exited with code {}", config.getName(), code);
                io.shutdown();
                // Waits up to 2 seconds so the last lines reach the buffer before the crash reason
                // reads them.
                io.awaitTermination(2, TimeUnit.SECONDS); // let the console reader take the last lines
                // stop() sets STOPPING, so a nonzero exit after a requested stop is not recorded
                // as a crash. For example, exit code 1 with the last log line L gives "Exit code 1
                // — L".
                if (code != 0 && status.get() != Status.STOPPING) {
                    List<String> lines = getLogLines();
                    ZyntraMod.lastCrashReason = "Exit code " + code + (lines.isEmpty() ? "" : " — " + lines.get(lines.size() - 1));
                }

            } catch (Exception e) {
                ZyntraMod.LOGGER.error("[Zyntra] Failed to start server '{}'", config.getName(), e);
                // Download, install, file-write and launch failures all end here. The status is
                // set before the message is logged to listeners.
                setStatus(Status.ERROR);
                appendLog("[Zyntra] ERROR: " + e.getMessage());
            } finally {
                if (tunnel != null) tunnel.stop();
                // ERROR is kept so the failure stays visible, and every other outcome, STOPPING
                // included, ends as STOPPED. start() accepts either state.
                if (status.get() != Status.ERROR) setStatus(Status.STOPPED);
                onlinePlayers = 0;
            }
        });
    }

    /** Gracefully stop the server (sends "stop" command). */
    public void stop() {
        // Does nothing to a process that was never started or has already exited, but the tunnel
        // is still stopped below.
        if (serverProcess != null && serverProcess.isAlive()) {
            setStatus(Status.STOPPING);
            sendCommand("stop");
            try {
                // Blocks the caller for up to 15 seconds. The final switch to STOPPED happens in
                // the start task, not here.
                if (!serverProcess.waitFor(15, TimeUnit.SECONDS)) {
                    serverProcess.destroyForcibly();
                }
            } catch (InterruptedException ignored) {
                // An interrupt while waiting also kills the process at once.
                serverProcess.destroyForcibly();
            }
        }
        if (tunnel != null) tunnel.stop();
    }

    /** Send a command to the server's stdin. */
    public void sendCommand(String command) {
        if (serverProcess != null && serverProcess.isAlive()) {
            try {
                // Autoflush makes println push the command immediately. The writer is left open
                // because closing it would also close the process's stdin.
                PrintWriter writer = new PrintWriter(serverProcess.getOutputStream(), true);
                writer.println(command);
            } catch (Exception e) {
                ZyntraMod.LOGGER.warn("[Zyntra] Could not send command to server: {}", e.getMessage());
            }
        }
    }

    // ──────────────────── Console output ────────────────────

    private void pipeOutput() {
        // Runs on the console thread until readLine returns null, which happens when the process
        // closes its output at exit.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(serverProcess.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                appendLog(line);
                parseConsoleLine(line);
            }
        } catch (IOException ignored) { }
    }

    private void appendLog(String line) {
        synchronized (logBuffer) {
            // Once the deque holds 200 lines, the oldest is dropped before each append, so the
            // size never goes above 200. The 201st line evicts the first.
            if (logBuffer.size() >= MAX_LOG_LINES) logBuffer.pollFirst();
            logBuffer.addLast(line);
        }
        // Listeners run outside the lock, on the appending thread. A slow listener delays console
        // reading but never blocks getLogLines().
        logListeners.forEach(cb -> cb.accept(line));
    }

    private void parseConsoleLine(String line) {
        // Detect when server is fully started
        if (line.contains("Done (") && line.contains("s)!") && status.get() == Status.STARTING) {
            setStatus(Status.RUNNING);
            // Start tunnel once the server is up
            if (config.isAutoTunnel()) {
                tunnel = new TunnelManager(config);
                tunnel.start();
            }
        }
        // Detect player joins/leaves
        if (line.matches(".*]: \\w+ joined the game")) onlinePlayers++;
        if (line.matches(".*]: \\w+ left the game"))   onlinePlayers = Math.max(0, onlinePlayers - 1);
    }

    public void addLogListener(Consumer<String> listener) { logListeners.add(listener); }
    public void removeLogListener(Consumer<String> listener) { logListeners.remove(listener); }

    public List<String> getLogLines() {
        // Returns a snapshot copied under the lock, ordered oldest first.
        synchronized (logBuffer) { return new ArrayList<>(logBuffer); }
    }

    // ──────────────────── Download ────────────────────

    private Path getJarPath() { return serverDir.resolve("server.jar"); }

    /**
     * Writes to a ".part" file first, so server.jar exists only after the whole process succeeds.
     * A failed download leaves no jar, and the next start retries it.
     */
    private void downloadJar(Path dest) throws IOException {
        String url = buildDownloadUrl();
        appendLog("[Zyntra] Downloading server JAR from: " + url);
        ZyntraMod.LOGGER.info("[Zyntra] Downloading {} {} JAR...", config.getType(), config.getMcVersion());

        // Downloaded beside the jar path, and moved there only once ready
        Path part = dest.resolveSibling(dest.getFileName() + ".part");
        try (InputStream in = new URI(url).toURL().openStream()) {
            Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
        } catch (URISyntaxException e) {
            throw new IOException("Invalid download URL: " + url, e);
        }

        // For Forge: run the installer
        if (config.getType() == ServerConfig.ServerType.FORGE) {
            appendLog("[Zyntra] Running Forge installer...");
            // For Forge the downloaded file is the installer. The jar the installer generates
            // replaces the .part file, which then becomes server.jar below.
            Path forgeJar = runForgeInstaller(part);
            Files.move(forgeJar, part, StandardCopyOption.REPLACE_EXISTING);
            appendLog("[Zyntra] Forge server jar ready.");
        }
        Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING);

        appendLog("[Zyntra] Download complete.");
    }

    private Path runForgeInstaller(Path installerJar) throws IOException {
        try {
            // Uses the same java executable as the current process, and falls back to "java" on
            // the PATH.
            ProcessBuilder pb = new ProcessBuilder(
                    ProcessHandle.current().info().command().orElse("java"),
                    "-jar", installerJar.toAbsolutePath().toString(),
                    "--installServer"
            );
            pb.directory(serverDir.toFile());
            pb.redirectErrorStream(true);
            Process installerProc = pb.start();
            // Drains the installer output into the debug log until end of stream, before waitFor,
            // so the installer never stalls on a full pipe.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(installerProc.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    ZyntraMod.LOGGER.debug("[Forge installer] {}", line);
                }
            }
            int exit = installerProc.waitFor();
            if (exit != 0) throw new IOException("Forge installer exited with code " + exit);

            // Find the generated Forge universal jar
            Optional<Path> forgeUniversal;
            // Takes the first file in serverDir named forge-*.jar, excluding the installer itself.
            try (Stream<Path> files = Files.list(serverDir)) {
                forgeUniversal = files
                    .filter(p -> p.getFileName().toString().startsWith("forge-")
                            && p.getFileName().toString().endsWith(".jar")
                            && !p.equals(installerJar))
                    .findFirst();
            }
            if (forgeUniversal.isEmpty()) throw new IOException("Forge universal jar not found after install.");
            return forgeUniversal.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception, so callers can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("Forge install interrupted", e);
        }
    }

    private String buildDownloadUrl() throws IOException {
        // A switch expression over the enum must cover every ServerType, so adding a type requires
        // a case here.
        return switch (config.getType()) {
            case PAPER   -> buildPaperUrl();
            case VANILLA -> buildVanillaUrl();
            case FABRIC  -> buildFabricUrl();
            case SPIGOT  -> buildSpigotUrl();
            case FORGE   -> buildForgeUrl();
        };
    }

    private String buildPaperUrl() throws IOException {
        String version = config.getMcVersion();
        // Get latest build number from PaperMC API
        String buildsJson = fetchUrl("https://api.papermc.io/v2/projects/paper/versions/" + version + "/builds");
        JsonObject root = JsonParser.parseString(buildsJson).getAsJsonObject();
        JsonArray builds = root.getAsJsonArray("builds");
        if (builds == null || builds.isEmpty()) throw new IOException("No Paper builds found for version " + version);
        // Takes the last element of the builds array, and uses its build number and its
        // application jar name to form the download path.
        JsonObject latest = builds.get(builds.size() - 1).getAsJsonObject();
        int buildNum = latest.get("build").getAsInt();
        String jarName = latest.getAsJsonObject("downloads").getAsJsonObject("application").get("name").getAsString();
        return "https://api.papermc.io/v2/projects/paper/versions/" + version
                + "/builds/" + buildNum + "/downloads/" + jarName;
    }

    private String buildVanillaUrl() throws IOException {
        String mcVersion = config.getMcVersion();
        String manifestJson = fetchUrl("https://launchermeta.mojang.com/mc/game/version_manifest_v2.json");
        JsonObject manifest = JsonParser.parseString(manifestJson).getAsJsonObject();
        JsonArray versions = manifest.getAsJsonArray("versions");
        String versionUrl = null;
        // Scans the manifest for the first exact id match. That version's own JSON then supplies
        // the server download URL.
        for (JsonElement el : versions) {
            JsonObject v = el.getAsJsonObject();
            if (mcVersion.equals(v.get("id").getAsString())) {
                versionUrl = v.get("url").getAsString();
                break;
            }
        }
        if (versionUrl == null) throw new IOException("Version " + mcVersion + " not found in Mojang version manifest.");
        String versionJson = fetchUrl(versionUrl);
        JsonObject vObj = JsonParser.parseString(versionJson).getAsJsonObject();
        return vObj.getAsJsonObject("downloads").getAsJsonObject("server").get("url").getAsString();
    }

    private String buildFabricUrl() throws IOException {
        String mcVersion = config.getMcVersion();
        String loadersJson = fetchUrl("https://meta.fabricmc.net/v2/versions/loader/" + mcVersion);
        JsonArray loaders = JsonParser.parseString(loadersJson).getAsJsonArray();
        if (loaders.isEmpty()) throw new IOException("No Fabric loader found for MC " + mcVersion);
        // Uses the first loader entry and the first installer entry. The URL joins the game
        // version, loader version and installer version.
        String loaderVersion = loaders.get(0).getAsJsonObject().getAsJsonObject("loader").get("version").getAsString();
        String installersJson = fetchUrl("https://meta.fabricmc.net/v2/versions/installer");
        JsonArray installers = JsonParser.parseString(installersJson).getAsJsonArray();
        if (installers.isEmpty()) throw new IOException("No Fabric installer found.");
        String installerVersion = installers.get(0).getAsJsonObject().get("version").getAsString();
        return "https://meta.fabricmc.net/v2/versions/loader/" + mcVersion + "/"
                + loaderVersion + "/" + installerVersion + "/server/jar";
    }

    private String buildSpigotUrl() throws IOException {
        // Direct jar download from getbukkit
        String version = config.getMcVersion();
        // Makes no network lookup: the URL comes only from the version string, so an unknown
        // version fails only when the download opens the stream.
        return "https://download.getbukkit.org/spigot/spigot-" + version + ".jar";
    }

    private String buildForgeUrl() throws IOException {
        String mcVersion = config.getMcVersion();
        String promotionsJson = fetchUrl("https://files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json");
        JsonObject root = JsonParser.parseString(promotionsJson).getAsJsonObject();
        JsonObject promos = root.getAsJsonObject("promos");
        String keyRecommended = mcVersion + "-recommended";
        String keyLatest = mcVersion + "-latest";
        String forgeVersion = null;
        // The recommended build is preferred over the latest. For game version V and Forge version
        // F the result is .../V-F/forge-V-F-installer.jar.
        if (promos.has(keyRecommended)) forgeVersion = promos.get(keyRecommended).getAsString();
        else if (promos.has(keyLatest)) forgeVersion = promos.get(keyLatest).getAsString();
        else throw new IOException("No Forge version found for MC " + mcVersion);
        return "https://maven.minecraftforge.net/net/minecraftforge/forge/"
                + mcVersion + "-" + forgeVersion + "/forge-" + mcVersion + "-" + forgeVersion + "-installer.jar";
    }

    private static String fetchUrl(String url) throws IOException {
        // Reads the whole response body into memory and decodes it as UTF-8.
        try (InputStream in = new URI(url).toURL().openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URL: " + url, e);
        }
    }

    // ──────────────────── Config files ────────────────────

    private void writeServerProperties() throws IOException {
        Path propsPath = serverDir.resolve("server.properties");
        // An existing file is kept so user edits survive. Only the port comes from the config, so
        // a later port change is not applied once the file exists.
        if (Files.exists(propsPath)) return; // don't overwrite existing
        String props = String.format("""
                #Zyntra managed server
                server-port=%d
                max-players=20
                online-mode=true
                motd=\\u00A76\\u00A7lZyntra Server \\u00A7r| managed by Bluefield Labs
                view-distance=6
                simulation-distance=4
                entity-broadcast-range-percentage=50
                network-compression-threshold=256
                difficulty=normal
                gamemode=survival
                """, config.getPort());
        Files.writeString(propsPath, props);
    }

    private void writeEula() throws IOException {
        Path eulaPath = serverDir.resolve("eula.txt");
        // Rewritten on every start while the EULA is accepted in the config.
        Files.writeString(eulaPath, "#Generated by Zyntra\neula=true\n");
    }

    // ──────────────────── Command building ────────────────────

    private List<String> buildCommand(Path jarPath) {
        List<String> cmd = new ArrayList<>();
        cmd.add(ProcessHandle.current().info().command().orElse("java"));

        // Memory
        int xmsMb = Math.max(128, Math.min(512, config.getRamMb() / 4));
        cmd.add("-Xms" + xmsMb + "M");
        cmd.add("-Xmx" + config.getRamMb() + "M");

        // G1 garbage collector tuning
        cmd.add("-XX:+UseG1GC");
        cmd.add("-XX:+ParallelRefProcEnabled");
        cmd.add("-XX:MaxGCPauseMillis=200");
        cmd.add("-XX:G1HeapRegionSize=4M");
        cmd.add("-XX:G1MixedGCCountTarget=4");

        cmd.add("-Dfile.encoding=UTF-8");

        // Extra arguments are split on whitespace and placed before -jar, so they act as JVM
        // options. An argument containing spaces ends up split into several.
        if (!config.getExtraJvmArgs().isBlank()) {
            Collections.addAll(cmd, config.getExtraJvmArgs().split("\\s+"));
        }

        cmd.add("-jar");
        cmd.add(jarPath.toAbsolutePath().toString());
        cmd.add("nogui");

        return cmd;
    }

    // ──────────────────── Helpers ────────────────────

    private void setStatus(Status s) {
        // Sets the status without any check, unlike the compareAndSet gate in start().
        status.set(s);
        ZyntraMod.LOGGER.info("[Zyntra] Server '{}' → {}", config.getName(), s);
    }

    public ServerConfig getConfig() { return config; }
    public Status getStatus()       { return status.get(); }
    public int getOnlinePlayers()   { return onlinePlayers; }
    public Path getServerDir()      { return serverDir; }
    public TunnelManager getTunnel(){ return tunnel; }
    /**
     * STARTING also counts, so this is true during launch before the server reports that it is
     * ready.
     */
    public boolean isRunning()      { return status.get() == Status.RUNNING || status.get() == Status.STARTING; }

    public String getConnectionAddress() {
        // The tunnel address is used only when auto-tunnel is on and the tunnel is live. Otherwise
        // the result is ip:port, with fixed placeholder text standing in for a blank IP.
        if (config.isAutoTunnel() && tunnel != null && tunnel.isRunning()) {
            return tunnel.getTunnelAddress();
        }
        // Fallback to the configured server IP
        String ip = config.getServerIp();
        if (ip == null || ip.isBlank()) ip = "Non détectée";
        return ip + ":" + config.getPort();
    }
}
