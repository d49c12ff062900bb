/*
 * Builds an in-game browser that searches Modrinth for mods matching the server's game version and
 * loader type, shows hits as cards, opens a detail view and a version list, and downloads a chosen
 * file into the server's mods or plugins folder after a hash check. The state field decides which
 * widgets method_25426 builds and which branch method_25394 draws, so each view change sets state
 * and then calls method_25426 again. Network work goes through fetchAsync and CompletableFuture on
 * worker threads. Most replies are passed to class_310.method_1551().execute before they change
 * the screen's fields or rebuild widgets. Click hit-testing in method_25402 repeats the layout
 * arithmetic of the render methods, so the two must change together.
 */
package com.valrono.zyntra.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrono.zyntra.ZyntraMod;
import com.valrono.zyntra.server.ServerConfig;
import com.valrono.zyntra.server.ServerInstance;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * In-game Modrinth Browser.
 *
 * Features:
 *   • Search bar (uses Modrinth API v2)
 *   • Mod list — title, author, description, download count, categories
 *   • Click a mod → detail view with full description, versions, install button
 *   • One-click version selection + download to server's mods/plugins folder
 *
 * Uses the Modrinth public API (no authentication required):
 *   https://api.modrinth.com/v2/
 */
public class ModrinthBrowserScreen extends class_437 {

    // ── Colors ────────────────────────────────────────────────────────────
    private static final int C_BG        = 0xFF080B14;
    /**
     * Opaque ARGB colors with alpha 0xFF in the top byte; the download toast in method_25394 uses
     * its own partly transparent backgrounds instead.
     */
    private static final int C_PANEL     = 0xFF111827;
    private static final int C_PANEL_ALT = 0xFF0C1320;
    private static final int C_ACCENT    = 0xFF00BFFF;
    private static final int C_ACCENT2   = 0xFF8A5CF6;
    private static final int C_BORDER    = 0xFF1E2A3A;
    private static final int C_TEXT      = 0xFFDCE8F5;
    private static final int C_MUTED     = 0xFF6B8099;
    private static final int C_GREEN     = 0xFF4ADE80;
    private static final int C_RED       = 0xFFF87171;
    private static final int C_YELLOW    = 0xFFFBBF24;
    private static final int C_HOVER     = 0xFF1A2332;
    private static final int C_SELECTED  = 0xFF162B40;

    // ── Constants ─────────────────────────────────────────────────────────
    private static final String API      = System.getProperty("zyntra.modrinth.api", "https://api.modrinth.com/v2");
    /**
     * One shared client with an 8-second connect timeout; each request also sets its own overall
     * timeout, 10 seconds in fetchAsync and 60 seconds for file downloads. API, read once from the
     * zyntra.modrinth.api system property with the public endpoint as default, prefixes every
     * request except file downloads, which use the URL the API returns.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();

    /**
     * Pixel sizes read by both the render methods and method_25402, so changing one moves the
     * drawn layout and the clickable areas together.
     */
    private static final int HEADER_H    = 36;
    private static final int TABBAR_H    = 28;
    private static final int CARD_H      = 72;
    private static final int CARD_GAP    = 4;
    private static final int LIST_W      = 340;

    // ── State ─────────────────────────────────────────────────────────────
    private enum ViewState { SEARCH, DETAIL, VERSIONS }

    /**
     * Panel origin and size, recomputed on every method_25426 call from field_22789 and
     * field_22790 and read by every render and hit-test.
     */
    private int px, py, pw, ph;
    /**
     * SEARCH goes to DETAIL in openDetail and DETAIL goes to VERSIONS when loadVersions succeeds;
     * the Back button walks the same path in reverse.
     */
    private ViewState state = ViewState.SEARCH;

    private final class_437 parent;
    private final ServerInstance server;
    /**
     * True only for FABRIC and FORGE servers; downloadFirstFile uses it to choose between the mods
     * and plugins folders.
     */
    private final boolean usesMods;
    /**
     * Captured once at construction; it goes into every search facet and version filter and is
     * shown in the header badge and stats pills.
     */
    private final String mcVersion;

    // Search state
    private class_342 searchField;
    /**
     * Survives widget rebuilds, so a new search field created by buildSearchView starts with the
     * last submitted query.
     */
    private String lastQuery = "";
    /**
     * Replaced as a whole on the client thread when a search reply arrives; the click handler and
     * hoveredCard hold indices into it.
     */
    private List<JsonObject> results = new ArrayList<>();
    /**
     * Index of the first result card drawn; method_25401 clamps it between 0 and results.size() -
     * 1.
     */
    private int resultScroll = 0;
    private String statusMsg = "Search for mods above";
    /**
     * Makes renderSearchView show "Searching..." instead of statusMsg while a search request is
     * outstanding.
     */
    private boolean loading = false;

    // Selected mod
    private JsonObject selectedMod = null;
    /**
     * Filled by loadVersions for the versions view and cleared when Back returns to the search
     * view.
     */
    private List<JsonObject> versions = new ArrayList<>();
    private int versionsScroll = 0;
    private int detailScroll = 0;
    /**
     * Toast text paired with the time it was set; method_25394 shows it for 4000 ms and then sets
     * it back to null.
     */
    private String downloadMsg = null;
    private long downloadMsgTs = 0;
    /**
     * Recomputed on every frame by renderSearchView; -1 means no card is under the pointer.
     */
    private int hoveredCard = -1;

