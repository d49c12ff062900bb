/*
 * Builds and draws a full-window dashboard for managing local game servers, with a header, a
 * three-tab bar and per-tab content. Widget building and drawing are split: method_25426 recreates
 * the buttons and text fields for the active tab and is re-run by many button actions, while
 * method_25394 repaints panels, lists and labels each frame from the same layout fields px, py, pw
 * and ph. Selection, sub-tab, scroll and form state live in fields so they survive these rebuilds.
 * Server data comes from the ServerManager singleton and each ServerInstance, and option edits are
 * written to the selected server's server.properties file.
 */
package com.valrono.zyntra.gui;

import com.valrono.zyntra.ZyntraMod;
import com.valrono.zyntra.config.ZyntraConfig;
import com.valrono.zyntra.server.ServerConfig;
import com.valrono.zyntra.server.ServerInstance;
import com.valrono.zyntra.server.ServerManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Zyntra Dashboard — top tab bar, left server list, right content panel.
 * Server detail sub-tabs: [Console] [Options] [Plugins]
 */
public class DashboardScreen extends class_437 {

    /**
     * Colour values passed to the fill and text calls below. The drop shadow in method_25394 is
     * the one colour not taken from this set.
     */
    private static final int C_BG        = 0xFF111827;
    private static final int C_PANEL     = 0xFF1E2A3A;
    private static final int C_PANEL_ALT = 0xFF162032;
    private static final int C_ACCENT    = 0xFF00BFFF;
    private static final int C_ACCENT2   = 0xFF8A5CF6;
    private static final int C_BORDER    = 0xFF2D3F55;
    private static final int C_TEXT      = 0xFFDCE8F5;
    private static final int C_MUTED     = 0xFF6B8099;
    private static final int C_GREEN     = 0xFF4ADE80;
    private static final int C_RED       = 0xFFF87171;
    private static final int C_YELLOW    = 0xFFFBBF24;
    private static final int C_SELECTED  = 0xFF1F3B56;
    private static final int C_HOVER     = 0xFF243348;

    // Layout — set in method_25426()
    private int px, py, pw, ph;
    /**
     * HEADER_H and TABBAR_H stack down from py, so the tab bar starts at py+32 and every tab's
     * content starts at py+58. SIDEBAR_W plus an 8 px margin gives the 168 px server list that
     * clicks and scrolling also test against.
     */
    private static final int HEADER_H  = 32;
    private static final int TABBAR_H  = 26;
    private static final int SIDEBAR_W = 160;

    // ── Top-level tabs ────────────────────────────────────────────────────────
    private enum Tab { SERVERS, CREATE, SETTINGS }
    /**
     * Kept across rebuilds. Only the top tab buttons and a successful onCreateServer change it,
     * and method_25426 reads it to decide which tab's widgets to add.
     */
    private Tab activeTab = Tab.SERVERS;

    // ── Server detail sub-tabs ────────────────────────────────────────────────
    private enum ServerTab { CONSOLE, OPTIONS, PLUGINS }
    /**
     * Reset to CONSOLE whenever a server is picked from the list or deleted, so a newly selected
     * server never opens on another server's Options state.
     */
    private ServerTab activeServerTab = ServerTab.CONSOLE;

    /**
     * The screen that method_25419 hands the display back to when the dashboard closes.
     */
    private final class_437 parent;

    // ── Server list ───────────────────────────────────────────────────────────
    private ServerInstance selectedServer = null;
    /**
     * serverScrollOffset is in pixels. consoleScrollOffset counts lines back from the newest log
     * line. pluginsScrollOffset is the index of the first jar shown. Both render passes clamp them
     * against the current list sizes.
     */
    private int serverScrollOffset  = 0;
    private int consoleScrollOffset = 0;
    private int pluginsScrollOffset = 0;

    // ── Console command ───────────────────────────────────────────────────────
    private class_342 consoleInput;

    // ── Options sub-tab state ─────────────────────────────────────────────────
    private class_342 optMaxPlayers, optViewDistance;
    /**
     * Index 2 is "normal" and index 0 is "survival", the same values used when server.properties
     * lacks those keys.
     */
    private int     optDifficultyIndex = 2;
    private int     optGamemodeIndex   = 0;
    private boolean optOnlineMode      = true;
    // Option values are read from server.properties once per visit to the Options tab; rebuilds keep the chosen ones
    private boolean optionsLoaded      = false;
    /**
     * The array order is the cycle order of the arrow buttons, and each entry is written to
     * server.properties exactly as spelled.
     */
    private static final String[] DIFFICULTIES = {"peaceful", "easy", "normal", "hard"};
    private static final String[] GAMEMODES    = {"survival", "creative", "adventure"};

    // ── Create tab state ──────────────────────────────────────────────────────
    private class_342 createName, createPort, createRam;
    /**
     * These indexes are not reset by tab clicks, so the type and version chosen earlier still show
     * when the Create tab is reopened.
     */
    private int selectedTypeIndex    = 0;
    private int selectedVersionIndex = 0;
    /**
     * Both arrays are filled once, when the class is initialised. The arrow buttons and
     * renderCreateTab index into them with modular arithmetic.
     */
    private static final ServerConfig.ServerType[] TYPES = ServerConfig.ServerType.values();
    private static final List<String> VERSIONS = ServerManager.getAvailableVersions();

    // ── Settings tab state ────────────────────────────────────────────────────
    private class_342 settingsToken;

    /**
     * The title comes from a translation key. parent is only used on close.
     */
    public DashboardScreen(class_437 parent) {
        super(class_2561.method_43471("zyntra.dashboard.title"));
        this.parent = parent;
    }

