/*
 * Runs a playit tunnel agent as a child process for one hosted server and exposes its public
 * address. start() sets the running flag, then on a background thread fetches the agent binary if
 * it is absent, launches it against the server's local port and reads its output, storing any
 * matched address in tunnelAddress. stop() clears the flag and kills the process, while
 * isRunning() and getTunnelAddress() only read this shared state. The address reads "..." before
 * launch, "Connecting..." once launched, host:port when found, "ERROR" if the start fails and null
 * after stop().
 */
package com.valrono.zyntra.tunnel;

import com.valrono.zyntra.ZyntraMod;
import com.valrono.zyntra.config.ZyntraConfig;
import com.valrono.zyntra.server.ServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages a playit.gg tunnel for a hosted server.
 * Downloads the appropriate playit binary for the current OS,
 * spawns it, and reads the public address from its output.
 */
public class TunnelManager {

    private static final String PLAYIT_VERSION = "0.15.26";
    private static final String PLAYIT_BASE_URL =
            "https://github.com/playit-cloud/playit-agent/releases/download/v" + PLAYIT_VERSION + "/";

    /**
     * Case-insensitive and takes the first non-space token that ends in colon and digits, so
     * "Connect: abc:4000" yields "abc:4000".
     */
    private static final Pattern ADDRESS_PATTERN =
            Pattern.compile("(?:address|connect):\\s*(\\S+:\\d+)", Pattern.CASE_INSENSITIVE);

    private final ServerConfig config;
    private volatile Process playitProcess;
    /**
     * Holds status text as well as the address, so callers may see placeholder strings rather than
     * a host:port.
     */
    private final AtomicReference<String> tunnelAddress = new AtomicReference<>("...");
    /**
     * Volatile because the caller's thread writes it and the background reader reads it.
     */
    private volatile boolean running = false;

    public TunnelManager(ServerConfig config) {
        this.config = config;
    }

    public void start() {
        running = true;
        // Runs on the common fork-join pool so the download and the blocking reads never hold up
        // the caller; any exception is only logged and shown as "ERROR".
        CompletableFuture.runAsync(() -> {
            try {
                Path binary = ensurePlayitBinary();
                startPlayit(binary);
            } catch (Exception e) {
                ZyntraMod.LOGGER.error("[Zyntra] Tunnel start failed for '{}': {}", config.getName(), e.getMessage());
                tunnelAddress.set("ERROR");
            }
        });
    }

    /**
     * destroy() only asks the process to end; the reader loop exits once its output closes.
     */
    public void stop() {
        running = false;
        if (playitProcess != null && playitProcess.isAlive()) {
            playitProcess.destroy();
            ZyntraMod.LOGGER.info("[Zyntra] Tunnel stopped for '{}'", config.getName());
        }
        tunnelAddress.set(null);
    }

    public String getTunnelAddress() {
        return tunnelAddress.get();
    }

    public boolean isRunning() {
        // True only while the flag is set and a launched process is still alive.
        return running && playitProcess != null && playitProcess.isAlive();
    }

    private void startPlayit(Path binary) throws IOException, InterruptedException {
        // Make executable on Unix
        binary.toFile().setExecutable(true);

        ZyntraConfig cfg = ZyntraConfig.getInstance();
        String token = cfg.getPlayitToken();

        ProcessBuilder pb = new ProcessBuilder();
        // With no token or a blank one, the agent starts without a secret key.
        if (token != null && !token.isBlank()) {
            pb.command(binary.toString(), "--secret_key", token,
                    "--minecraft_server_addr", "127.0.0.1:" + config.getPort());
        } else {
            pb.command(binary.toString(), "--minecraft_server_addr", "127.0.0.1:" + config.getPort());
        }
        // Merges stderr into stdout so one reader sees every line and neither pipe fills unread.
        pb.redirectErrorStream(true);

        playitProcess = pb.start();
        if (!running) { // stopped while the binary was downloading or the process starting
            playitProcess.destroy();
            return;
        }
        ZyntraMod.LOGGER.info("[Zyntra] Playit.gg started for port {}", config.getPort());
        tunnelAddress.set("Connecting...");

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(playitProcess.getInputStream()))) {
            String line;
            // The flag is checked only between lines, since readLine() blocks until a line arrives
            // or the stream ends.
            while (running && (line = reader.readLine()) != null) {
                ZyntraMod.LOGGER.debug("[playit] {}", line);
                Matcher m = ADDRESS_PATTERN.matcher(line);
                // A later match overwrites the earlier address.
                if (m.find()) {
                    tunnelAddress.set(m.group(1));
                    ZyntraMod.LOGGER.info("[Zyntra] Tunnel active at: {}", tunnelAddress.get());
                }
            }
        }
    }

    private Path ensurePlayitBinary() throws IOException {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();

        String filename;
        // Windows always gets the x86_64 build, and on Linux a plain "arm" value falls to x86_64.
        if (os.contains("win")) {
            filename = "playit-windows-x86_64.exe";
        } else if (os.contains("mac")) {
            filename = arch.contains("aarch64") || arch.contains("arm")
                    ? "playit-darwin-aarch64" : "playit-darwin-x86_64";
        } else {
            filename = arch.contains("aarch64") || arch.contains("arm64")
                    ? "playit-linux-aarch64" : "playit-linux-x86_64";
        }

        Path binDir = ZyntraMod.DATA_DIR.resolve("binaries");
        Path binPath = binDir.resolve(filename);

        // An existing file is reused as is, with no size or content check.
        if (!Files.exists(binPath)) {
            String url = PLAYIT_BASE_URL + filename;
            ZyntraMod.LOGGER.info("[Zyntra] Downloading playit binary from: {}", url);
            binDir.toFile().mkdirs();

            // Downloaded beside the binary path, and moved there only once complete
            Path part = binDir.resolve(filename + ".part");
            try (InputStream in = new URL(url).openStream()) {
                // REPLACE_EXISTING overwrites a .part left by an earlier interrupted download.
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(part, binPath, StandardCopyOption.REPLACE_EXISTING);
            ZyntraMod.LOGGER.info("[Zyntra] Playit binary saved to: {}", binPath);
        }

        return binPath;
    }
}