    // ── Constructor ───────────────────────────────────────────────────────
    public ModrinthBrowserScreen(class_437 parent, ServerInstance server) {
        super(class_2561.method_43470("Modrinth Browser"));
        this.parent = parent;
        this.server = server;
        // Any other server type gets the plugins folder and still sends its lowercased type name
        // as the loader filter.
        this.usesMods = server.getConfig().getType() == ServerConfig.ServerType.FABRIC
                     || server.getConfig().getType() == ServerConfig.ServerType.FORGE;
        this.mcVersion = server.getConfig().getMcVersion();
    }

    // ── Init ──────────────────────────────────────────────────────────────
    @Override
    protected void method_25426() {
        // Panel takes 92% of the width and 90% of the height, capped at 980 by 640. For example a
        // 1280 by 720 area gives 1177 capped to 980 with px = 150, and 648 capped to 640 with py =
        // 40.
        pw = Math.min((int)(field_22789 * 0.92), Math.min(980, field_22789));
        ph = Math.min((int)(field_22790 * 0.90), Math.min(640, field_22790));
        px = (field_22789 - pw) / 2;
        py = (field_22790 - ph) / 2;

        method_37067();
        // Header buttons go in before the view's own widgets; because the switch reads state,
        // every view change must call method_25426 again to get the right buttons.
        buildHeader();
        switch (state) {
            case SEARCH  -> buildSearchView();
            case DETAIL  -> buildDetailView();
            case VERSIONS -> buildVersionsView();
        }
    }

    // ── Header ────────────────────────────────────────────────────────────
    private void buildHeader() {
        // Close
        method_37063(class_4185.method_46430(class_2561.method_43470("✕"),
                b -> method_25419())
                .method_46434(px + pw - 22, py + 8, 18, 18).method_46431());

        // Back (in detail/versions)
        if (state != ViewState.SEARCH) {
            // Only DETAIL and VERSIONS get a Back button; it sits under the header, which is why
            // the breadcrumb is drawn from px + 90.
            method_37063(class_4185.method_46430(class_2561.method_43470("← Back"),
                    b -> {
                        // From VERSIONS only the state changes, so selectedMod and versions stay
                        // loaded; from DETAIL the selection and versions are dropped, while
                        // results and lastQuery stay, so the earlier result list comes back.
                        if (state == ViewState.VERSIONS) {
                            state = ViewState.DETAIL;
                        } else {
                            state = ViewState.SEARCH;
                            selectedMod = null;
                            versions.clear();
                        }
                        // Rebuild entire screen for view change
                        method_25426();
                    })
                    .method_46434(px + 8, py + HEADER_H + 4, 70, 18).method_46431());
        }
    }

    // ── Search view ───────────────────────────────────────────────────────
    private void buildSearchView() {
        // A new field object is created on each rebuild of the search view and stored in
        // searchField, which doSearch and the Enter handler read. Width pw - 90 leaves room for
        // the 70-pixel Search button at pw - 78.
        searchField = new class_342(field_22793, px + 8, py + HEADER_H + 4, pw - 90, 20,
                class_2561.method_43470("Search mods..."));
        searchField.method_1880(128);
        searchField.method_1852(lastQuery);
        searchField.method_47404(class_2561.method_43470("Search mods on Modrinth..."));
        method_37063(searchField);

        // Same action as pressing Enter in method_25404.
        method_37063(class_4185.method_46430(class_2561.method_43470("Search"), b -> doSearch())
                .method_46434(px + pw - 78, py + HEADER_H + 4, 70, 20).method_46431());
    }

    /**
     * Runs on the client thread; it only starts the request, and results arrive later through
     * fetchAsync.
     */
    private void doSearch() {
        String q = searchField.method_1882().trim();
        // A blank query returns before any state changes, so the current results stay on screen.
        if (q.isBlank()) return;
        lastQuery = q;
        loading = true;
        statusMsg = "Searching...";
        // Old cards disappear at once and scrolling restarts at the top, so a slow reply never
        // shows stale hits.
        results.clear();
        resultScroll = 0;

        // Loader filter is the enum name in lowercase, for example FABRIC becomes "fabric".
        String loader = server.getConfig().getType().name().toLowerCase(Locale.ROOT);

        // Facets are built as one JSON string and URL-encoded as a whole. For query "ore" on
        // 1.20.1 Fabric the raw value is
        // [["project_type:mod"],["versions:1.20.1"],["categories:fabric"]]. At most 20 hits come
        // back, ordered by relevance.
        String url = API + "/search?query=" + encode(q)
                + "&facets=" + encode("[[\"project_type:mod\"],[\"versions:" + mcVersion + "\"],[\"categories:" + loader + "\"]]")
                + "&limit=20&index=relevance";

        // The callback runs on a worker thread; parsing happens there, and only the finished list
        // is published to the screen.
        fetchAsync(url, body -> {
            loading = false;
            try {
                JsonObject root = JsonParser.parseString(body).getAsJsonObject();
                JsonArray hits = root.getAsJsonArray("hits");
                var list = new ArrayList<JsonObject>();
                for (JsonElement el : hits) list.add(el.getAsJsonObject());
                // The result list is swapped and widgets rebuilt inside execute, so both happen on
                // the client thread that also runs rendering and input.
                class_310.method_1551().execute(() -> {
                    results = list;
                    statusMsg = list.isEmpty() ? "No results found." : list.size() + " results";
                    method_25426();
                });
            } catch (Exception e) {
                // A body that is not an object or has no hits array ends here, and results stay
                // empty.
                class_310.method_1551().execute(() -> { statusMsg = "Error parsing results."; loading = false; });
            }
        }, err -> class_310.method_1551().execute(() -> {
            statusMsg = "Network error: " + err; loading = false;
        }));
    }