    /**
     * Entry point for every rebuild: it recomputes the panel rectangle from the current window
     * size, then adds the close button, the top tab buttons and the widgets of the active tab
     * only.
     */
    @Override
    protected void method_25426() {
        // 80% of screen, capped at 820×520, centered
        pw = Math.min((int)(this.field_22789 * 0.80), Math.min(820, this.field_22789));
        ph = Math.min((int)(this.field_22790 * 0.82), Math.min(520, this.field_22790));
        px = (this.field_22789  - pw) / 2;
        py = (this.field_22790 - ph) / 2;

        this.method_37067();
        buildTopTabBar();
        buildCloseButton();

        // Only one branch runs, so widgets of inactive tabs do not exist until their tab is chosen
        // and the screen is rebuilt.
        switch (activeTab) {
            case SERVERS  -> buildServersTab();
            case CREATE   -> buildCreateTab();
            case SETTINGS -> buildSettingsTab();
        }
    }

    // ── Top tab bar buttons ───────────────────────────────────────────────────

    private void buildTopTabBar() {
        // Buttons sit 3 px below the band top, 90 px wide and 3 px apart, starting at px+10,
        // px+103 and px+196.
        int tabY = py + HEADER_H;
        int tabW = 90;
        int tabX = px + 10;
        for (Tab t : Tab.values()) {
            final String label = switch (t) {
                case SERVERS  -> "My Servers";
                case CREATE   -> "+ New Server";
                case SETTINGS -> "Settings";
            };
            this.method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> {
                // activeTab has to be set before the rebuild, because method_25426 switches on it
                // to choose which tab's widgets to create.
                activeTab = t;
                createName = createPort = createRam = null; // the create form opens with its defaults
                method_25426();
            }).method_46434(tabX, tabY + 3, tabW, 18).method_46431());
            tabX += tabW + 3;
        }
    }

    private void buildCloseButton() {
        // Placed 4 px inside the right edge of the header. drawHeader right-aligns its version
        // text at px+pw-22 so the text stays clear of this 16 px button.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("X"),
                b -> this.method_25419()
        ).method_46434(px + pw - 20, py + 7, 16, 16).method_46431());
    }

    // ── SERVERS tab ───────────────────────────────────────────────────────────

    private void buildServersTab() {
        // With nothing selected, the SERVERS tab gets no widgets of its own. The list rows are
        // drawn in renderServersTab, and clicks on them are hit-tested in method_25402.
        if (selectedServer == null) return;

        int contentY = py + HEADER_H + TABBAR_H;
        int contentH = ph - HEADER_H - TABBAR_H;
        int detailX  = px + SIDEBAR_W + 12;
        int detailW  = pw - SIDEBAR_W - 18;

        // ── Server sub-tabs (right panel) ─────────────────────────────────────
        int stabX = detailX;
        int stabY = contentY + 4;
        // Sub-tab buttons are 70 px wide on a 73 px step from detailX. renderServerDetail uses the
        // same step for the active-tab underline, so both line up horizontally.
        for (ServerTab st : ServerTab.values()) {
            final String label = switch (st) {
                case CONSOLE -> "Console";
                case OPTIONS -> "Options";
                // FABRIC servers call this tab "Mods", matching the mods folder that the Plugins
                // widgets and panel open and list.
                case PLUGINS -> selectedServer.getConfig().getType() == ServerConfig.ServerType.FABRIC
                        ? "Mods" : "Plugins";
            };
            this.method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> {
                activeServerTab = st;
                // Clearing optionsLoaded makes the next buildOptionsWidgets reread
                // server.properties, so options edited but not saved are dropped when the user
                // switches sub-tabs.
                optionsLoaded = false;
                method_25426();
            }).method_46434(stabX, stabY, 70, 16).method_46431());
            stabX += 73;
        }

        // ── Sub-tab content widgets ───────────────────────────────────────────
        int subContentY = contentY + 26;
        int subContentH = contentH - 54;

        // subContentY and subContentH are handed down as each sub-tab's origin. Only the console
        // uses the height, to pin its command field near the bottom.
        switch (activeServerTab) {
            case CONSOLE -> buildConsoleWidgets(detailX, detailW, subContentY, subContentH);
            case OPTIONS -> buildOptionsWidgets(detailX, detailW, subContentY);
            case PLUGINS -> buildPluginsWidgets(detailX, detailW, subContentY);
        }

        // ── Status row ────────────────────────────────────────────────────────
        boolean running = selectedServer.isRunning();
        int btnY = py + ph - 26;

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470(running ? "Stop" : "Start"),
                b -> {
                    if (running) ServerManager.getInstance().stopServer(selectedServer);
                    else         ServerManager.getInstance().startServer(selectedServer);
                    method_25426(); // the buttons for the new state
                }
        ).method_46434(detailX, btnY, 60, 18).method_46431());

        // openFolder creates the server directory if needed before opening it.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Open Folder"),
                b -> openFolder(selectedServer.getServerDir())
        ).method_46434(detailX + 64, btnY, 80, 18).method_46431());

        // Copy IP button — copies the tunnel or local address to the clipboard
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Copy IP"),
                b -> {
                    final String addr;
                    final String tooltipMsg;
                    if (selectedServer.getTunnel() != null && selectedServer.getTunnel().isRunning()) {
                        addr       = selectedServer.getTunnel().getTunnelAddress();
                        tooltipMsg = "Tunnel address copied!";
                    } else if (selectedServer.getConfig().isAutoTunnel()
                            && selectedServer.getStatus() == com.valrono.zyntra.server.ServerInstance.Status.RUNNING) {
                        addr       = "Tunnel starting...";
                        tooltipMsg = "Tunnel is starting. Wait a few seconds.";
                    } else {
                        addr       = "127.0.0.1:" + selectedServer.getConfig().getPort();
                        tooltipMsg = "Local IP copied (use a tunnel for public access)";
                    }
                    // The placeholder is never put on the clipboard. In every case the message and
                    // address are only logged, not shown on screen.
                    if (!addr.equals("Tunnel starting...")) class_310.method_1551().field_1774
                            .method_1455(addr);
                    com.valrono.zyntra.ZyntraMod.LOGGER
                            .info("[Zyntra] {} ({})", tooltipMsg, addr);
                }
        ).method_46434(detailX + 148, btnY, 60, 18).method_46431());

        // Toggles the server's auto-tunnel setting
        boolean tunnel = selectedServer.getConfig().isAutoTunnel();
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470(tunnel ? "Tunnel: ON" : "Tunnel: OFF"),
                b -> {
                    selectedServer.getConfig()
                            .setAutoTunnel(!selectedServer.getConfig().isAutoTunnel());
                    ServerManager.getInstance().saveServers();
                    method_25426();
                }
        ).method_46434(detailX + 212, btnY, 90, 18).method_46431());

        // Delete is only offered while the server is not running.
        if (!running) {
            this.method_37063(class_4185.method_46430(
                    class_2561.method_43470("Delete").method_27694(s -> s.method_10977(class_124.field_1061)),
                    b -> {
                        ServerManager.getInstance().deleteServer(selectedServer);
                        // The selection is cleared after deletion so the detail panel and
                        // buildServersTab fall back to the empty state on the rebuild.
                        selectedServer = null;
                        activeServerTab = ServerTab.CONSOLE;
                        method_25426();
                    }
            ).method_46434(detailX + detailW - 60, btnY, 56, 18).method_46431());
        }
    }

    // ── Console widgets ───────────────────────────────────────────────────────

    private void buildConsoleWidgets(int detailX, int detailW, int startY, int consoleH) {
        // Command input at bottom of console area
        int cmdY = startY + consoleH - 20;
        // A new field is made on each rebuild, so text typed into the old one is lost when the
        // screen rebuilds. It accepts up to 256 characters.
        consoleInput = new class_342(this.field_22793,
                detailX, cmdY, detailW - 50, 16, class_2561.method_43470("command..."));
        consoleInput.method_1880(256);
        this.method_37063(consoleInput);

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Send"),
                b -> {
                    // Blank or whitespace-only input sends nothing. Otherwise the trimmed text
                    // goes to the selected server and the field is emptied for the next command.
                    if (consoleInput != null && !consoleInput.method_1882().isBlank()) {
                        selectedServer.sendCommand(consoleInput.method_1882().trim());
                        consoleInput.method_1852("");
                    }
                }
        ).method_46434(detailX + detailW - 46, cmdY, 42, 16).method_46431());
    }

    // ── Options widgets ───────────────────────────────────────────────────────

    private void buildOptionsWidgets(int detailX, int detailW, int startY) {
        // Load current server.properties
        Path propsPath = selectedServer.getServerDir().resolve("server.properties");
        // The file is read on every rebuild of this tab, even after the first load. A missing file
        // or a read error leaves props empty, so the defaults below apply: 20, 10, normal,
        // survival and true.
        java.util.Properties props = new java.util.Properties();
        if (java.nio.file.Files.exists(propsPath)) {
            try (java.io.BufferedReader r = java.nio.file.Files.newBufferedReader(propsPath)) {
                props.load(r);
            } catch (java.io.IOException ignored) {}
        }

        int cy  = startY + 8;
        int gap = 22;
        // Controls start 95 px right of detailX, leaving room for the labels that
        // renderOptionsPanel draws, and span 90 px between the arrow buttons.
        int fx  = detailX + 95;
        int fw  = 90;

        // Max players
        String maxPlayers = optionsLoaded ? optMaxPlayers.method_1882() : props.getProperty("max-players", "20");
        optMaxPlayers = new class_342(this.field_22793, fx, cy, fw, 14, class_2561.method_43470("20"));
        optMaxPlayers.method_1852(maxPlayers);
        // At most 4 characters for max players and 2 for view distance. Neither field is checked
        // for digits before saving.
        optMaxPlayers.method_1880(4);
        this.method_37063(optMaxPlayers);
        cy += gap;

        // View distance
        String viewDistance = optionsLoaded ? optViewDistance.method_1882() : props.getProperty("view-distance", "10");
        optViewDistance = new class_342(this.field_22793, fx, cy, fw, 14, class_2561.method_43470("10"));
        optViewDistance.method_1852(viewDistance);
        optViewDistance.method_1880(2);
        this.method_37063(optViewDistance);
        cy += gap;

        // Difficulty
        String cur = props.getProperty("difficulty", "normal");
        // The index changes only on a first load, and only when the file value matches an entry
        // exactly. An unknown spelling keeps the previous index.
        if (!optionsLoaded) for (int i = 0; i < DIFFICULTIES.length; i++)
            if (DIFFICULTIES[i].equals(cur)) optDifficultyIndex = i;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> {
            // Adding the array length before the modulo keeps the result non-negative: from index
            // 0 with 4 entries, (0-1+4)%4 = 3, which wraps to "hard".
            optDifficultyIndex = (optDifficultyIndex - 1 + DIFFICULTIES.length) % DIFFICULTIES.length;
            method_25426();
        }).method_46434(fx, cy, 14, 14).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
            optDifficultyIndex = (optDifficultyIndex + 1) % DIFFICULTIES.length;
            method_25426();
        }).method_46434(fx + fw - 14, cy, 14, 14).method_46431());
        cy += gap;

        // Gamemode
        String gm = props.getProperty("gamemode", "survival");
        if (!optionsLoaded) for (int i = 0; i < GAMEMODES.length; i++)
            if (GAMEMODES[i].equals(gm)) optGamemodeIndex = i;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> {
            optGamemodeIndex = (optGamemodeIndex - 1 + GAMEMODES.length) % GAMEMODES.length;
            method_25426();
        }).method_46434(fx, cy, 14, 14).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
            optGamemodeIndex = (optGamemodeIndex + 1) % GAMEMODES.length;
            method_25426();
        }).method_46434(fx + fw - 14, cy, 14, 14).method_46431());
        cy += gap;

        // Online mode toggle
        if (!optionsLoaded) optOnlineMode = Boolean.parseBoolean(props.getProperty("online-mode", "true"));
        // Set only after every field has been read from the file. Later rebuilds during this visit
        // take values from the widgets and fields instead.
        optionsLoaded = true;
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470(optOnlineMode ? "ON" : "OFF"),
                b -> { optOnlineMode = !optOnlineMode; method_25426(); }
        ).method_46434(fx, cy, 50, 14).method_46431());
        cy += gap + 4;

        // Save button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Save Options").method_27694(s -> s.method_10977(class_124.field_1060)),
                b -> saveServerOptions(propsPath)
        ).method_46434(detailX, cy, 130, 18).method_46431());
    }

    /**
     * The file is reloaded before writing so keys this screen does not edit keep their values. The
     * five edited keys and the port are then overwritten with the current widget and field values.
     */
    private void saveServerOptions(Path propsPath) {
        try {
            java.util.Properties props = new java.util.Properties();
            if (java.nio.file.Files.exists(propsPath)) {
                try (java.io.BufferedReader r = java.nio.file.Files.newBufferedReader(propsPath)) {
                    props.load(r);
                }
            }
            // Field text is written exactly as typed. The "20" and "10" fallbacks only apply if
            // the fields were never built.
            props.setProperty("max-players",  optMaxPlayers  != null ? optMaxPlayers.method_1882()  : "20");
            props.setProperty("view-distance",optViewDistance != null ? optViewDistance.method_1882() : "10");
            props.setProperty("difficulty",   DIFFICULTIES[optDifficultyIndex]);
            props.setProperty("gamemode",     GAMEMODES[optGamemodeIndex]);
            props.setProperty("online-mode",  String.valueOf(optOnlineMode));
            // Always keep the port consistent with ServerConfig
            props.setProperty("server-port",  String.valueOf(selectedServer.getConfig().getPort()));
            // IMPORTANT: ensure directory exists before writing
            selectedServer.getServerDir().toFile().mkdirs();
            try (java.io.BufferedWriter w = java.nio.file.Files.newBufferedWriter(propsPath)) {
                props.store(w, "Managed by Zyntra");
            }
        } catch (java.io.IOException e) {
            // Read and write failures both land here. Nothing is shown in the dashboard, and the
            // edited values stay in the widgets.
            com.valrono.zyntra.ZyntraMod.LOGGER.warn("[Zyntra] Could not save server.properties: {}", e.getMessage());
        }
    }

    // ── Plugins widgets ───────────────────────────────────────────────────────

    private void buildPluginsWidgets(int detailX, int detailW, int startY) {
        // The type picks the folder name, "mods" for FABRIC and "plugins" otherwise.
        // renderPluginsPanel lists the same folder.
        boolean isFabric = selectedServer.getConfig().getType() == ServerConfig.ServerType.FABRIC;
        Path folderPath  = selectedServer.getServerDir()
                .resolve(isFabric ? "mods" : "plugins");

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Open " + (isFabric ? "Mods" : "Plugins") + " Folder"),
                b -> openFolder(folderPath)
        ).method_46434(detailX, startY + 4, 170, 16).method_46431());
    }

    // ── CREATE tab ────────────────────────────────────────────────────────────

    private void buildCreateTab() {
        // Centres the 260 px form in the panel. renderCreateTab uses the same cx, cy and gap so
        // its labels land over these fields.
        int cx = px + pw / 2 - 130;
        int cy = py + HEADER_H + TABBAR_H + 12;
        int fw = 260;
        int gap = 24;
        ZyntraConfig cfg = ZyntraConfig.getInstance();

        // Text typed before a rebuild, for example one caused by the type or version arrows, is
        // carried over from the old widget. A null field, as set by the top tab buttons, means the
        // default is used instead.
        String name = createName != null ? createName.method_1882() : "My Server"; // typed before a rebuild
        createName = this.method_37063(
                new class_342(this.field_22793, cx, cy, fw, 14, class_2561.method_43470("My Server")));
        createName.method_1852(name);
        createName.method_1880(32);
        cy += gap;

        // Port and RAM defaults come from ZyntraConfig, and both fields are limited to 5
        // characters.
        String port = createPort != null ? createPort.method_1882() : String.valueOf(cfg.getDefaultPort());
        createPort = this.method_37063(
                new class_342(this.field_22793, cx, cy, fw, 14, class_2561.method_43470("25565")));
        createPort.method_1852(port);
        createPort.method_1880(5);
        cy += gap;

        String ram = createRam != null ? createRam.method_1882() : String.valueOf(cfg.getDefaultRam());
        createRam = this.method_37063(
                new class_342(this.field_22793, cx, cy, fw, 14, class_2561.method_43470("2048")));
        createRam.method_1852(ram);
        createRam.method_1880(5);
        cy += gap + 4;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> {
            selectedTypeIndex = (selectedTypeIndex - 1 + TYPES.length) % TYPES.length; method_25426();
        }).method_46434(cx, cy, 18, 14).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
            selectedTypeIndex = (selectedTypeIndex + 1) % TYPES.length; method_25426();
        }).method_46434(cx + fw - 18, cy, 18, 14).method_46431());
        cy += gap;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> {
            // Modular wrap over the version list, so pressing left from the first version selects
            // the last one.
            selectedVersionIndex = (selectedVersionIndex - 1 + VERSIONS.size()) % VERSIONS.size();
            method_25426();
        }).method_46434(cx, cy, 18, 14).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
            selectedVersionIndex = (selectedVersionIndex + 1) % VERSIONS.size();
            method_25426();
        }).method_46434(cx + fw - 18, cy, 18, 14).method_46431());
        cy += gap + 10;

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Create Server").method_27694(s -> s.method_10977(class_124.field_1075)),
                b -> onCreateServer()
        ).method_46434(cx, cy, fw, 18).method_46431());
    }

    /**
     * Reads the form, normalises the values and creates the server. If any read throws, nothing is
     * created and the Create tab stays open.
     */
    private void onCreateServer() {
        try {
            String name = createName.method_1882().trim();
            // Non-numeric port or RAM text throws NumberFormatException here, before any clamping,
            // and the failure is only logged.
            int port    = Integer.parseInt(createPort.method_1882().trim());
            int ram     = Integer.parseInt(createRam.method_1882().trim());
            String ver  = VERSIONS.get(selectedVersionIndex);
            ServerConfig.ServerType type = TYPES[selectedTypeIndex];

            // Out-of-range values are replaced, not rejected: port 80 or 70000 becomes 25565, RAM
            // 256 becomes 512, and larger RAM values are kept as typed.
            if (name.isBlank()) name = "My Server";
            if (port < 1024 || port > 65535) port = 25565;
            if (ram < 512) ram = 512;

            ServerConfig cfg = ServerConfig.create(name, ver, type, port, ram);
            // The EULA flag is set on every new config, as the notice in renderCreateTab states.
            cfg.setAcceptEula(true);
            ServerManager.getInstance().createServer(cfg);

            // Switching to SERVERS before the rebuild shows the server list. The form fields are
            // kept and only cleared by the next top tab click.
            activeTab = Tab.SERVERS;
            method_25426();
        } catch (NumberFormatException e) {
            com.valrono.zyntra.ZyntraMod.LOGGER.warn("[Zyntra] Invalid create-server form: {}", e.getMessage());
        }
    }

    // ── SETTINGS tab ─────────────────────────────────────────────────────────

    private void buildSettingsTab() {
        int cx = px + pw / 2 - 150;
        int cy = py + HEADER_H + TABBAR_H + 24;
        int fw = 300;

        // Prefilled with the stored token and limited to 128 characters. The typed value is stored
        // only when Save is pressed.
        settingsToken = this.method_37063(new class_342(
                this.field_22793, cx, cy, fw, 14, class_2561.method_43470("Playit.gg token...")));
        settingsToken.method_1852(ZyntraConfig.getInstance().getPlayitToken());
        settingsToken.method_1880(128);
        cy += 28;

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Save").method_27694(s -> s.method_10977(class_124.field_1060)),
                b -> {
                    // The token is trimmed and then written to disk through ZyntraConfig.save.
                    ZyntraConfig.getInstance().setPlayitToken(settingsToken.method_1882().trim());
                    ZyntraConfig.getInstance().save();
                }
        ).method_46434(cx, cy, fw, 18).method_46431());
        cy += 28;

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Open Zyntra Data Folder"),
                b -> openFolder(ZyntraMod.DATA_DIR)
        ).method_46434(cx, cy, fw, 18).method_46431());
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Drawing order matters, since later fills cover earlier ones: full-screen background,
        // shadow frame, panel, accent line, header, tab band, then tab content.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, C_BG);
        // 2px shadow around dashboard
        ctx.method_25294(px - 2, py - 2, px + pw + 2, py + ph + 2, 0x44000000); // shadow
        ctx.method_25294(px, py, px + pw, py + ph, C_BG);
        // top accent line
        ctx.method_25294(px, py, px + pw, py + 1, C_ACCENT);

        drawHeader(ctx);
        drawTopTabHighlight(ctx);

        switch (activeTab) {
            case SERVERS  -> renderServersTab(ctx, mouseX, mouseY);
            case CREATE   -> renderCreateTab(ctx);
            case SETTINGS -> renderSettingsTab(ctx);
        }
        // Called after all custom drawing, so anything this call draws lands on top of the panels.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void drawHeader(class_332 ctx) {
        ctx.method_25294(px, py, px + pw, py + HEADER_H, C_PANEL_ALT);
        // Two small accent blocks form the logo mark to the left of the title.
        ctx.method_25294(px + 8, py + 8, px + 13, py + HEADER_H - 8, C_ACCENT);
        ctx.method_25294(px + 13, py + 8, px + 18, py + 15, C_ACCENT2);
        ctx.method_51433(this.field_22793, "ZYNTRA",
                px + 22, py + 11, C_ACCENT, false);
        // The subtitle is placed 5 px past the measured title width, so it follows the title at
        // any font size.
        ctx.method_51433(this.field_22793, "by Example Labs",
                px + 22 + this.field_22793.method_1727("ZYNTRA") + 5, py + 12,
                C_MUTED, false);
        String ver = "v1.0.3-dev";
        ctx.method_51433(this.field_22793, ver,
                px + pw - 22 - this.field_22793.method_1727(ver), py + 12,
                C_MUTED, false);
    }

    /**
     * Fills only the tab-bar band and its 1 px bottom border. The active top tab is not marked
     * here.
     */
    private void drawTopTabHighlight(class_332 ctx) {
        int tabBarY = py + HEADER_H;
        ctx.method_25294(px, tabBarY, px + pw, tabBarY + TABBAR_H, C_PANEL);
        ctx.method_25294(px, tabBarY + TABBAR_H - 1, px + pw, tabBarY + TABBAR_H, C_BORDER);
    }

    // ── SERVERS tab render ────────────────────────────────────────────────────

    private void renderServersTab(class_332 ctx, int mouseX, int mouseY) {
        int contentY = py + HEADER_H + TABBAR_H;
        int contentH = ph - HEADER_H - TABBAR_H;

        // Left sidebar
        ctx.method_25294(px, contentY, px + SIDEBAR_W + 8, py + ph, C_PANEL_ALT);
        ctx.method_25294(px + SIDEBAR_W + 8, contentY, px + SIDEBAR_W + 9, py + ph, C_BORDER);
        ctx.method_51433(this.field_22793, "SERVERS", px + 8, contentY + 6, C_ACCENT, false);
        ctx.method_25294(px + 8, contentY + 16, px + SIDEBAR_W, contentY + 17, C_BORDER);

        List<ServerInstance> servers = ServerManager.getInstance().getServers();
        // An empty list shows the hint, and the loop below draws no rows.
        if (servers.isEmpty()) {
            ctx.method_51433(this.field_22793, "No servers yet.",
                    px + 10, contentY + 28, C_MUTED, false);
            ctx.method_51433(this.field_22793, "Use '+ New Server'",
                    px + 10, contentY + 40, C_MUTED, false);
        }

        int rowH = 32;
        int startY = contentY + 20;
        for (int i = 0; i < servers.size(); i++) {
            ServerInstance s = servers.get(i);
            // Rows are 32 px apart starting 20 px into the content. For example, with a scroll of
            // 32, row 0 sits at contentY-12 and is skipped, and row 1 takes the top slot.
            int rowY = startY + i * rowH - serverScrollOffset;
            // A row is skipped if its top is above the list header line or if it would run past
            // the panel bottom. method_25402 uses the same test so only drawn rows are clickable.
            if (rowY < contentY + 16 || rowY > py + ph - rowH) continue;
            // Compared by reference against the instance stored when a row was clicked.
            boolean isSel = (s == selectedServer);
            boolean isHov = mouseX > px && mouseX < px + SIDEBAR_W + 8
                    && mouseY > rowY && mouseY < rowY + rowH;

            if (isSel)       ctx.method_25294(px + 1, rowY, px + SIDEBAR_W + 8, rowY + rowH, C_SELECTED);
            else if (isHov)  ctx.method_25294(px + 1, rowY, px + SIDEBAR_W + 8, rowY + rowH, C_HOVER);
            if (isSel)       ctx.method_25294(px + 1, rowY, px + 3, rowY + rowH, C_ACCENT2);

            ctx.method_25294(px + 8, rowY + 12, px + 12, rowY + 16, statusColor(s.getStatus()));
            ctx.method_51433(this.field_22793, s.getConfig().getName(),
                    px + 16, rowY + 6, isSel ? C_TEXT : C_MUTED, false);
            ctx.method_51433(this.field_22793,
                    s.getConfig().getType().name() + " " + s.getConfig().getMcVersion(),
                    px + 16, rowY + 18, C_MUTED, false);
        }

        int detailX = px + SIDEBAR_W + 12;
        int detailW = pw - SIDEBAR_W - 18;

        if (selectedServer != null) {
            renderServerDetail(ctx, detailX, detailW, contentY, contentH);
        } else {
            // Placeholder centred in the detail area until a row is clicked.
            ctx.method_27534(this.field_22793, class_2561.method_43470("Select a server"),
                    detailX + detailW / 2, contentY + contentH / 2 - 5, C_MUTED);
        }
    }

    // ── Server detail panel ───────────────────────────────────────────────────

    private void renderServerDetail(class_332 ctx, int detailX, int detailW,
                                     int contentY, int contentH) {
        ServerInstance s = selectedServer;
        ServerConfig c   = s.getConfig();

        // Header
        ctx.method_51433(this.field_22793, c.getName(), detailX, contentY + 4, C_TEXT, false);
        // The status text is placed 8 px past the measured name width, and its colour comes from
        // statusColor.
        ctx.method_51433(this.field_22793, formatStatus(s.getStatus()),
                detailX + this.field_22793.method_1727(c.getName()) + 8, contentY + 5,
                statusColor(s.getStatus()), false);

        // Info pills
        int infoY = contentY + 16;
        int pillX = detailX;
        String[] pills = {
                c.getType().name(), c.getMcVersion(),
                ":" + c.getPort(), c.getRamMb() + "MB"
        };
        for (String pill : pills) {
            // Each pill is its text width plus 3 px padding on both sides, with 3 px between
            // pills, e.g. type, version, ":25565" and "2048MB".
            int w = this.field_22793.method_1727(pill) + 6;
            ctx.method_25294(pillX, infoY, pillX + w, infoY + 10, C_PANEL);
            ctx.method_51433(this.field_22793, pill, pillX + 3, infoY + 1, C_MUTED, false);
            pillX += w + 3;
        }

        // Sub-tabs bar
        int stabY = contentY + 28;
        ctx.method_25294(detailX, stabY, detailX + detailW, stabY + 22, C_PANEL);
        ctx.method_25294(detailX, stabY + 21, detailX + detailW, stabY + 22, C_BORDER);

        // Highlight active sub-tab
        int stX = detailX;
        for (ServerTab st : ServerTab.values()) {
            if (st == activeServerTab)
                ctx.method_25294(stX, stabY + 20, stX + 70, stabY + 22, C_ACCENT);
            stX += 73;
        }

        // Content starts below the info pills and the sub-tab band. The last 80 px of height are
        // left for those and the bottom button row.
        int subY = contentY + 52;
        int subH = contentH - 80;

        // ── Sub-tab panel content ──────────────────────────────────────────────
        switch (activeServerTab) {
            case CONSOLE -> renderConsolePanel(ctx, detailX, detailW, subY, subH);
            case OPTIONS -> renderOptionsPanel(ctx, detailX, detailW, subY);
            case PLUGINS -> renderPluginsPanel(ctx, detailX, detailW, subY, subH);
        }

        // Button separator
        ctx.method_25294(detailX, py + ph - 28, detailX + detailW, py + ph - 27, C_BORDER);
    }

    // ── Console panel ────────────────────────────────────────────────────────

    private void renderConsolePanel(class_332 ctx, int dx, int dw,
                                     int startY, int consoleH) {
        ctx.method_25294(dx, startY, dx + dw, startY + consoleH, C_PANEL);
        ctx.method_25294(dx, startY, dx + dw, startY + 1, C_ACCENT);
        ctx.method_51433(this.field_22793, "Console", dx + 3, startY + 3, C_ACCENT, false);

        List<String> lines = selectedServer.getLogLines();
        int lineH   = 9;
        // Visible rows are 9 px each after an 18 px title area: a height of 200 fits (200-18)/9 =
        // 20 lines.
        int maxLines = (consoleH - 18) / lineH;
        // This clamp is written back into the field, so wheel ticks past the top are dropped on
        // the next frame. With 50 lines and 20 visible, the offset stops at 30.
        consoleScrollOffset = Math.min(consoleScrollOffset, Math.max(0, lines.size() - maxLines)); // up to the first line
        int startIdx = Math.max(0, lines.size() - maxLines - consoleScrollOffset);
        int endIdx   = Math.min(lines.size(), startIdx + maxLines);

        for (int i = startIdx; i < endIdx; i++) {
            String line = lines.get(i);
            // Checks run in order, so a line containing both ERROR and WARN is shown red.
            int lineColor = line.contains("ERROR") ? C_RED :
                            line.contains("WARN")   ? C_YELLOW :
                            line.contains("[Zyntra]") ? C_ACCENT : C_TEXT;
            // Truncate long lines to fit panel
            int maxW = dw - 8;
            if (this.field_22793.method_1727(line) > maxW) {
                // Characters are removed one at a time until the line fits 6 px under the limit,
                // keeping at least one, which leaves room for the appended "...".
                while (line.length() > 1 && this.field_22793.method_1727(line) > maxW - 6)
                    line = line.substring(0, line.length() - 1);
                line = line + "...";
            }
            ctx.method_51433(this.field_22793, line, dx + 3,
                    startY + 14 + (i - startIdx) * lineH, lineColor, false);
        }
    }

    // ── Options panel ─────────────────────────────────────────────────────────

    private void renderOptionsPanel(class_332 ctx, int dx, int dw, int startY) {
        int cy  = startY + 8;
        int gap = 22;

        // Each label is passed cy+12 because drawLabel draws 10 px higher, which puts the text 2
        // px below the row where buildOptionsWidgets placed the matching control.
        drawLabel(ctx, "Max Players",    dx, cy + 12); cy += gap;
        drawLabel(ctx, "View Distance",  dx, cy + 12); cy += gap;
        drawLabel(ctx, "Difficulty",     dx, cy + 12);
        // dx+95+45 is the middle of the 90 px control span, between the arrow buttons.
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(DIFFICULTIES[optDifficultyIndex]),
                dx + 95 + 45, cy + 5, C_TEXT);
        cy += gap;

        drawLabel(ctx, "Gamemode", dx, cy + 12);
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(GAMEMODES[optGamemodeIndex]),
                dx + 95 + 45, cy + 5, C_TEXT);
        cy += gap;

        drawLabel(ctx, "Online Mode", dx, cy + 12);
        ctx.method_51433(this.field_22793,
                optOnlineMode ? "Enabled" : "Disabled",
                dx + 95 + 4, cy + 5,
                optOnlineMode ? C_GREEN : C_RED, false);
    }

    // ── Plugins panel ─────────────────────────────────────────────────────────

    private void renderPluginsPanel(class_332 ctx, int dx, int dw,
                                     int startY, int contentH) {
        boolean isFabric = selectedServer.getConfig().getType() == ServerConfig.ServerType.FABRIC;
        String folderName = isFabric ? "mods" : "plugins";
        Path folderPath   = selectedServer.getServerDir().resolve(folderName);

        ctx.method_51433(this.field_22793,
                "Installed " + (isFabric ? "mods" : "plugins") + ":",
                dx, startY + 24, C_MUTED, false);

        // With no folder, only the hint is drawn. The Open Folder button creates the folder
        // through openFolder.
        if (!java.nio.file.Files.exists(folderPath)) {
            ctx.method_51433(this.field_22793,
                    "Start the server once to create the folder.",
                    dx, startY + 36, C_MUTED, false);
            return;
        }

        List<Path> jars;
        // The folder is listed on every frame. Entries are kept by a ".jar" suffix on the full
        // path and sorted in Path order, and a listing error is treated as an empty folder.
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.list(folderPath)) {
            jars = files
                    .filter(p -> p.toString().endsWith(".jar"))
                    .sorted()
                    .collect(java.util.stream.Collectors.toList());
        } catch (IOException e) {
            jars = List.of();
        }

        if (jars.isEmpty()) {
            ctx.method_51433(this.field_22793,
                    "None installed — drop .jar files into the folder.",
                    dx, startY + 36, C_MUTED, false);
            return;
        }

        // Clamping to the last index keeps at least one jar visible. The wheel handler only stops
        // the offset from going below zero.
        pluginsScrollOffset = Math.min(pluginsScrollOffset, jars.size() - 1); // down to the last jar
        int rowH    = 13;
        int listY   = startY + 36;
        // Rows are 13 px each. For example, a height of 180 gives (180-50)/13 = 10 rows.
        int maxRows = (contentH - 50) / rowH;

        for (int i = pluginsScrollOffset;
             i < Math.min(jars.size(), pluginsScrollOffset + maxRows); i++) {
            // Only a trailing ".jar" is removed, so "a.jar.jar" shows as "a.jar".
            String name = jars.get(i).getFileName().toString().replaceAll("\\.jar$", "");
            int rowY = listY + (i - pluginsScrollOffset) * rowH;
            ctx.method_25294(dx, rowY, dx + dw, rowY + rowH - 1, C_PANEL);
            ctx.method_25294(dx, rowY, dx + 3, rowY + rowH - 1, C_ACCENT2);
            ctx.method_51433(this.field_22793, name, dx + 6, rowY + 2, C_TEXT, false);
        }
    }

    // ── Create tab render ─────────────────────────────────────────────────────

    private void renderCreateTab(class_332 ctx) {
        int cx = px + pw / 2 - 130;
        int cy = py + HEADER_H + TABBAR_H + 12;
        int gap = 24;

        ctx.method_51433(this.field_22793, "New Server", cx, cy - 8, C_ACCENT, false);

        // Same cx, cy and gap steps as buildCreateTab, including the extra 4 px after RAM, so each
        // label sits over its field.
        drawLabel(ctx, "Server Name", cx, cy + 12); cy += gap;
        drawLabel(ctx, "Port",        cx, cy + 12); cy += gap;
        drawLabel(ctx, "RAM (MB)",    cx, cy + 12); cy += gap + 4;

        drawLabel(ctx, "Server Type", cx, cy + 12);
        // cx+130 is the centre of the 260 px row between the arrow buttons.
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(TYPES[selectedTypeIndex].name()),
                cx + 130, cy + 5, C_TEXT);
        cy += gap;

        drawLabel(ctx, "MC Version", cx, cy + 12);
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(VERSIONS.get(selectedVersionIndex)),
                cx + 130, cy + 5, C_TEXT);
        cy += gap + 8;

        ctx.method_51433(this.field_22793, "* Creating accepts Mojang's EULA.",
                cx, cy + 6, C_MUTED, false);
    }

    // ── Settings tab render ───────────────────────────────────────────────────

    private void renderSettingsTab(class_332 ctx) {
        int cx = px + pw / 2 - 150;
        int cy = py + HEADER_H + TABBAR_H + 10;

        ctx.method_51433(this.field_22793, "Settings", cx, cy, C_ACCENT, false);
        cy += 14;

        // Drawn 10 px above the token field, which buildSettingsTab places 24 px below the tab
        // band.
        drawLabel(ctx, "Playit.gg Secret Token", cx, cy); cy += 36;
        ctx.method_51433(this.field_22793,
                "Get a free token at playit.gg for public access.",
                cx, cy - 10, C_MUTED, false);
        cy += 36;

        ctx.method_51433(this.field_22793, "Data folder:", cx, cy, C_MUTED, false);
        ctx.method_51433(this.field_22793, ZyntraMod.DATA_DIR.toString(),
                cx, cy + 12, C_TEXT, false);
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the SERVERS tab reacts to clicks here. All other clicks, and clicks that miss a
        // row, go to the superclass.
        if (activeTab == Tab.SERVERS) {
            int contentY = py + HEADER_H + TABBAR_H;
            List<ServerInstance> servers = ServerManager.getInstance().getServers();
            int rowH   = 32;
            int startY = contentY + 20;
            for (int i = 0; i < servers.size(); i++) {
                int rowY = startY + i * rowH - serverScrollOffset;
                // Rows scrolled out of the list area are not drawn and not clickable
                if (rowY < contentY + 16 || rowY > py + ph - rowH) continue;
                if (mouseX > px && mouseX < px + SIDEBAR_W + 8
                        && mouseY > rowY && mouseY < rowY + rowH) {
                    // Selecting a server resets the sub-tab and both scroll positions, forces the
                    // options to reload, and rebuilds so the detail widgets belong to the new
                    // server.
                    selectedServer = servers.get(i);
                    activeServerTab = ServerTab.CONSOLE;
                    optionsLoaded = false;
                    consoleScrollOffset = 0;
                    pluginsScrollOffset = 0;
                    method_25426();
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY,
                                  double horizontal, double vertical) {
        if (activeTab == Tab.SERVERS) {
            if (mouseX < px + SIDEBAR_W + 8) {
                // Each wheel notch moves the list 8 px, within 0 to (count-1)*32. For example, 5
                // servers allow up to 128. With none, the bound is -32 and the outer max brings
                // the offset back to 0.
                serverScrollOffset = Math.max(0, Math.min((ServerManager.getInstance().getServers().size() - 1) * 32,
                        serverScrollOffset - (int)(vertical * 8)));
            } else if (activeServerTab == ServerTab.CONSOLE) {
                consoleScrollOffset = Math.max(0, consoleScrollOffset + (int) vertical); // up: older lines
            } else if (activeServerTab == ServerTab.PLUGINS) {
                // The sign is the opposite of the console's, so wheel down advances the list. The
                // upper bound is applied in renderPluginsPanel.
                pluginsScrollOffset = Math.max(0, pluginsScrollOffset - (int) vertical);
            }
        }
        // Returns true for every scroll, on every tab and in every region.
        return true;
    }

    /**
     * Closing shows parent again instead of leaving the screen empty.
     */
    @Override public void method_25419()         { class_310.method_1551().method_1507(parent); }
    @Override public boolean method_25421(){ return false; }
    /**
     * Overridden with an empty body. The full-screen fill at the start of method_25394 provides
     * the backdrop.
     */
    @Override public void method_25420(class_332 ctx, int mx, int my, float d) {}

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Opens a folder in the system file explorer.
     * Uses the correct launcher per OS: explorer (Win), open (macOS), xdg-open (Linux).
     * Always creates the folder first so it exists even if the server wasn't started yet.
     */
    private static void openFolder(java.nio.file.Path path) {
        // mkdirs runs before the launcher so a new server's folders can be opened. The launcher
        // process is started but not waited for, and a failure to start it is only logged.
        try {
            path.toFile().mkdirs();
            String os = System.getProperty("os.name", "").toLowerCase();
            String cmd;
            if (os.contains("win"))       cmd = "explorer";
            else if (os.contains("mac"))  cmd = "open";
            else                          cmd = "xdg-open";
            new ProcessBuilder(cmd, path.toAbsolutePath().toString()).start();
        } catch (java.io.IOException e) {
            com.valrono.zyntra.ZyntraMod.LOGGER.warn(
                    "[Zyntra] Cannot open folder: {}", e.getMessage());
        }
    }

    /**
     * Draws 10 px above the given y, so callers pass the position of the control's row plus 12.
     */
    private void drawLabel(class_332 ctx, String text, int x, int y) {
        ctx.method_51433(this.field_22793, text, x, y - 10, C_MUTED, false);
    }

    private static int statusColor(ServerInstance.Status s) {
        // STOPPED and any other status not listed here fall to the muted default colour.
        return switch (s) {
            case RUNNING     -> C_GREEN;
            case STARTING, STOPPING, DOWNLOADING -> C_YELLOW;
            case ERROR       -> C_RED;
            default          -> C_MUTED;
        };
    }

    /**
     * Any status not listed here is shown as "Stopped".
     */
    private static String formatStatus(ServerInstance.Status s) {
        return switch (s) {
            case RUNNING     -> "Running";
            case STARTING    -> "Starting...";
            case STOPPING    -> "Stopping...";
            case DOWNLOADING -> "Downloading...";
            case ERROR       -> "Error";
            default          -> "Stopped";
        };
    }
}
