package com.valrono.zyntra.tunnel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrono.zyntra.ZyntraMod;
import com.valrono.zyntra.server.ServerConfig;
import com.valrono.zyntra.server.ServerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Gère le tunnel public playit.gg associé à un {@link ServerConfig}.
 *
 * <p>Flux de fonctionnement :</p>
 * <ol>
 *     <li>Télécharge automatiquement le binaire {@code playit-agent}
 *     correspondant à l'OS/architecture de la machine (stocké dans
 *     {@code data/playit/bin/}).</li>
 *     <li>Démarre l'agent dans un processus dédié, dont la configuration est
 *     isolée dans son propre dossier (une instance d'agent par serveur).</li>
 *     <li>Analyse la sortie standard pour détecter :
 *         <ul>
 *             <li>le lien de revendication ({@code https://playit.gg/claim/...})
 *             affiché à la première exécution, que l'utilisateur doit ouvrir
 *             dans son navigateur pour lier l'agent à son compte playit.gg ;</li>
 *             <li>l'adresse publique attribuée au tunnel, une fois lié.</li>
 *         </ul>
 *     </li>
 * </ol>
 *
 * <p>Cette implémentation cherche des patterns connus dans chaque ligne de la
 * sortie playit.gg plutôt que de s'appuyer sur un format JSON strict.</p>
 */
public class TunnelManager {

    /**
     * Pause before relaunching after the agent exits, so an agent that crashes at once is not
     * respawned in a tight loop.
     */
    private static final long RECONNECT_DELAY_MS = 5000L;
    private static final String GITHUB_LATEST_RELEASE_API =
            "https://api.github.com/repos/playit-cloud/playit-agent/releases/latest";

    private static final Pattern CLAIM_URL_PATTERN =
            Pattern.compile("https://playit\\.gg/claim/[A-Za-z0-9_\\-]+");
    /**
     * Group 1 is the host and group 2 an optional port. For example, "abc.ply.gg:54321" gives host
     * abc.ply.gg and port 54321. A bare host falls back to 25565.
     */
    private static final Pattern PUBLIC_ADDRESS_PATTERN =
            Pattern.compile("([a-zA-Z0-9.\\-]+\\.(?:ply\\.gg|joinmc\\.link|playit\\.gg))(?::(\\d+))?");

    private final ServerConfig config;
    private final ExecutorService pool;
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Volatile because the loop thread and the log reader write these fields while other threads
     * read them.
     */
    private volatile Process process;
    private volatile Thread stdoutReader;
    private volatile boolean running = false;
    private volatile boolean stopRequested = false;

    private volatile String tunnelHost;
    private volatile int publicPort;
    private volatile String claimUrl;

    /** Base des builds officiels du playit-agent (hébergés séparément du dépôt GitHub des releases). */
    private static final String BUILDS_BASE = "https://builds.playit.gg/";

    public TunnelManager(ServerConfig config) {
        this.config = config;
        // connectLoop occupies this single thread for its whole run. As a daemon thread it does
        // not keep the JVM alive.
        this.pool = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "zyntra-playit-" + config.getId());
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Télécharge le binaire si nécessaire, puis démarre l'agent playit.gg avec
     * une boucle de reconnexion automatique.
     *
     * @return un future qui se complète lorsque la boucle de reconnexion se
     *         termine (après {@link #stop()}).
     */
    public CompletableFuture<Void> start() {
        // Cleared before submitting so the new loop does not see the stop flag from an earlier
        // stop().
        this.stopRequested = false;
        return CompletableFuture.runAsync(this::connectLoop, pool);
    }

    public void stop() {
        // The flag is set first so the loop, woken when the process is destroyed, does not
        // reconnect. shutdownNow interrupts the reconnect sleep.
        stopRequested = true;
        running = false;
        destroyQuietly(process);
        pool.shutdownNow();
    }

    public boolean isRunning() {
        // A live process is not enough: the tunnel counts as up only once an address has been
        // parsed from the agent output.
        return running && tunnelHost != null;
    }

    /** Adresse publique du tunnel (ex: {@code abc123.ply.gg:54321}), ou null si non encore attribuée. */
    public String getTunnelAddress() {
        return tunnelHost == null ? null : tunnelHost + ":" + publicPort;
    }

    public int getPublicPort() {
        return publicPort;
    }

    /**
     * Lien de revendication playit.gg, présent tant que l'agent n'a pas encore
     * été lié au compte de l'utilisateur. À ouvrir dans un navigateur la
     * première fois que l'on lance un tunnel.
     */
    public String getClaimUrl() {
        return claimUrl;
    }

    /**
     * True only between a claim link appearing and an address line clearing it.
     */
    public boolean needsClaim() {
        return claimUrl != null;
    }

    private void connectLoop() {
        // Each pass launches the agent and blocks until it exits. Any failure is logged and
        // retried after the delay, until stop().
        while (!stopRequested) {
            try {
                connectAndForward();
                // Si le processus se termine de lui-même, on attend un peu avant
                // de tenter une reconnexion.
                Process p = this.process;
                if (p != null) {
                    // connectAndForward returns right after launch, so this wait is what holds the
                    // pass open while the agent runs.
                    p.waitFor();
                }
            } catch (Exception e) {
                ZyntraMod.LOGGER.error("[Zyntra] Erreur de tunnel playit.gg : {}", e.getMessage());
            } finally {
                // Reset on every exit path, so isRunning() turns false and no agent outlives its
                // pass.
                running = false;
                destroyQuietly(process);
                process = null;
            }

            if (!stopRequested) {
                ZyntraMod.LOGGER.info("[Zyntra] Reconnexion à playit.gg dans {} ms", RECONNECT_DELAY_MS);
                sleep(RECONNECT_DELAY_MS);
            }
        }
    }

    private void connectAndForward() throws Exception {
        Path playitDir = ZyntraMod.DATA_DIR.resolve("playit");
        // One binary is shared by all servers; only the working directory is per server.
        Path binaryPath = ensureBinaryDownloaded(playitDir.resolve("bin"));

        // Chaque serveur dispose de son propre dossier de travail (donc de sa propre
        // configuration playit.toml / clé secrète).
        Path serverPlayitDir = playitDir.resolve(config.getId());
        Files.createDirectories(serverPlayitDir);

        // Si une clé est déjà enregistrée dans la ServerConfig, elle est réinjectée
        // dans le playit.toml avant le démarrage de l'agent, ce qui évite un
        // nouveau clic de revendication.
        Path tomlPath = serverPlayitDir.resolve("playit.toml");
        String existingKey = config.getPlayitSecretKey();
        // Only seeds a missing file, so a playit.toml already written by the agent is kept. The
        // key is trimmed and written as a quoted TOML string.
        if (existingKey != null && !existingKey.isBlank() && !Files.exists(tomlPath)) {
            Files.writeString(tomlPath, "secret_key = \"" + existingKey.trim() + "\"\n");
        }

        ZyntraMod.LOGGER.info("[Zyntra] Démarrage de l'agent playit.gg...");
        ProcessBuilder pb = new ProcessBuilder(binaryPath.toAbsolutePath().toString())
                .directory(serverPlayitDir.toFile())
                .redirectErrorStream(true);

        this.process = pb.start();
        // Cleared after launch so values from the previous agent run are not shown while the new
        // one comes up.
        this.claimUrl = null;
        this.tunnelHost = null;

        // Output is read on a separate thread because this method must return so connectLoop can
        // wait on the process.
        this.stdoutReader = new Thread(() -> readAgentOutput(tomlPath), "zyntra-playit-log-" + config.getId());
        stdoutReader.setDaemon(true);
        stdoutReader.start();

        running = true;
    }

    /**
     * Lit la sortie de l'agent playit.gg ligne par ligne et en extrait :
     * <ul>
     *     <li>le lien de revendication (la première fois, tant que la clé
     *     n'est pas encore enregistrée) ;</li>
     *     <li>une fois lié, l'adresse publique du tunnel (ex: {@code xyz.ply.gg:PORT}) ;</li>
     *     <li>la clé secrète lue dans le playit.toml, qui est alors persistée
     *     dans la {@link ServerConfig} afin que les prochains lancements se
     *     connectent directement, sans nouveau clic de revendication dans le
     *     navigateur.</li>
     * </ul>
     */
    private void readAgentOutput(Path tomlPath) {
        Process p = this.process;
        // Null if the loop already tore the process down before this thread started.
        if (p == null) return;

        // If a key is already stored, the toml file is never polled.
        boolean keySaved = config.getPlayitSecretKey() != null && !config.getPlayitSecretKey().isBlank();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                ZyntraMod.LOGGER.info("[Zyntra][playit] {}", line);

                Matcher claimMatch = CLAIM_URL_PATTERN.matcher(line);
                // find() rather than matches(), since the link sits inside longer log text.
                if (claimMatch.find()) {
                    this.claimUrl = claimMatch.group();
                    ZyntraMod.LOGGER.info("[Zyntra] Agent playit.gg non connecté — ouvrez ce lien pour l'activer : {}", claimUrl);
                }

                Matcher addrMatch = PUBLIC_ADDRESS_PATTERN.matcher(line);
                if (addrMatch.find()) {
                    this.tunnelHost = addrMatch.group(1);
                    this.publicPort = addrMatch.group(2) != null
                            ? Integer.parseInt(addrMatch.group(2))
                            : 25565;
                    // An address means the agent is linked, so any claim link seen earlier is
                    // dropped.
                    this.claimUrl = null; // déjà connecté, plus besoin du lien
                    ZyntraMod.LOGGER.info("[Zyntra] Tunnel playit.gg actif : {}", getTunnelAddress());
                }

                if (!keySaved) {
                    // Checked after every line until found, because the file can appear at any
                    // point during the run.
                    String key = tryReadSecretKey(tomlPath);
                    if (key != null) {
                        config.setPlayitSecretKey(key);
                        // Saves the whole server list, and does so from this log reader thread.
                        ServerManager.getInstance().saveServers();
                        keySaved = true;
                        ZyntraMod.LOGGER.info("[Zyntra] Agent playit.gg lié avec succès, clé enregistrée pour les prochains lancements.");
                    }
                }
            }
        } catch (IOException ignored) {
            // Le flux s'est fermé (typiquement lors de l'arrêt du processus).
        }
    }

    /**
     * Tente de lire la clé secrète générée par playit.gg dans son fichier de
     * configuration. Retourne {@code null} tant qu'elle n'est pas encore
     * disponible.
     */
    private static String tryReadSecretKey(Path tomlPath) {
        try {
            if (!Files.exists(tomlPath)) return null;
            // The first secret_key line with a non-blank value wins, and lines without '=' are
            // skipped. For example, secret_key = "abc" yields abc.
            for (String l : Files.readAllLines(tomlPath, StandardCharsets.UTF_8)) {
                l = l.trim();
                if (l.startsWith("secret_key")) {
                    int eq = l.indexOf('=');
                    if (eq < 0) continue;
                    String value = l.substring(eq + 1).trim();
                    // Strips at most one quote from each end.
                    value = value.replaceAll("^\"|\"$", "");
                    if (!value.isBlank()) return value;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    // ------------------------------------------------------------------
    //  Téléchargement dynamique du binaire playit-agent
    // ------------------------------------------------------------------

    /** Retourne le chemin du binaire playit-agent, téléchargé si nécessaire. */
    private Path ensureBinaryDownloaded(Path binDir) throws IOException, InterruptedException {
        Files.createDirectories(binDir);
        boolean windows = isWindows();
        Path target = binDir.resolve(windows ? "playit-agent.exe" : "playit-agent");
        // A zero-byte file counts as absent and is fetched again. A non-empty binary is never
        // refreshed.
        if (Files.exists(target) && Files.size(target) > 0) {
            ZyntraMod.LOGGER.info("[Zyntra] Binaire playit-agent déjà présent : {}", target);
            return target;
        }

        // Lookup order is the version's file on builds.playit.gg first, then the release's own
        // assets. Both need the GitHub call to succeed.
        JsonObject release = fetchLatestRelease();
        String assetUrl = null;

        if (release != null) {
            String tag = release.has("tag_name") ? release.get("tag_name").getAsString() : null;
            // A leading 'v' is dropped, so a tag "vX.Y" becomes "X.Y".
            String version = tag == null ? null : (tag.startsWith("v") ? tag.substring(1) : tag);
            if (version != null) {
                ZyntraMod.LOGGER.info("[Zyntra] Dernière version playit-agent détectée : {}", version);
                assetUrl = resolveDownloadUrlFromBuilds(version);
            } else {
                ZyntraMod.LOGGER.warn("[Zyntra] Réponse GitHub sans tag_name, impossible de déduire la version.");
            }

            // Repli : chercher dans la liste d'"assets" de la release GitHub si
            // builds.playit.gg n'a rien renvoyé.
            if (assetUrl == null) {
                assetUrl = resolveDownloadUrlFromGithubAssets(release);
            }
        } else {
            ZyntraMod.LOGGER.warn("[Zyntra] Impossible d'interroger l'API GitHub (releases playit-agent) — réseau bloqué ou rate-limit (60 req/h sans authentification) ?");
        }

        if (assetUrl == null) {
            String osName = windows ? "Windows" : (isMac() ? "macOS" : "Linux");
            throw new IOException("Aucun binaire playit-agent trouvé pour " + osName + " (essayé builds.playit.gg et les assets de la dernière release GitHub — voir les logs [Zyntra] ci-dessus pour le détail). Vous pouvez aussi installer playit manuellement depuis https://playit.gg/download.");
        }

        // Downloaded under a temp name first, so a failed download never sits at the target path,
        // where the size check above would accept it.
        Path downloaded = binDir.resolve("download.tmp");
        ZyntraMod.LOGGER.info("[Zyntra] Téléchargement de playit-agent : {}", assetUrl);
        HttpRequest req = HttpRequest.newBuilder(URI.create(assetUrl)).GET().build();
        HttpResponse<Path> resp = http.send(req, HttpResponse.BodyHandlers.ofFile(downloaded, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING));
        if (resp.statusCode() / 100 != 2) {
            Files.deleteIfExists(downloaded);
            throw new IOException("Échec du téléchargement de playit-agent (HTTP " + resp.statusCode() + ")");
        }

        // The archive format is decided by the URL suffix alone.
        if (assetUrl.endsWith(".tar.gz") || assetUrl.endsWith(".tgz")) {
            extractTarGzBinary(downloaded, target);
            Files.deleteIfExists(downloaded);
        } else {
            Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
        }

        if (!windows) {
            // Executable for all users (ownerOnly is false). The boolean result is not checked.
            target.toFile().setExecutable(true, false);
        }
        return target;
    }

    private JsonObject fetchLatestRelease() {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(GITHUB_LATEST_RELEASE_API))
                    .header("Accept", "application/vnd.github+json")
                    .header("User-Agent", "Zyntra-Minecraft-Mod")
                    .GET()
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            ZyntraMod.LOGGER.info("[Zyntra] GitHub API releases/latest → HTTP {}", resp.statusCode());
            // These statuses are only logged here; they still return null below like any other
            // non-2xx status.
            if (resp.statusCode() == 403 || resp.statusCode() == 429) {
                ZyntraMod.LOGGER.warn("[Zyntra] GitHub a répondu {} — probablement un rate-limit (60 req/h sans auth). Réessayez plus tard, ou installez playit manuellement.", resp.statusCode());
            }
            if (resp.statusCode() / 100 != 2) {
                return null;
            }
            // Any network or parse failure yields null, which the caller treats as no release
            // information.
            return JsonParser.parseString(resp.body()).getAsJsonObject();
        } catch (Exception e) {
            ZyntraMod.LOGGER.warn("[Zyntra] Échec de l'appel à l'API GitHub : {}", e.toString());
            return null;
        }
    }

    /**
     * Tente de construire l'URL de téléchargement directe depuis
     * {@code https://builds.playit.gg/{version}/{nom-fichier}} en testant, pour
     * chaque nom plausible, une requête HEAD (sans téléchargement réel) jusqu'à
     * trouver un code 2xx.
     */
    private String resolveDownloadUrlFromBuilds(String version) {
        // The first 2xx wins, so list order sets preference. A failed HEAD just moves on to the
        // next name.
        for (String name : candidateFileNames()) {
            String url = BUILDS_BASE + version + "/" + name;
            try {
                HttpRequest head = HttpRequest.newBuilder(URI.create(url)).method("HEAD", HttpRequest.BodyPublishers.noBody()).build();
                HttpResponse<Void> resp = http.send(head, HttpResponse.BodyHandlers.discarding());
                ZyntraMod.LOGGER.info("[Zyntra] Essai builds.playit.gg : {} → HTTP {}", url, resp.statusCode());
                if (resp.statusCode() / 100 == 2) {
                    return url;
                }
            } catch (Exception e) {
                ZyntraMod.LOGGER.warn("[Zyntra] Essai builds.playit.gg : {} → échec ({})", url, e.toString());
            }
        }
        return null;
    }

    /**
     * Liste les noms de fichiers plausibles (dans l'ordre de préférence) pour
     * l'OS et l'architecture de la machine courante, tels que publiés sous
     * {@code builds.playit.gg/{version}/}. Sous Windows, la variante
     * {@code -signed.exe} est essayée en premier.
     */
    private List<String> candidateFileNames() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        // Any "arm" in os.arch counts as ARM, 32-bit included.
        boolean arm = arch.contains("aarch64") || arch.contains("arm");
        if (isWindows()) {
            // Only x86_64 names are offered on Windows, whatever the architecture.
            return List.of("playit-windows-x86_64-signed.exe", "playit-windows-x86_64.exe");
        }
        if (isMac()) {
            return arm
                    ? List.of("playit-darwin-aarch64", "playit-darwin-arm64", "playit-darwin-x86_64")
                    : List.of("playit-darwin-x86_64", "playit-darwin-amd64", "playit-darwin-aarch64");
        }
        return arm
                ? List.of("playit-linux-aarch64", "playit-linux-arm64", "playit-linux-armv7")
                : List.of("playit-linux-amd64", "playit-linux-x86_64");
    }

    /**
     * Retient, parmi les assets attachés à la dernière release GitHub, une URL
     * utilisable pour l'OS/architecture courant. Les paquets d'installation et
     * les fichiers de signature sont ignorés ; sur Linux, on préfère un
     * exécutable autonome (binaire nu ou archive tar.gz).
     */
    private String resolveDownloadUrlFromGithubAssets(JsonObject release) {
        JsonArray assets = release.getAsJsonArray("assets");
        if (assets == null || assets.isEmpty()) {
            ZyntraMod.LOGGER.warn("[Zyntra] La dernière release GitHub n'a aucun asset attaché.");
            return null;
        }

        List<String> names = new ArrayList<>();
        for (JsonElement el : assets) {
            names.add(el.getAsJsonObject().get("name").getAsString());
        }
        ZyntraMod.LOGGER.info("[Zyntra] Assets disponibles dans la release GitHub : {}", names);

        boolean windows = isWindows();
        boolean mac = isMac();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        boolean arm = arch.contains("aarch64") || arch.contains("arm");

        String best = null;
        // An exact match returns at once. A weaker match is kept in best, and the last one seen
        // wins.
        for (JsonElement el : assets) {
            JsonObject asset = el.getAsJsonObject();
            String name = asset.get("name").getAsString().toLowerCase();
            String url = asset.get("browser_download_url").getAsString();

            // jamais de paquets d'installation ni de signatures seules
            if (name.endsWith(".deb") || name.endsWith(".rpm") || name.endsWith(".apk") || name.endsWith(".msi")) continue;
            if (name.endsWith(".sig") || name.endsWith(".sha256")) continue;

            if (windows) {
                if (name.contains("windows") && name.endsWith(".exe")) {
                    // An x86_64 or amd64 Windows exe returns at once; any other Windows .exe
                    // becomes the fallback.
                    if (name.contains("x86_64") || name.contains("amd64")) {
                        return url;
                    }
                    best = url;
                }
            } else if (mac) {
                if (!name.contains("darwin") && !name.contains("macos") && !name.contains("mac")) {
                    continue;
                }
                boolean nameArm = name.contains("aarch64") || name.contains("arm64");
                // A matching architecture returns at once; a mismatched macOS build is kept as the
                // fallback.
                if (arm == nameArm) {
                    return url;
                }
                best = url;
            } else {
                if (!name.contains("linux")) {
                    continue;
                }
                // On Linux a wrong architecture is never used. "arm" also matches armv7 names.
                boolean nameArm = name.contains("arm") || name.contains("aarch64");
                if (arm != nameArm) {
                    continue;
                }
                if (name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
                    return url;
                }
                // A name with no dot is taken as a bare binary.
                if (!name.contains(".")) {
                    return url;
                }
                best = url;
            }
        }
        return best;
    }

    /** Extrait le premier fichier nommé {@code playit*} trouvé dans l'archive tar.gz vers {@code target}. */
    private void extractTarGzBinary(Path archive, Path target) throws IOException, InterruptedException {
        // Le JDK ne fournit pas d'API de décompression tar.gz ; on délègue donc à l'outil `tar` du système.
        Path extractDir = archive.getParent().resolve("extract-tmp");
        Files.createDirectories(extractDir);
        Process tar = new ProcessBuilder("tar", "-xzf", archive.toAbsolutePath().toString(), "-C", extractDir.toAbsolutePath().toString())
                .start();
        // On timeout the short-circuit skips exitValue(), which would throw while the process is
        // still alive.
        if (!tar.waitFor(60, TimeUnit.SECONDS) || tar.exitValue() != 0) {
            tar.destroyForcibly();
            deleteRecursively(extractDir);
            throw new IOException("Échec de l'extraction de l'archive playit-agent (tar)");
        }
        try (Stream<Path> walk = Files.walk(extractDir)) {
            List<Path> candidates = walk
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase().startsWith("playit"))
                    .toList();
            if (candidates.isEmpty()) {
                throw new IOException("Binaire playit introuvable dans l'archive téléchargée");
            }
            // Walk order decides which playit* file is used when there are several; only the first
            // one is moved.
            Files.move(candidates.get(0), target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // The extraction directory is removed on success and on failure alike.
            deleteRecursively(extractDir);
        }
    }

    private static void deleteRecursively(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                // Best effort: entries that cannot be deleted are left in place silently.
                try { Files.deleteIfExists(p); } catch (IOException ignored) { }
            });
        } catch (IOException ignored) { }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static boolean isMac() {
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("mac") || os.contains("darwin");
    }

    private void sleep(long ms) {
        try {
            TimeUnit.MILLISECONDS.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the loop then rechecks stopRequested.
            Thread.currentThread().interrupt();
        }
    }

    private void destroyQuietly(Process p) {
        try {
            if (p != null && p.isAlive()) {
                p.destroy();
                // Gives the agent 5 s to exit after a normal termination request before forcing
                // it.
                if (!p.waitFor(5, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