    // ── Detail view ───────────────────────────────────────────────────────
    private void buildDetailView() {
        // The screen is rebuilt with state DETAIL only after openDetail has set selectedMod, so
        // this guard only covers a missing selection.
        if (selectedMod == null) return;
        // Tries id first and then project_id, so the value is found whether selectedMod is still
        // the search hit or the full project fetched in openDetail. Both button lambdas capture
        // this value, and a later rebuild captures it again.
        String projectId = getString(selectedMod, "id", getString(selectedMod, "project_id", ""));

        // Install latest version button
        method_37063(class_4185.method_46430(class_2561.method_43470("⬇ Install Latest"),
                b -> installLatestVersion(projectId))
                .method_46434(px + pw - 200, py + HEADER_H + 4, 120, 20).method_46431());

        // View all versions
        method_37063(class_4185.method_46430(class_2561.method_43470("All Versions"),
                b -> {
                    // state changes to VERSIONS only when the reply parses; on failure the detail
                    // view stays.
                    loadVersions(projectId);
                })
                .method_46434(px + pw - 76, py + HEADER_H + 4, 70, 20).method_46431());
    }

    /**
     * Asks for the project's versions filtered to the server's loader and game version, each sent
     * as a one-item JSON array, for example loaders=["fabric"].
     */
    private void loadVersions(String projectId) {
        statusMsg = "Loading versions...";
        String loader = server.getConfig().getType().name().toLowerCase(Locale.ROOT);
        String url = API + "/project/" + projectId + "/version?"
                + "loaders=" + encode("[\"" + loader + "\"]") + "&game_versions=" + encode("[\"" + mcVersion + "\"]");

        fetchAsync(url, body -> {
            try {
                JsonArray arr = JsonParser.parseString(body).getAsJsonArray();
                var list = new ArrayList<JsonObject>();
                for (JsonElement el : arr) list.add(el.getAsJsonObject());
                class_310.method_1551().execute(() -> {
                    versions = list;
                    state = ViewState.VERSIONS;
                    method_25426();
                });
            } catch (Exception e) {
                // Failures leave state and versions unchanged.
                class_310.method_1551().execute(() -> statusMsg = "Could not load versions.");
            }
        }, err -> class_310.method_1551().execute(() -> statusMsg = "Network error: " + err));
    }

    /**
     * Sends the same filtered version query as loadVersions, but installs straight away without
     * showing the list.
     */
    private void installLatestVersion(String projectId) {
        String loader = server.getConfig().getType().name().toLowerCase(Locale.ROOT);
        String url = API + "/project/" + projectId + "/version?"
                + "loaders=" + encode("[\"" + loader + "\"]") + "&game_versions=" + encode("[\"" + mcVersion + "\"]");
        // Called on the client thread from the button, so the message is set directly, not through
        // execute.
        showDownloadMsg("Fetching latest version...");

        fetchAsync(url, body -> {
            try {
                JsonArray arr = JsonParser.parseString(body).getAsJsonArray();
                // An empty array means no version matches this loader and game version, and
                // nothing is downloaded.
                if (arr.isEmpty()) {
                    class_310.method_1551().execute(() -> showDownloadMsg("No compatible version found."));
                    return;
                }
                // The first element of the returned array is taken as the latest version.
                JsonObject latest = arr.get(0).getAsJsonObject();
                // Runs on the fetchAsync worker thread; downloadFirstFile handles that because its
                // messages go through execute and the transfer runs in its own runAsync task.
                downloadFirstFile(latest);
            } catch (Exception e) {
                class_310.method_1551().execute(() -> showDownloadMsg("Error: " + e.getMessage()));
            }
        }, err -> class_310.method_1551().execute(() -> showDownloadMsg("Network error: " + err)));
    }

    // ── Versions view ─────────────────────────────────────────────────────
    private void buildVersionsView() {
        // Handled in render
    }

    // ── Download ──────────────────────────────────────────────────────────
    private void downloadFirstFile(JsonObject version) {
        // Gson returns null for a missing member, so the next check covers both a missing and an
        // empty files array.
        JsonArray files = version.getAsJsonArray("files");
        if (files == null || files.isEmpty()) {
            class_310.method_1551().execute(() -> showDownloadMsg("No files in this version."));
            return;
        }
        // Prefer primary file
        JsonObject fileObj = null;
        // The first file flagged primary wins; otherwise the first file is used. For example
        // [sources.jar without the flag, mod.jar with primary true] picks mod.jar.
        for (JsonElement el : files) {
            JsonObject f = el.getAsJsonObject();
            if (f.has("primary") && f.get("primary").getAsBoolean()) { fileObj = f; break; }
        }
        if (fileObj == null) fileObj = files.get(0).getAsJsonObject();

        String downloadUrl = getString(fileObj, "url", "");
        String filename    = getString(fileObj, "filename", "mod.jar");
        // Hashes are used only when present as an object; getString returns "" for a null object,
        // so without hashes both values are blank.
        JsonObject hashes  = fileObj.has("hashes") && fileObj.get("hashes").isJsonObject()
                ? fileObj.getAsJsonObject("hashes") : null;
        String sha512      = getString(hashes, "sha512", "");
        String sha1        = getString(hashes, "sha1", "");
        // Checked before any folder is created or request sent.
        if (downloadUrl.isBlank()) {
            class_310.method_1551().execute(() -> showDownloadMsg("No download URL."));
            return;
        }

        // Target directory: mods/ for Fabric/Forge, plugins/ otherwise
        String folderName = usesMods ? "mods" : "plugins";
        // Keep only the last path segment so the file cannot land outside the target folder
        Path fileNamePart = Path.of(filename).getFileName();
        // For filename "sub/dir/foo.jar" only foo.jar is kept, giving <server dir>/mods/foo.jar. A
        // name with no last segment, such as a root path, falls back to mod.jar.
        Path dest = server.getServerDir().resolve(folderName)
                .resolve(fileNamePart != null ? fileNamePart.toString() : "mod.jar");

        // Goes through execute because this method may be called from a worker thread.
        class_310.method_1551().execute(() -> showDownloadMsg("Downloading " + filename + "..."));

        // The transfer runs off the calling thread, so a click in the versions view returns at
        // once.
        CompletableFuture.runAsync(() -> {
            try {
                // Creates mods or plugins if it is missing; the boolean result is not checked, and
                // a failure shows up when Files.write throws.
                dest.getParent().toFile().mkdirs();
                // The 60-second timeout covers the whole request, and the body is held in memory
                // as one byte array so it can be hashed before anything is written.
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(downloadUrl))
                        .timeout(Duration.ofSeconds(60))
                        .header("User-Agent", "Zyntra/" + ZyntraMod.VERSION)
                        .build();
                HttpResponse<byte[]> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
                // Only 200 counts as success. The client has no redirect policy set, so a 3xx
                // reply also ends here with nothing written.
                if (resp.statusCode() != 200) {
                    class_310.method_1551().execute(() -> showDownloadMsg("✗ Failed: HTTP " + resp.statusCode()));
                    return;
                }
                byte[] data = resp.body();
                // The hash is checked before writing, so bytes that fail the check never reach
                // disk.
                if (!matchesHash(data, sha512, sha1)) {
                    class_310.method_1551().execute(() -> showDownloadMsg("✗ Failed: checksum mismatch for " + filename));
                    return;
                }
                // Files.write with default options creates or truncates, so an existing file with
                // the same name is replaced.
                Files.write(dest, data);
                class_310.method_1551().execute(() -> showDownloadMsg("✓ Installed: " + filename));
            } catch (Exception e) {
                class_310.method_1551().execute(() -> showDownloadMsg("✗ Failed: " + e.getMessage()));
            }
        });
    }

    /**
     * SHA-512 is used when given, otherwise SHA-1, and with neither the data is accepted.
     * HexFormat.of() gives lowercase hex, and equalsIgnoreCase lets uppercase expected values
     * match too; a SHA-512 digest is 64 bytes, or 128 hex characters.
     */
    private static boolean matchesHash(byte[] data, String sha512, String sha1) throws Exception {
        if (!sha512.isBlank()) {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(data)).equalsIgnoreCase(sha512);
        }
        if (!sha1.isBlank()) {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data)).equalsIgnoreCase(sha1);
        }
        return true;
    }

    /**
     * Resetting the timestamp restarts the 4-second display window even when the text is the same.
     */
    private void showDownloadMsg(String msg) {
        downloadMsg = msg;
        downloadMsgTs = System.currentTimeMillis();
    }

    // ── Render ────────────────────────────────────────────────────────────
    @Override
    public void method_25394(class_332 g, int mx, int my, float pt) {
        // Background + panel
        g.method_25294(0, 0, field_22789, field_22790, C_BG);
        // The panel is filled after the full-screen background so later layers draw on a known
        // base.
        g.method_25294(px, py, px + pw, py + ph, C_BG);
        // The one-pixel top stripe is drawn before the header, and the header fill starts at the
        // same y.
        g.method_25294(px, py, px + pw, py + 1, C_ACCENT); // top stripe

        renderHeader(g);
        renderTabBar(g);

        switch (state) {
            case SEARCH  -> renderSearchView(g, mx, my);
            case DETAIL  -> renderDetailView(g, mx, my);
            case VERSIONS -> renderVersionsView(g, mx, my);
        }

        // Download toast
        if (downloadMsg != null) {
            // Elapsed time is measured from the latest showDownloadMsg call; after 4000 ms the
            // message is cleared here, during rendering.
            long elapsed = System.currentTimeMillis() - downloadMsgTs;
            if (elapsed < 4000) {
                // Only messages starting with ✓ get the green style; every other message,
                // including progress ones, uses the red style.
                boolean ok = downloadMsg.startsWith("✓");
                int bannerY = py + ph - 22;
                int bg = ok ? 0xCC1A3A22 : 0xCC2A1A1A;
                int fg = ok ? C_GREEN : C_RED;
                g.method_25294(px, bannerY, px + pw, py + ph, bg);
                // The toast covers the bottom 22 pixels of the panel, the same band as the detail
                // view's footer.
                g.method_27534(field_22793, class_2561.method_43470(downloadMsg), px + pw / 2, bannerY + 6, fg);
            } else { downloadMsg = null; }
        }

        // Called last so buttons and the search field are drawn over the panel contents.
        super.method_25394(g, mx, my, pt);
    }

    private void renderHeader(class_332 g) {
        g.method_25294(px, py, px + pw, py + HEADER_H, C_PANEL_ALT);
        // Two small accent blocks form the logo mark left of the title.
        g.method_25294(px + 8, py + 10, px + 14, py + HEADER_H - 10, C_ACCENT);
        g.method_25294(px + 14, py + 10, px + 20, py + 17, C_ACCENT2);

        g.method_51433(field_22793, "ZYNTRA", px + 24, py + 12, C_ACCENT, false);
        // Subtitle x comes from the measured width of "ZYNTRA" plus an 8-pixel gap, so it follows
        // the font's widths.
        g.method_51433(field_22793, "Modrinth Browser", px + 24 + field_22793.method_1727("ZYNTRA") + 8, py + 13, C_MUTED, false);

        // Server + MC version badge
        String badge = server.getConfig().getName() + " · " + mcVersion;
        // Right-aligned 24 pixels in from the panel edge, leaving room for the close button at pw
        // - 22.
        g.method_51433(field_22793, badge, px + pw - 24 - field_22793.method_1727(badge), py + 14, C_MUTED, false);
    }

    private void renderTabBar(class_332 g) {
        int barY = py + HEADER_H;
        g.method_25294(px, barY, px + pw, barY + TABBAR_H, C_PANEL);
        g.method_25294(px, barY + TABBAR_H - 1, px + pw, barY + TABBAR_H, C_BORDER);

        // Breadcrumb
        String crumb = state == ViewState.SEARCH ? "Search"
                     : state == ViewState.DETAIL ? "Search › " + getModTitle()
                     : "Search › " + getModTitle() + " › Versions";
        // Starts at px + 90, clear of the 70-pixel Back button at px + 8.
        g.method_51433(field_22793, crumb, px + 90, barY + 8, C_MUTED, false);
    }

    private void renderSearchView(class_332 g, int mx, int my) {
        // Status line at +2, then cards 16 pixels lower; method_25402 uses the same total offset
        // of 18.
        int listY = py + HEADER_H + TABBAR_H + 2;
        int cx = px + 8;
        int cw = pw - 16;

        // Status
        g.method_51433(field_22793, loading ? "Searching..." : statusMsg, cx, listY + 4, C_MUTED, false);
        listY += 16;

        // Result cards
        hoveredCard = -1;
        // With ph = 640 the first card starts 82 pixels below py and each takes 76, so cards 0 to
        // 6 fit above py + ph - 4 and the eighth breaks the loop.
        for (int i = resultScroll; i < results.size(); i++) {
            int cardY = listY + (i - resultScroll) * (CARD_H + CARD_GAP);
            if (cardY + CARD_H > py + ph - 4) break;
            JsonObject mod = results.get(i);
            // Bounds are inclusive on both edges, matching the click test in method_25402.
            boolean hov = mx >= cx && mx <= cx + cw && my >= cardY && my <= cardY + CARD_H;
            if (hov) hoveredCard = i;
            renderModCard(g, mod, cx, cardY, cw, hov);
        }
    }

    /**
     * Card layout: accent strip, generated icon box, text block from x + 60, and a stats column
     * starting 100 pixels from the right edge.
     */
    private void renderModCard(class_332 g, JsonObject mod, int x, int y, int w, boolean hovered) {
        g.method_25294(x, y, x + w, y + CARD_H, hovered ? C_HOVER : C_PANEL);
        g.method_25294(x, y, x + w, y + 1, C_BORDER);
        g.method_25294(x + w - 1, y, x + w, y + CARD_H, C_BORDER);
        // The left strip switches color on hover, along with the card fill.
        g.method_25294(x, y, x + 3, y + CARD_H, hovered ? C_ACCENT : C_ACCENT2);

        // Icon placeholder (colored rect with initials)
        int iconColor = colorFromSlug(getString(mod, "slug", "?"));
        // The 44-pixel box has its centre at x + 30, where the initials are drawn centred.
        g.method_25294(x + 8, y + 10, x + 52, y + CARD_H - 10, iconColor);
        String initials = getInitials(getString(mod, "title", "?"));
        g.method_27534(field_22793, class_2561.method_43470(initials), x + 30, y + CARD_H / 2 - 4, 0xFFFFFFFF);

        int tx = x + 60;

        // Title + author
        g.method_51433(field_22793, getString(mod, "title", "Unknown"), tx, y + 8, C_TEXT, false);
        // Author x is the measured title width plus 6 pixels, so long titles push it right.
        g.method_51433(field_22793, "by " + getString(mod, "author", "?"), tx + field_22793.method_1727(getString(mod,"title","Unknown")) + 6, y + 9, C_MUTED, false);

        // Description (single line, truncated)
        String desc = getString(mod, "description", "");
        // Space for the text runs from tx to 10 pixels before the stats column; for w = 944 that
        // is 944 - 100 - 60 - 10 = 774 pixels. One character is removed per pass until text plus
        // "..." fits, and if nothing fits only "..." remains.
        if (field_22793.method_1727(desc) > x + w - 100 - tx - 10) { // up to the stats column
            // Truncate
            while (!desc.isEmpty() && field_22793.method_1727(desc + "...") > x + w - 100 - tx - 10)
                desc = desc.substring(0, desc.length()-1);
            desc += "...";
        }
        g.method_51433(field_22793, desc, tx, y + 22, C_MUTED, false);

        // Tags row
        int tagX = tx;
        // A hit without categories gets an empty array, so the tag loop simply draws nothing.
        JsonArray cats = mod.has("categories") ? mod.getAsJsonArray("categories") : new JsonArray();
        int tagCount = 0;
        for (JsonElement el : cats) {
            // The test runs before the increment, so items 0 to 3 are drawn and the fifth stops
            // the loop.
            if (tagCount++ >= 4) break;
            String tag = el.getAsString();
            int tw = field_22793.method_1727(tag) + 8;
            g.method_25294(tagX, y + CARD_H - 18, tagX + tw, y + CARD_H - 6, C_PANEL_ALT);
            g.method_25294(tagX, y + CARD_H - 18, tagX + tw, y + CARD_H - 17, C_BORDER);
            g.method_51433(field_22793, tag, tagX + 4, y + CARD_H - 16, C_ACCENT2, false);
            tagX += tw + 4;
        }

        // Download count, followers and date on the right
        long dl = getLong(mod, "downloads", 0);
        g.method_51433(field_22793, formatCount(dl) + " ⬇", x + w - 100, y + 8, C_MUTED, false);
        long followers = getLong(mod, "follows", 0);
        g.method_51433(field_22793, formatCount(followers) + " ♥", x + w - 100, y + 20, C_RED, false);

        // A missing or unparseable date gives "Updated ?".
        String updated = "Updated " + relativeDate(getString(mod, "date_modified", ""));
        g.method_51433(field_22793, updated, x + w - 100, y + 34, C_MUTED, false);
    }

    private void renderDetailView(class_332 g, int mx, int my) {
        if (selectedMod == null) return;
        int cx = px + 8;
        int cy = py + HEADER_H + TABBAR_H + 6;
        int cw = pw - 16;

        // Mod header
        int bannerColor = colorFromSlug(getString(selectedMod, "slug", "?"));
        // The banner fill is the slug color at 30% brightness, and its top and bottom lines use
        // the full color.
        g.method_25294(cx, cy, cx + cw, cy + 32, darken(bannerColor, 0.3f));
        g.method_25294(cx, cy, cx + cw, cy + 1, bannerColor);
        g.method_25294(cx, cy + 31, cx + cw, cy + 32, bannerColor);

        // Icon
        g.method_25294(cx + 8, cy + 4, cx + 56, cy + 28, bannerColor);
        g.method_27534(field_22793, class_2561.method_43470(getInitials(getString(selectedMod,"title","?"))),
                cx + 32, cy + 12, 0xFFFFFFFF);

        // Title
        g.method_51433(field_22793, getString(selectedMod, "title", "?"), cx + 64, cy + 6, C_TEXT, false);
        g.method_51433(field_22793, "by " + getString(selectedMod, "author", "?"), cx + 64, cy + 18, C_MUTED, false);

        // Moves past the 32-pixel banner plus an 8-pixel gap.
        cy += 40;

        // Stats bar
        String[] stats = {
            "⬇ " + formatCount(getLong(selectedMod, "downloads", 0)),
            "♥ " + formatCount(getLong(selectedMod, "follows", 0)),
            "MC " + mcVersion,
            server.getConfig().getType().name()
        };
        // Parallel to stats by index, so both arrays must keep the same length and order.
        int[] statColors = { C_ACCENT, C_RED, C_GREEN, C_ACCENT2 };
        int pillX = cx;
        for (int i = 0; i < stats.length; i++) {
            int pillW = field_22793.method_1727(stats[i]) + 10;
            g.method_25294(pillX, cy, pillX + pillW, cy + 14, C_PANEL);
            g.method_25294(pillX, cy, pillX + pillW, cy + 1, statColors[i]);
            g.method_51433(field_22793, stats[i], pillX + 5, cy + 3, C_TEXT, false);
            pillX += pillW + 6;
        }

        cy += 20;
        g.method_25294(cx, cy, cx + cw, cy + 1, C_BORDER);
        cy += 6;

        // Description (scrollable)
        String body = getString(selectedMod, "body", getString(selectedMod, "description", "No description available."));
        // Strip common markdown formatting — just show the text
        body = body.replaceAll("#{1,6}\\s?", "")
               .replaceAll("\\*{1,2}([^*]+)\\*{1,2}", "$1")
               .replaceAll("\\[([^\\]]+)\\]\\([^)]+\\)", "$1")
               .replaceAll("`([^`]+)`", "$1");

        // Body lines stop 30 pixels above the panel bottom, clear of the 22-pixel footer.
        int maxBodyY = py + ph - 30;
        int lineH = 10;
        int bodyW = cw - 8;

        // Wrap text
        List<String> lines = wrapText(body, bodyW);
        // detailScroll is the index of the first wrapped line drawn; lines are 10 pixels apart and
        // drawing stops at the first one that would pass maxBodyY.
        int startLine = detailScroll;
        for (int i = startLine; i < lines.size(); i++) {
            int lineY = cy + (i - startLine) * lineH;
            if (lineY + lineH > maxBodyY) break;
            g.method_51433(field_22793, lines.get(i), cx, lineY, C_TEXT, false);
        }

        // Footer bar
        cy = py + ph - 22;
        // Covers from 2 pixels above the footer line to the panel bottom, under the category tags.
        g.method_25294(px, cy - 2, px + pw, py + ph, C_PANEL_ALT);
        // Categories
        JsonArray cats = selectedMod.has("categories") ? selectedMod.getAsJsonArray("categories") : new JsonArray();
        int tagX = cx;
        // Unlike the cards, every category is drawn here with no count limit.
        for (JsonElement el : cats) {
            String tag = el.getAsString();
            int tw = field_22793.method_1727(tag) + 8;
            g.method_25294(tagX, cy, tagX + tw, cy + 12, C_PANEL);
            g.method_51433(field_22793, tag, tagX + 4, cy + 2, C_ACCENT2, false);
            tagX += tw + 4;
        }
    }

    /**
     * Column x offsets 200 and 320 are shared by the header row and every data row.
     */
    private void renderVersionsView(class_332 g, int mx, int my) {
        int cx = px + 8;
        // Rows start 30 pixels below the tab bar, leaving space for the count line drawn 16 pixels
        // above.
        int cy = py + HEADER_H + TABBAR_H + 30;
        int cw = pw - 16;
        int rowH = 22;

        // Header row
        g.method_51433(field_22793, versions.size() + " versions available for MC " + mcVersion, cx, cy - 16, C_MUTED, false);
        g.method_25294(cx, cy, cx + cw, cy + rowH, C_PANEL_ALT);
        g.method_51433(field_22793, "Version", cx + 4,   cy + 6, C_ACCENT, false);
        g.method_51433(field_22793, "Release type", cx + 200, cy + 6, C_ACCENT, false);
        g.method_51433(field_22793, "Date",    cx + 320, cy + 6, C_ACCENT, false);
        g.method_51433(field_22793, "Files",   cx + cw - 80, cy + 6, C_ACCENT, false);
        // Data rows start 24 pixels below the header row and repeat every rowH + 2 = 24 pixels,
        // the stride method_25402 uses.
        cy += rowH + 2;

        for (int i = versionsScroll; i < versions.size(); i++) {
            int rowY = cy + (i - versionsScroll) * (rowH + 2);
            if (rowY + rowH > py + ph - 6) break;
            JsonObject v = versions.get(i);
            boolean hov = mx >= cx && mx <= cx + cw && my >= rowY && my <= rowY + rowH;
            String name = getString(v, "name", getString(v, "version_number", "?"));
            String type = getString(v, "version_type", "release");
            String date = relativeDate(getString(v, "date_published", ""));
            // "release" is green, "beta" yellow, and any other type red; a missing type counts as
            // release.
            int typeColor = "release".equals(type) ? C_GREEN : "beta".equals(type) ? C_YELLOW : C_RED;
            int fileCount = v.has("files") ? v.getAsJsonArray("files").size() : 0;

            g.method_25294(cx, rowY, cx + cw, rowY + rowH, hov ? C_HOVER : C_PANEL);
            g.method_25294(cx, rowY + rowH - 1, cx + cw, rowY + rowH, C_BORDER);
            g.method_25294(cx, rowY, cx + 2, rowY + rowH, typeColor); // accent left
            g.method_51433(field_22793, name,  cx + 8,    rowY + 6, C_TEXT,  false);
            g.method_51433(field_22793, type,  cx + 200,  rowY + 6, typeColor, false);
            g.method_51433(field_22793, date,  cx + 320,  rowY + 6, C_MUTED, false);
            g.method_51433(field_22793, fileCount + " file(s)", cx + cw - 80, rowY + 6, C_MUTED, false);

            if (hov) {
                // The hint is drawn 160 pixels from the right, over the row.
                g.method_51433(field_22793, "Click to install →", cx + cw - 160, rowY + 6, C_ACCENT, false);
            }
        }
    }

    // ── Input ─────────────────────────────────────────────────────────────
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only the left button, 0, picks a card or a row.
        if (state == ViewState.SEARCH && button == 0) {
            // Same offset as renderSearchView: 2 for the status line plus 16 for the gap.
            int listY = py + HEADER_H + TABBAR_H + 18;
            int cx = px + 8;
            int cw = pw - 16;
            for (int i = resultScroll; i < results.size(); i++) {
                int cardY = listY + (i - resultScroll) * (CARD_H + CARD_GAP);
                // Same stop rule as rendering, so only cards that are drawn can be clicked.
                if (cardY + CARD_H > py + ph - 4) break;
                if (mx >= cx && mx <= cx + cw && my >= cardY && my <= cardY + CARD_H) {
                    openDetail(results.get(i));
                    return true;
                }
            }
        }
        if (state == ViewState.VERSIONS && button == 0) {
            int cx = px + 8;
            int cw = pw - 16;
            // Offset 30 plus the 24-pixel header step gives the first row's y, and rowH here is
            // the full 24-pixel stride.
            int cy = py + HEADER_H + TABBAR_H + 30 + 24;
            int rowH = 24;
            for (int i = versionsScroll; i < versions.size(); i++) {
                int rowY = cy + (i - versionsScroll) * rowH;
                if (rowY + rowH > py + ph - 6) break;
                if (mx >= cx && mx <= cx + cw && my >= rowY && my <= rowY + rowH) {
                    // Runs on the client thread; the transfer itself runs in downloadFirstFile's
                    // own async task.
                    downloadFirstFile(versions.get(i));
                    return true;
                }
            }
        }
        // Clicks outside cards or rows, and all other buttons, go to super.method_25402.
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double hDelta, double vDelta) {
        // Wheel delta is negated and truncated to int, so vDelta 1.0 moves the index back by one.
        int step = -(int) vDelta;
        switch (state) {
            // With an empty list the upper bound is -1, and Math.max then makes the index 0.
            case SEARCH   -> resultScroll  = Math.max(0, Math.min(results.size() - 1, resultScroll + step));
            // Only a lower bound here; renderDetailView draws nothing once the index passes the
            // last wrapped line.
            case DETAIL   -> detailScroll  = Math.max(0, detailScroll + step);
            case VERSIONS -> versionsScroll = Math.max(0, Math.min(versions.size() - 1, versionsScroll + step));
        }
        // Returns true in every state, so scroll events never reach super.
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // 257 = Enter
        if (state == ViewState.SEARCH && key == 257 && searchField != null && searchField.method_25370()) {
            // Starts the same search as the Search button, only in SEARCH state and only when
            // searchField exists and its method_25370 check passes.
            doSearch();
            return true;
        }
        return super.method_25404(key, scan, mods);
    }

    private void openDetail(JsonObject searchHit) {
        // Tries project_id first, then id.
        String projectId = getString(searchHit, "project_id", getString(searchHit, "id", ""));
        // Showing the search hit at once lets the detail view draw title, author and counts while
        // the full project loads.
        selectedMod = searchHit; // set immediately for UI
        state = ViewState.DETAIL;
        detailScroll = 0;
        method_25426();

        // Async fetch full project
        fetchAsync(API + "/project/" + projectId, body -> {
            // A later reply replaces selectedMod whatever view is active, but the screen is
            // rebuilt only in DETAIL.
            try {
                JsonObject full = JsonParser.parseString(body).getAsJsonObject();
                class_310.method_1551().execute(() -> {
                    selectedMod = full;
                    // The rebuild reruns buildDetailView so its buttons capture the id from the
                    // full object.
                    if (state == ViewState.DETAIL) {
                        method_25426();
                    }
                });
            } catch (Exception ignored) {}
        }, err -> {});
    }

    /**
     * Passes parent to class_310.method_1551().method_1507; the header's close button calls this.
     */
    @Override public void method_25419() { class_310.method_1551().method_1507(parent); }
    @Override public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 g, int mx, int my, float pt) {}

    // ── Helpers ───────────────────────────────────────────────────────────
    /** Simple async HTTP GET that calls onSuccess/onError off the render thread. */
    private static void fetchAsync(String url, Consumer<String> onSuccess,
                                   Consumer<String> onError) {
        // The request and both callbacks run on a CompletableFuture pool thread, so callers must
        // go through execute before touching screen state.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(10))
                        .header("User-Agent", "Zyntra/" + ZyntraMod.VERSION)
                        .GET().build();
                // Any status other than 200 goes to onError as "HTTP <code>"; exceptions send
                // their message, which may be null.
                HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) onSuccess.accept(resp.body());
                else onError.accept("HTTP " + resp.statusCode());
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        });
    }

    private String getModTitle() {
        // Falls back to "Mod" both with no selection and with no title.
        return selectedMod != null ? getString(selectedMod, "title", "Mod") : "Mod";
    }

    private static String getString(JsonObject obj, String key, String def) {
        // A null object, a missing key and a JSON null all return def.
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) return def;
        return obj.get(key).getAsString();
    }

    private static long getLong(JsonObject obj, String key, long def) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) return def;
        // A value that does not parse as a long, such as "abc", returns def.
        try { return obj.get(key).getAsLong(); } catch (Exception e) { return def; }
    }

    private static String encode(String s) {
        // Form encoding, so a space becomes '+' and brackets and quotes become percent escapes,
        // for example "sodium extra" becomes "sodium+extra".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * One decimal place from 1,000 up: 1_234_567 gives "1.2M", 1_500 gives "1.5K", 999 gives
     * "999". String.format uses the default locale, so the decimal separator follows it.
     */
    private static String formatCount(long n) {
        if (n >= 1_000_000) return String.format("%.1fM", n / 1_000_000.0);
        if (n >= 1_000)     return String.format("%.1fK", n / 1_000.0);
        return String.valueOf(n);
    }

    /**
     * Whole days by integer division: 10 gives "1w ago", 45 gives "1mo ago", 400 gives "1y ago". A
     * future time makes days negative and yields "today", and an unparseable string yields "?".
     */
    private static String relativeDate(String iso) {
        if (iso.isBlank()) return "?";
        try {
            long ms = Instant.parse(iso).toEpochMilli();
            long days = (System.currentTimeMillis() - ms) / 86_400_000L;
            if (days < 1)  return "today";
            if (days < 7)  return days + "d ago";
            if (days < 30) return (days / 7) + "w ago";
            if (days < 365)return (days / 30) + "mo ago";
            return (days / 365) + "y ago";
        } catch (Exception e) { return "?"; }
    }

    /**
     * One word gives its first two letters and several give the first letters of the first two
     * words, all upper-cased: "Sodium" gives "SO" and "Fabric API" gives "FA".
     */
    private static String getInitials(String title) {
        String[] words = title.split("\\s+");
        if (words.length == 1) return title.length() > 2 ? title.substring(0, 2).toUpperCase() : title.toUpperCase();
        return ("" + words[0].charAt(0) + words[1].charAt(0)).toUpperCase();
    }

    /**
     * The same slug always gives the same color, so a card and its detail banner match. Red and
     * green fall in 60 to 187 and blue, masked with 0x9F, in 80 to 239, with full alpha.
     */
    private static int colorFromSlug(String slug) {
        int hash = slug.hashCode();
        int r = 60 + ((hash >> 16) & 0x7F);
        int g = 60 + ((hash >> 8)  & 0x7F);
        int b = 80 + (hash & 0x9F);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Scales each channel by f and forces full alpha; for example 0xFF8040A0 at 0.3 becomes
     * 0xFF261330.
     */
    private static int darken(int color, float f) {
        int r = (int)(((color >> 16) & 0xFF) * f);
        int g = (int)(((color >> 8)  & 0xFF) * f);
        int b = (int)((color & 0xFF) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Greedy word wrap that breaks only at single spaces; a word wider than maxWidth gets its own
     * line and is not split.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Handle existing newlines
        for (String paragraph : text.split("\n")) {
            paragraph = paragraph.trim();
            // Blank paragraphs add an empty line, so paragraph gaps from the source text remain.
            if (paragraph.isEmpty()) { lines.add(""); continue; }
            String[] words = paragraph.split(" ");
            StringBuilder cur = new StringBuilder();
            for (String word : words) {
                String test = cur.isEmpty() ? word : cur + " " + word;
                // The whole candidate line is measured with the screen font, so the result depends
                // on the font's glyph widths.
                if (field_22793.method_1727(test) <= maxWidth) {
                    cur = new StringBuilder(test);
                } else {
                    if (!cur.isEmpty()) lines.add(cur.toString());
                    cur = new StringBuilder(word);
                }
            }
            if (!cur.isEmpty()) lines.add(cur.toString());
        }
        return lines;
    }
}
