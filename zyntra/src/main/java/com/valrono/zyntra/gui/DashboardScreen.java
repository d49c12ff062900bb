/*
 * Builds a dashboard for locally hosted servers. method_25426 sizes a centered panel, adds the top
 * tab buttons and a close button, then adds the widgets for the active tab. method_25394 draws the
 * matching backgrounds, labels and lists every frame. Button handlers change shared state (active
 * tab, sub-tab, selected server, option indices, popup flag) and then call method_25426 again, so
 * a state change shows up through a full rebuild of the widgets. Building and rendering each
 * compute the same coordinates on their own from px, py, pw, ph and the header, tab-bar and
 * sidebar constants, so a layout change on one side needs the same change on the other.
 * method_25402 and method_25401 handle clicks and scrolls: they select servers, dismiss the invite
 * popup and move three scroll offsets that the render methods clamp.
 */
package com.valrono.zyntra.gui;

import com.valrono.zyntra.ZyntraMod;
import com.valrono.zyntra.client.ui.FeedbackPopup;
import com.valrono.zyntra.client.ui.ZyntraButton;
import com.valrono.zyntra.config.ZyntraConfig;
import com.valrono.zyntra.server.ServerConfig;
import com.valrono.zyntra.server.ServerInstance;
import com.valrono.zyntra.server.ServerManager;
import com.valrono.zyntra.tunnel.TunnelManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;

/**
 * Zyntra dashboard: header, top tab bar, server list on the left and a
 * detail panel with Console / Options / Plugins sub-tabs on the right,
 * plus a bottom action bar for the selected server.
 */
public class DashboardScreen extends class_437 {

    // ── Palette ───────────────────────────────────────────────────────────────
    private static final int C_BG         = 0xFF080B14; // deep dark navy
    /**
     * Colors are packed ARGB ints with a fully opaque alpha byte, passed straight to the fill and
     * text calls below.
     */
    private static final int C_PANEL      = 0xFF111827; // sidebar / panels
    private static final int C_PANEL_ALT  = 0xFF0C1320; // slightly offset for depth
    private static final int C_ACCENT     = 0xFF00BFFF; // cyan-blue (Zyntra accent)
    private static final int C_ACCENT2    = 0xFF8A5CF6; // purple accent
    private static final int C_BORDER     = 0xFF1E2A3A; // subtle border
    private static final int C_TEXT       = 0xFFDCE8F5; // primary text
    private static final int C_MUTED      = 0xFF6B8099; // secondary / muted text
    private static final int C_GREEN      = 0xFF4ADE80; // running
    private static final int C_RED        = 0xFFF87171; // error / danger
    private static final int C_YELLOW     = 0xFFFBBF24; // warning / starting
    private static final int C_SELECTED   = 0xFF162B40; // selected list entry
    private static final int C_HOVER      = 0xFF1A2332; // hovered list entry

    // ── Layout (computed in init) ─────────────────────────────────────────────
    private int px, py, pw, ph; // outer panel bounds
    /**
     * Content below the header and tab bar begins at py + HEADER_H + TABBAR_H = py + 64 in both
     * the build and render paths, and the sidebar's right edge is px + SIDEBAR_W + 8.
     */
    private static final int HEADER_H  = 36;   // header at top
    private static final int TABBAR_H  = 28;   // top tab bar height
    private static final int SIDEBAR_W = 160;  // left server list width

    // ── State ─────────────────────────────────────────────────────────────────
    private enum Tab { SERVERS, CREATE, SETTINGS }
    /**
     * Survives rebuilds and picks which build*Tab method runs in method_25426 and which render*Tab
     * method runs in method_25394.
     */
    private Tab activeTab = Tab.SERVERS;

    private enum ServerTab { CONSOLE, OPTIONS, PLUGINS }
    /**
     * Set back to CONSOLE whenever a different server is selected or the selected one is deleted.
     */
    private ServerTab activeServerTab = ServerTab.CONSOLE;

    private final class_437 parent;
    /**
     * While null, buildServersTab adds no widgets of its own and renderServersTab shows "Select a
     * server" in place of the detail panel.
     */
    private ServerInstance selectedServer = null;
    /**
     * The server offset is in pixels, the console offset is in lines counted back from the newest
     * line, and the plugins offset is in rows counted from the first jar.
     */
    private int serverScrollOffset  = 0;
    private int consoleScrollOffset = 0;
    private int pluginsScrollOffset = 0;

    // Console input
    private class_342 consoleInput;

    // Options fields — loaded from server.properties
    private class_342 optMaxPlayers;
    /**
     * Each field is replaced by a new widget on every rebuild of the Options sub-tab; its text
     * carries over only once optionsLoaded is true.
     */
    private class_342 optViewDistance;
    private class_342 optPlayitSecretKey;
    /**
     * Indices into DIFFICULTIES and GAMEMODES; the defaults 2 and 0 select "normal" and
     * "survival".
     */
    private int  optDifficultyIndex  = 2;
    private int  optGamemodeIndex    = 0;
    private boolean optOnlineMode    = true;
    // Option values are read from server.properties once per visit to the Options tab; rebuilds keep the chosen ones
    private boolean optionsLoaded    = false;
    /**
     * saveServerOptions writes these strings as stored, so their order defines what each index
     * means.
     */
    private static final String[] DIFFICULTIES = {"peaceful","easy","normal","hard"};
    private static final String[] GAMEMODES    = {"survival","creative","adventure"};

    // Create server fields
    private class_342 createName;
    private class_342 createPort;
    private class_342 createRam;
    /**
     * Index into TYPES. The version index below indexes VERSIONS. Both are kept across tab
     * switches and rebuilds.
     */
    private int selectedTypeIndex    = 0;
    private int selectedVersionIndex = 0;
    private static final ServerConfig.ServerType[] TYPES = ServerConfig.ServerType.values();
    /**
     * Read once when the class loads, so versions listed later appear only on a new class load.
     */
    private static final List<String> VERSIONS = ServerManager.getAvailableVersions();

    /**
     * parent is the screen that method_25419 returns to, and it is passed as the parent of the
     * connect screen in connectToServer.
     */
    public DashboardScreen(class_437 parent) {
        super(class_2561.method_43471("zyntra.dashboard.title"));
        this.parent = parent;
        FeedbackPopup.show();
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        // The panel takes 90% of the width and 88% of the height, capped at 960x620. For a
        // 1280x720 screen: pw = min(1152, 960) = 960, ph = min(633, 620) = 620, px = 160, py = 50.
        pw = Math.min((int)(field_22789  * 0.90), Math.min(960, field_22789));
        ph = Math.min((int)(field_22790 * 0.88), Math.min(620, field_22790));
        px = (field_22789  - pw) / 2;
        py = (field_22790 - ph) / 2;

        method_37067();

        // Top tab bar
        buildTopTabBar();

        // Close
        method_37063(class_4185.method_46430(class_2561.method_43470("X"), b -> method_25419())
            .method_46434(px + pw - 22, py + 8, 18, 18).method_46431());

        // The tab-specific widgets are added after the shared tab bar and close button.
        switch (activeTab) {
            case SERVERS  -> buildServersTab();
            case CREATE   -> buildCreateTab();
            case SETTINGS -> buildSettingsTab();
        }

        // Invite popup buttons
        if (showInvitePopup) {
            // This 280x120 popup is centered on the whole screen, not on the panel, and
            // renderInvitePopup and method_25402 repeat the same geometry.
            int popW = 280, popH = 120;
            int popX = (field_22789  - popW) / 2;
            int popY = (field_22790 - popH) / 2;
            method_37063(class_4185.method_46430(class_2561.method_43470("Copier l'adresse"), b -> {
                // With no selection the copied address is the empty string; after copying, the
                // popup flag is cleared and the rebuild leaves out these two buttons.
                String addr = selectedServer != null ? selectedServer.getConnectionAddress() : "";
                class_310.method_1551().field_1774.method_1455(addr);
                showInvitePopup = false;
                method_25426();
            }).method_46434(popX + 10, popY + 60, 120, 18).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Fermer"), b -> {
                showInvitePopup = false;
                method_25426();
            }).method_46434(popX + 150, popY + 60, 120, 18).method_46431());
        }
    }

    // ── Top tab bar: [My Servers] [+ New Server] [Settings] ──────────────────
    private void buildTopTabBar() {
        // Tab buttons are 100 wide and placed 104 px apart starting at px + 10, so they land at px
        // + 10, px + 114 and px + 218.
        int tabY = py + HEADER_H;
        int tabW = 100;
        int tabX = px + 10;
        for (Tab t : Tab.values()) {
            String label = switch (t) {
                case SERVERS  -> "My Servers";
                case CREATE   -> "+ New Server";
                case SETTINGS -> "Settings";
            };
            // Each lambda captures its own loop value t. Any tab click also closes the invite
            // popup.
            method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> {
                activeTab = t;
                showInvitePopup = false;
                createName = createPort = createRam = null; // the create form opens with its defaults
                method_25426();
            }).method_46434(tabX, tabY + 4, tabW, 20).method_46431());
            tabX += tabW + 4;
        }
    }

    // ── Servers tab: list on left, detail on right ────────────────────────────
    private void buildServersTab() {
        if (selectedServer == null) return; // nothing to load without a selection
        int contentY = py + HEADER_H + TABBAR_H;
        // The content height runs from the bottom of the tab bar to the panel bottom; for ph 620
        // it is 556.
        int contentH = ph - HEADER_H - TABBAR_H;

        // detailX sits 6 px right of the sidebar divider at px + SIDEBAR_W + 8, and detailW leaves
        // a 6 px margin on the right.
        int detailX  = px + SIDEBAR_W + 14;
        int detailW  = pw - SIDEBAR_W - 20;

        // Sub-tab bar (Console / Options / Plugins)
        int stabY = contentY + 4;
        int stabX = detailX;
        for (ServerTab st : ServerTab.values()) {
            String label = switch (st) {
                case CONSOLE -> "Console";
                case OPTIONS -> "Options";
                // FABRIC servers get "Mods" and every other type gets "Plugins", matching the
                // folder chosen in buildPluginsWidgets.
                case PLUGINS -> selectedServer.getConfig().getType() == ServerConfig.ServerType.FABRIC ? "Mods" : "Plugins";
            };
            method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> {
                activeServerTab = st;
                // Clearing optionsLoaded on any sub-tab click, Options included, makes the next
                // Options build re-read server.properties and drop unsaved edits.
                optionsLoaded = false;
                method_25426();
            }).method_46434(stabX, stabY, 72, 18).method_46431());
            stabX += 76;
        }

        // These offsets match subY and subH in renderServerDetail. For contentH 556, the
        // sub-content area is 472 px tall and starts 56 px below the tab bar.
        int subContentY = contentY + 56;
        int subContentH = contentH - 84; // leave room for bottom action bar

        switch (activeServerTab) {
            case CONSOLE -> buildConsoleWidgets(detailX, detailW, subContentY, subContentH);
            case OPTIONS -> buildOptionsWidgets(detailX, detailW, subContentY);
            case PLUGINS -> buildPluginsWidgets(detailX, detailW, subContentY);
        }

        // Bottom action bar
        boolean running = selectedServer.isRunning();
        TunnelManager tunnel = selectedServer.getTunnel();
        // tunnelActive needs both a tunnel object and a running tunnel; a missing tunnel counts as
        // inactive.
        boolean tunnelActive = tunnel != null && tunnel.isRunning();

        // The action bar sits 26 px above the panel bottom, just under the separator that
        // renderServerDetail draws at py + ph - 28.
        int btnY = py + ph - 26;
        int btnH = 18;
        int bx = detailX;

        // Start / Stop
        method_37063(new ZyntraButton(bx, btnY, 64, btnH, () -> {
            // The handler checks the live isRunning rather than the running flag captured at build
            // time, because the captured value can be stale by the time of the click.
            if (selectedServer.isRunning()) ServerManager.getInstance().stopServer(selectedServer);
            else         ServerManager.getInstance().startServer(selectedServer);
            method_25426(); // the bar for the new state
        }) { @Override public class_2561 method_25369() {
            // The label is recomputed on each call, so it follows the server state between
            // rebuilds.
            return class_2561.method_43470(selectedServer.isRunning() ? "⏹ Stop" : "▶ Start");
        }});
        bx += 68;

        // Three layouts: running with a live tunnel adds Join and Invite; running without one adds
        // a disabled placeholder; stopped adds neither and shows Delete. bx moves by each button's
        // width plus 4.
        if (running && tunnelActive) {
            // Join button
            method_37063(new ZyntraButton(bx, btnY, 76, btnH, () -> {
                String addr = selectedServer.getConnectionAddress();
                class_310 mc = class_310.method_1551();
                // Closing the dashboard and connecting are both passed to mc.execute as one task,
                // so they run in that order.
                mc.execute(() -> {
                    // The screen closes first; connectToServer then hands parent, not this
                    // dashboard, to the connect screen as its parent.
                    this.method_25419();
                    class_639 sa = class_639.method_2950(addr);
                    class_642 info  = new class_642(
                        selectedServer.getConfig().getName(), addr, class_642.class_8678.field_45611);
                    connectToServer(mc, sa, info);
                });
            }) { @Override public class_2561 method_25369() { return class_2561.method_43470("▶ Rejoindre"); }});
            bx += 80;

            // Invite button
            method_37063(new ZyntraButton(bx, btnY, 110, btnH, () -> {
                showInvitePopup = true;
                method_25426();
            }) { @Override public class_2561 method_25369() { return class_2561.method_43470("✉ Inviter"); }});
            bx += 114;
        } else if (running) {
            // Running but no tunnel yet
            method_37063(new ZyntraButton(bx, btnY, 76, btnH, () -> {}) {
                { this.field_22763 = false; }
                @Override public class_2561 method_25369() { return class_2561.method_43470("⏳ Tunnel..."); }
            });
            bx += 80;
        }

        // Open folder
        method_37063(new ZyntraButton(bx, btnY, 72, btnH, () ->
                openFolder(selectedServer.getServerDir())) {
            @Override public class_2561 method_25369() { return class_2561.method_43470("📁 Dossier"); }
        });
        bx += 76;

        // Delete server (right side)
        if (!running) {
            // The button is anchored 80 px from the right edge of the detail area; it is only
            // added while the server is stopped.
            method_37063(new ZyntraButton(detailX + detailW - 80, btnY, 80, btnH, () -> {
                ServerManager.getInstance().deleteServer(selectedServer);
                // Clearing the selection makes the following rebuild return early from
                // buildServersTab, so no widgets remain that point at the deleted server.
                selectedServer = null;
                activeServerTab = ServerTab.CONSOLE;
                method_25426();
            }) {
                @Override public class_2561 method_25369() { return class_2561.method_43470("✕ Supprimer"); }
                // This draws its own red fill and border, brighter while hovered, and centers the
                // label vertically with (height - 8) / 2.
                @Override protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
                    boolean hov = method_49606();
                    context.method_25294(method_46426(), method_46427(), method_46426()+field_22758, method_46427()+field_22759, hov ? 0xFF3B1E1E : 0xFF271111);
                    context.method_49601(method_46426(), method_46427(), field_22758, field_22759, hov ? 0xFFEE2222 : 0xFFAA2222);
                    context.method_27534(class_310.method_1551().field_1772,
                            method_25369(), method_46426()+field_22758/2, method_46427()+(field_22759-8)/2, 0xFF8888);
                }
            });
        }
    }

    // ── Console sub-tab widgets ───────────────────────────────────────────────
    private void buildConsoleWidgets(int detailX, int detailW, int startY, int consoleH) {
        // The command row sits 20 px above the bottom of the console area that renderConsolePanel
        // fills, and leaves 50 px on the right for Send.
        int cmdY = startY + consoleH - 20;
        consoleInput = new class_342(field_22793, detailX, cmdY, detailW - 50, 16,
                class_2561.method_43470("command..."));
        // The command field accepts at most 256 characters.
        consoleInput.method_1880(256);
        method_37063(consoleInput);

        method_37063(class_4185.method_46430(class_2561.method_43470("Send"), b -> {
            // Blank input is ignored. Otherwise the trimmed text goes to the server and the field
            // is emptied.
            if (consoleInput != null && !consoleInput.method_1882().isBlank()) {
                selectedServer.sendCommand(consoleInput.method_1882().trim());
                consoleInput.method_1852("");
            }
        }).method_46434(detailX + detailW - 46, cmdY, 42, 16).method_46431());
    }

    // ── Options sub-tab widgets ───────────────────────────────────────────────
    private void buildOptionsWidgets(int detailX, int detailW, int startY) {
        // Load values from server.properties
        Path propsPath = selectedServer.getServerDir().resolve("server.properties");
        // If the file is missing or fails to load, props stays empty and every getProperty below
        // falls back to its default: 20, 10, normal, survival, true.
        Properties props = new Properties();
        if (Files.exists(propsPath)) {
            try (BufferedReader r = Files.newBufferedReader(propsPath)) { props.load(r); }
            catch (IOException e) { /* use defaults */ }
        }

        // Rows are 24 px apart starting at startY + 10, with fields at detailX + 100 and 90 px
        // wide; renderOptionsPanel uses the same cy and gap so its labels line up.
        int cy = startY + 10;
        int gap = 24;
        int fx = detailX + 100;
        int fw = 90;

        // Max Players
        String maxPlayers = optionsLoaded ? optMaxPlayers.method_1882() : props.getProperty("max-players","20");
        // Once optionsLoaded is set, the text comes from the widget being replaced, so a rebuild
        // caused by the difficulty or gamemode arrows keeps typed values.
        optMaxPlayers = new class_342(field_22793, fx, cy, fw, 14, class_2561.method_43470("20"));
        optMaxPlayers.method_1852(maxPlayers);
        // Max players is limited to 4 characters, and view distance below to 2.
        optMaxPlayers.method_1880(4);
        method_37063(optMaxPlayers);
        cy += gap;

        // View Distance
        String viewDistance = optionsLoaded ? optViewDistance.method_1882() : props.getProperty("view-distance","10");
        optViewDistance = new class_342(field_22793, fx, cy, fw, 14, class_2561.method_43470("10"));
        optViewDistance.method_1852(viewDistance);
        optViewDistance.method_1880(2);
        method_37063(optViewDistance);
        cy += gap;

        // Difficulty toggle
        String cur = props.getProperty("difficulty","normal");
        // The file value is matched only on the first pass. A value not in DIFFICULTIES leaves the
        // previous index in place; "hard" gives index 3.
        if (!optionsLoaded) {
            for (int i=0;i<DIFFICULTIES.length;i++) if (DIFFICULTIES[i].equals(cur)) optDifficultyIndex=i;
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> {
            // Adding the array length before the modulo keeps the result non-negative: from 0, (0
            // - 1 + 4) % 4 = 3.
            optDifficultyIndex = (optDifficultyIndex-1+DIFFICULTIES.length)%DIFFICULTIES.length; method_25426();
        }).method_46434(fx, cy, 14, 14).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
            optDifficultyIndex = (optDifficultyIndex+1)%DIFFICULTIES.length; method_25426();
        }).method_46434(fx+fw-14, cy, 14, 14).method_46431());
        cy += gap;

        // Gamemode
        String gm = props.getProperty("gamemode","survival");
        if (!optionsLoaded) {
            for (int i=0;i<GAMEMODES.length;i++) if (GAMEMODES[i].equals(gm)) optGamemodeIndex=i;
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> {
            optGamemodeIndex = (optGamemodeIndex-1+GAMEMODES.length)%GAMEMODES.length; method_25426();
        }).method_46434(fx, cy, 14, 14).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
            optGamemodeIndex = (optGamemodeIndex+1)%GAMEMODES.length; method_25426();
        }).method_46434(fx+fw-14, cy, 14, 14).method_46431());
        cy += gap;

        // Online Mode
        if (!optionsLoaded) {
            // parseBoolean gives true only for "true" in any letter case; any other value turns
            // online mode off.
            optOnlineMode = Boolean.parseBoolean(props.getProperty("online-mode","true"));
        }
        method_37063(class_4185.method_46430(
            class_2561.method_43470(optOnlineMode ? "ON" : "OFF"), b -> {
            optOnlineMode = !optOnlineMode; method_25426();
        }).method_46434(fx, cy, 50, 14).method_46431());
        // The extra 10 px before the key row is repeated in renderOptionsPanel.
        cy += gap + 10;

        // Playit secret key
        int keyFw = detailW - 100;
        // The key comes from the server config rather than server.properties, and
        // saveServerOptions writes it back to the config.
        String existingKey = optionsLoaded ? optPlayitSecretKey.method_1882() : selectedServer.getConfig().getPlayitSecretKey();
        optPlayitSecretKey = new class_342(field_22793, fx, cy, keyFw, 14, class_2561.method_43470("Playit Secret Key"));
        optPlayitSecretKey.method_1880(256);
        // A null stored key shows as an empty field.
        optPlayitSecretKey.method_1852(existingKey != null ? existingKey : "");
        optPlayitSecretKey.method_47404(class_2561.method_43470("Coller une clé playit.gg existante (optionnel)..."));
        method_37063(optPlayitSecretKey);
        cy += gap;

        // playit.gg connect button — only clickable once a claim URL is available
        TunnelManager tunnelForOptions = selectedServer.getTunnel();
        String claimUrl = tunnelForOptions != null ? tunnelForOptions.getClaimUrl() : null;
        // hasKey reads the saved config, not the text field, so a typed but unsaved key does not
        // change the button label until Save is pressed.
        boolean hasKey = selectedServer.getConfig().getPlayitSecretKey() != null
                && !selectedServer.getConfig().getPlayitSecretKey().isBlank();
        boolean serverRunning = selectedServer.isRunning();
        String btnLabel;
        // Label priority: saved key, then claim URL, then running, then stopped.
        // renderOptionsPanel checks the same conditions in the same order for its status text.
        if (hasKey) {
            btnLabel = "✓ playit.gg connecté";
        } else if (claimUrl != null) {
            btnLabel = "🔗 Connecter playit.gg";
        } else if (serverRunning) {
            btnLabel = "⏳ Initialisation du tunnel...";
        } else {
            btnLabel = "▶ Démarrer le serveur pour connecter";
        }
        class_4185 playitBtn = class_4185.method_46430(class_2561.method_43470(btnLabel), b -> {
            if (claimUrl != null) {
                class_156.method_668().method_670(claimUrl);
            }
        }).method_46434(fx, cy, detailW - 100, 16).method_46431();
        // The button is pressable only when a claim URL exists, whatever label it shows, so the
        // handler's null check never blocks a real click.
        playitBtn.field_22763 = claimUrl != null;
        method_37063(playitBtn);
        cy += gap + 6;

        // Save button
        method_37063(class_4185.method_46430(
            class_2561.method_43470("Save Options").method_27694(s -> s.method_10977(class_124.field_1060)),
            b -> saveServerOptions(propsPath)
        ).method_46434(detailX, cy, 130, 18).method_46431());
        // This is set only after every widget exists, so later rebuilds read the values from these
        // widgets instead of from the file.
        optionsLoaded = true;
    }

    /**
     * Re-reads server.properties so keys this screen does not manage are kept, overwrites six
     * keys, and writes the file back with a header comment. The numeric fields are stored as
     * typed. server-port always comes from the server config.
     */
    private void saveServerOptions(Path propsPath) {
        try {
            Properties props = new Properties();
            if (Files.exists(propsPath)) {
                try (BufferedReader r = Files.newBufferedReader(propsPath)) { props.load(r); }
            }
            props.setProperty("max-players",    optMaxPlayers    != null ? optMaxPlayers.method_1882()    : "20");
            props.setProperty("view-distance",  optViewDistance  != null ? optViewDistance.method_1882()  : "10");
            props.setProperty("difficulty",     DIFFICULTIES[optDifficultyIndex]);
            props.setProperty("gamemode",       GAMEMODES[optGamemodeIndex]);
            props.setProperty("online-mode",    String.valueOf(optOnlineMode));
            props.setProperty("server-port",    String.valueOf(selectedServer.getConfig().getPort()));
            // Creating the directory first lets the write succeed for a server whose folder does
            // not exist yet.
            selectedServer.getServerDir().toFile().mkdirs();
            try (BufferedWriter w = Files.newBufferedWriter(propsPath)) {
                props.store(w, "Managed by Zyntra");
            }
            // The key is saved only after the properties write succeeds, because an IOException
            // jumps past this block to the log.
            if (optPlayitSecretKey != null) {
                selectedServer.getConfig().setPlayitSecretKey(optPlayitSecretKey.method_1882().trim());
                ServerManager.getInstance().saveServers();
            }
        } catch (IOException e) {
            ZyntraMod.LOGGER.warn("[Zyntra] Could not save server.properties: {}", e.getMessage());
        }
    }

    // ── Plugins sub-tab widgets ───────────────────────────────────────────────
    private void buildPluginsWidgets(int detailX, int detailW, int startY) {
        boolean isFabric = selectedServer.getConfig().getType() == ServerConfig.ServerType.FABRIC;
        // The same folder choice is made in renderPluginsPanel, so the button opens the folder
        // whose jars are listed.
        Path folderPath = selectedServer.getServerDir().resolve(isFabric ? "mods" : "plugins");
        // Open folder button
        method_37063(class_4185.method_46430(
            class_2561.method_43470("Open " + (isFabric ? "Mods" : "Plugins") + " Folder"), b -> {
            openFolder(folderPath);
        }).method_46434(detailX, startY + 4, 180, 18).method_46431());
        // Modrinth browser
        method_37063(class_4185.method_46430(class_2561.method_43470("Browse Modrinth"), b ->
            class_310.method_1551().method_1507(new ModrinthBrowserScreen(this, selectedServer))
        ).method_46434(detailX + 184, startY + 4, 120, 18).method_46431());
    }

    // ── Create server tab ─────────────────────────────────────────────────────
    private void buildCreateTab() {
        // The 280 px form is centered on the panel: its left edge is the panel center minus 140.
        int cx  = px + pw / 2 - 140;
        int cy  = py + HEADER_H + TABBAR_H + 14;
        int fw  = 280;
        int gap = 26;
        ZyntraConfig cfg = ZyntraConfig.getInstance();

        String name = createName != null ? createName.method_1882() : "My Server"; // typed before a rebuild
        // method_37063 returns the widget it was given, which lets the field be stored and
        // configured in one step.
        createName = method_37063(new class_342(field_22793, cx, cy, fw, 16, class_2561.method_43470("My Server")));
        createName.method_1852(name);
        createName.method_1880(32);
        cy += gap;

        // Port and RAM defaults come from ZyntraConfig only when the form is fresh; buildTopTabBar
        // nulls these fields on every tab click.
        String port = createPort != null ? createPort.method_1882() : String.valueOf(cfg.getDefaultPort());
        createPort = method_37063(new class_342(field_22793, cx, cy, fw, 16, class_2561.method_43470("25565")));
        createPort.method_1852(port);
        // Port and RAM fields allow 5 characters, so the largest value that can be typed is 99999.
        createPort.method_1880(5);
        cy += gap;

        String ram = createRam != null ? createRam.method_1882() : String.valueOf(cfg.getDefaultRam());
        createRam = method_37063(new class_342(field_22793, cx, cy, fw, 16, class_2561.method_43470("2048")));
        createRam.method_1852(ram);
        createRam.method_1880(5);
        cy += gap + 4;

        // Type cycle
        method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> {
            // Type and version selectors wrap the same way as the option selectors; TYPES follows
            // the enum's declaration order.
            selectedTypeIndex = (selectedTypeIndex-1+TYPES.length)%TYPES.length; method_25426();
        }).method_46434(cx, cy, 20, 16).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
            selectedTypeIndex = (selectedTypeIndex+1)%TYPES.length; method_25426();
        }).method_46434(cx+fw-20, cy, 20, 16).method_46431());
        cy += gap;

        // Version cycle
        method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> {
            selectedVersionIndex = (selectedVersionIndex-1+VERSIONS.size())%VERSIONS.size(); method_25426();
        }).method_46434(cx, cy, 20, 16).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
            selectedVersionIndex = (selectedVersionIndex+1)%VERSIONS.size(); method_25426();
        }).method_46434(cx+fw-20, cy, 20, 16).method_46431());
        cy += gap + 12;

        // Create button
        method_37063(class_4185.method_46430(
            class_2561.method_43470("Create Server").method_27694(s -> s.method_10977(class_124.field_1075)),
            b -> onCreateServer()
        ).method_46434(cx, cy, fw, 20).method_46431());
    }

    /**
     * Parses and clamps the form. A blank name becomes "My Server", a port outside 1024 to 65535
     * becomes 25565, and RAM under 512 becomes 512: "80" gives 25565, "256" gives 512. Non-numeric
     * input throws NumberFormatException, which is logged, and the form stays as it is.
     */
    private void onCreateServer() {
        try {
            String name    = createName.method_1882().trim();
            int    port    = Integer.parseInt(createPort.method_1882().trim());
            int    ram     = Integer.parseInt(createRam.method_1882().trim());
            String version = VERSIONS.get(selectedVersionIndex);
            ServerConfig.ServerType type = TYPES[selectedTypeIndex];
            if (name.isBlank()) name = "My Server";
            if (port < 1024 || port > 65535) port = 25565;
            if (ram < 512) ram = 512;
            ServerConfig cfg = ServerConfig.create(name, version, type, port, ram);
            // The EULA is accepted for every new server, which renderCreateTab states under the
            // form.
            cfg.setAcceptEula(true);
            cfg.setAutoTunnel(true); // Zyntra: tunnel toujours actif
            ServerManager.getInstance().createServer(cfg);
            // After creation the view switches to the server list, but selectedServer is left
            // unchanged.
            activeTab = Tab.SERVERS;
            method_25426();
        } catch (NumberFormatException e) {
            ZyntraMod.LOGGER.warn("[Zyntra] Invalid create-server form: {}", e.getMessage());
        }
    }

    // ── Settings tab ──────────────────────────────────────────────────────────
    private void buildSettingsTab() {
        // The settings content is centered as a 300 px column.
        int cx = px + pw / 2 - 150;
        int cy = py + HEADER_H + TABBAR_H + 24;
        int fw = 300;
        method_37063(class_4185.method_46430(class_2561.method_43470("Open Zyntra Data Folder"),
            b -> openFolder(ZyntraMod.DATA_DIR)).method_46434(cx, cy, fw, 18).method_46431());
    }

    // ── Render ────────────────────────────────────────────────────────────────

    // ── Invite popup state ─────────────────────────────────────────────────────

    private boolean showInvitePopup = false;

    /**
     * Draw order: page background, panel, header, tab bar, tab body, then super.method_25394, then
     * the invite popup and FeedbackPopup last so they overlay everything drawn before them.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Full-screen background
        ctx.method_25294(0, 0, field_22789, field_22790, C_BG);
        // Panel shadow
        ctx.method_25294(px-2, py-2, px+pw+2, py+ph+2, 0x44000000);
        ctx.method_25294(px, py, px+pw, py+ph, C_BG);
        // Accent top border
        ctx.method_25294(px, py, px+pw, py+1, C_ACCENT);

        drawHeader(ctx);
        drawTopTabHighlight(ctx);

        switch (activeTab) {
            case SERVERS  -> renderServersTab(ctx, mouseX, mouseY);
            case CREATE   -> renderCreateTab(ctx);
            case SETTINGS -> renderSettingsTab(ctx);
        }

        super.method_25394(ctx, mouseX, mouseY, delta);

        // Popup overlay (on top)
        if (showInvitePopup && selectedServer != null) {
            renderInvitePopup(ctx);
        }
        FeedbackPopup.render(ctx, class_310.method_1551());
    }

    /**
     * Uses the same centered 280x120 box as the buttons added in method_25426 and the hit test in
     * method_25402.
     */
    private void renderInvitePopup(class_332 ctx) {
        int popW = 280, popH = 120;
        int popX = (field_22789  - popW) / 2;
        int popY = (field_22790 - popH) / 2;

        // Dim background
        ctx.method_25294(0, 0, field_22789, field_22790, 0x88000000);

        // Popup border + background
        ctx.method_25294(popX, popY, popX+popW, popY+popH, C_PANEL);
        // Four 1 px fills draw the accent border: top, left, right, bottom.
        ctx.method_25294(popX, popY, popX+popW, popY+1, C_ACCENT);
        ctx.method_25294(popX, popY, popX+1, popY+popH, C_ACCENT);
        ctx.method_25294(popX+popW-1, popY, popX+popW, popY+popH, C_ACCENT);
        ctx.method_25294(popX, popY+popH-1, popX+popW, popY+popH, C_ACCENT);

        // Title
        ctx.method_27534(field_22793,
            class_2561.method_43470("Inviter des amis").method_27694(s -> s.method_10977(class_124.field_1075)),
            field_22789/2, popY+10, C_TEXT);

        // Instructions
        ctx.method_27534(field_22793,
            class_2561.method_43470("Adresse du serveur :"), field_22789/2, popY+28, C_MUTED);

        // Address box
        String addr = selectedServer.getConnectionAddress();
        // The address box is inset 10 px on each side, and the address text is centered on the
        // screen's horizontal midpoint.
        ctx.method_25294(popX+10, popY+38, popX+popW-10, popY+54, C_PANEL_ALT);
        ctx.method_27534(field_22793,
            class_2561.method_43470(addr).method_27694(s -> s.method_10977(class_124.field_1068)),
            field_22789/2, popY+42, C_TEXT);

        ctx.method_27534(field_22793,
            class_2561.method_43470("Partage cette adresse à tes amis !").method_27694(s -> s.method_10977(class_124.field_1080)),
            field_22789/2, popY+58, C_MUTED);
    }

    private void drawHeader(class_332 ctx) {
        ctx.method_25294(px, py, px+pw, py+HEADER_H, C_PANEL_ALT);
        // Accent left stripe
        ctx.method_25294(px+8, py+10, px+14, py+HEADER_H-10, C_ACCENT);
        ctx.method_25294(px+14, py+10, px+20, py+17, C_ACCENT2);
        // Zyntra branding
        ctx.method_51433(field_22793, "ZYNTRA", px+24, py+12, C_ACCENT, false);
        // Sub-label
        ctx.method_51433(field_22793, "by Example Labs",
            px+24 + field_22793.method_1727("ZYNTRA") + 6, py+14, C_MUTED, false);
        // Version badge
        String ver = "v" + ZyntraMod.VERSION;
        // The version text is right-aligned so it ends 24 px inside the panel's right edge, to the
        // left of the close button.
        ctx.method_51433(field_22793, ver, px+pw-24-field_22793.method_1727(ver), py+14, C_MUTED, false);
    }

    /**
     * Draws only the tab bar background and its 1 px bottom border; the tab buttons themselves
     * come from buildTopTabBar.
     */
    private void drawTopTabHighlight(class_332 ctx) {
        // Tab bar background with a subtle underline
        int tabBarY = py + HEADER_H;
        ctx.method_25294(px, tabBarY, px+pw, tabBarY+TABBAR_H, C_PANEL);
        ctx.method_25294(px, tabBarY+TABBAR_H-1, px+pw, tabBarY+TABBAR_H, C_BORDER);
    }

    private void renderServersTab(class_332 ctx, int mouseX, int mouseY) {
        int contentY = py + HEADER_H + TABBAR_H;
        int contentH = ph - HEADER_H - TABBAR_H;

        // ── Left: server list ──────────────────────────────────────────────────
        ctx.method_25294(px, contentY, px + SIDEBAR_W + 8, py + ph, C_PANEL_ALT);
        // Vertical divider
        ctx.method_25294(px + SIDEBAR_W + 8, contentY, px + SIDEBAR_W + 9, py + ph, C_BORDER);

        // "SERVERS" label
        ctx.method_51433(field_22793, "SERVERS", px + 8, contentY + 6, C_ACCENT, false);
        ctx.method_25294(px + 8, contentY + 16, px + SIDEBAR_W, contentY + 17, C_BORDER);

        // The list is fetched every frame, so created or deleted servers appear without a rebuild.
        List<ServerInstance> servers = ServerManager.getInstance().getServers();
        if (servers.isEmpty()) {
            ctx.method_51433(field_22793, "No servers yet.", px + 10, contentY + 28, C_MUTED, false);
            ctx.method_51433(field_22793, "Use '+ New Server'", px + 10, contentY + 42, C_MUTED, false);
        }

        int rowH   = 34;
        int startY = contentY + 22;
        for (int i = 0; i < servers.size(); i++) {
            ServerInstance s = servers.get(i);
            // Rows are 34 px tall from contentY + 22; with offset 0, row 2 is at contentY + 90. A
            // row is skipped if it starts above contentY + 16 or if it would run past the panel
            // bottom (rowY > py + ph - 34).
            int rowY = startY + i * rowH - serverScrollOffset;
            if (rowY < contentY + 16 || rowY > py + ph - rowH) continue;

            // Selection is compared by identity, so it stays on the same instance object.
            boolean isSel = s == selectedServer;
            // The hover area matches the click test in method_25402, so a highlighted row is the
            // one a click selects.
            boolean isHov = mouseX > px && mouseX < px + SIDEBAR_W + 8 && mouseY > rowY && mouseY < rowY + rowH;

            // Row background
            if (isSel) {
                ctx.method_25294(px + 1, rowY, px + SIDEBAR_W + 8, rowY + rowH, C_SELECTED);
            } else if (isHov) {
                ctx.method_25294(px + 1, rowY, px + SIDEBAR_W + 8, rowY + rowH, C_HOVER);
            }

            // Left accent bar when selected
            if (isSel) ctx.method_25294(px + 1, rowY, px + 3, rowY + rowH, C_ACCENT2);

            // Status dot
            ctx.method_25294(px + 8, rowY + 12, px + 12, rowY + 16, statusColor(s.getStatus()));

            // Server name
            ctx.method_51433(field_22793, s.getConfig().getName(), px + 16, rowY + 6,
                    isSel ? C_TEXT : C_MUTED, false);

            // Type + version
            ctx.method_51433(field_22793, s.getConfig().getType().name() + " " + s.getConfig().getMcVersion(),
                    px + 16, rowY + 19, C_MUTED, false);
        }

        // ── Right: detail panel ────────────────────────────────────────────────
        int detailX = px + SIDEBAR_W + 14;
        // Same detail bounds as buildServersTab.
        int detailW = pw - SIDEBAR_W - 20;

        if (selectedServer != null) {
            renderServerDetail(ctx, detailX, detailW, contentY, contentH);
        } else {
            ctx.method_27534(field_22793,
                    class_2561.method_43470("Select a server"),
                    detailX + detailW / 2, contentY + contentH / 2 - 5, C_MUTED);
        }
    }

    /**
     * Draws the title and status, info pills, tunnel address, sub-tab bar and the active
     * sub-panel, then the separator above the action bar.
     */
    private void renderServerDetail(class_332 ctx, int detailX, int detailW, int contentY, int contentH) {
        ServerInstance s = selectedServer;
        ServerConfig   c = s.getConfig();

        // Server title + status
        ctx.method_51433(field_22793, c.getName(), detailX, contentY + 4, C_TEXT, false);
        ctx.method_51433(field_22793, formatStatus(s.getStatus()),
                detailX + field_22793.method_1727(c.getName()) + 8, contentY + 5, statusColor(s.getStatus()), false);

        // Info pills
        int infoY = contentY + 18;
        int pillX = detailX;
        // Each pill is text width + 8 wide with 4 px between pills, and the tunnel text starts 8
        // px after the last one.
        for (String pill : new String[]{ c.getType().name(), c.getMcVersion(), ":" + c.getPort(), c.getRamMb() + "MB" }) {
            int w = field_22793.method_1727(pill) + 8;
            ctx.method_25294(pillX, infoY, pillX + w, infoY + 12, C_PANEL);
            ctx.method_51433(field_22793, pill, pillX + 4, infoY + 2, C_MUTED, false);
            pillX += w + 4;
        }

        // Tunnel address badge
        TunnelManager tunnel = s.getTunnel();
        if (s.isRunning()) {
            // The address is shown in green only when the tunnel exists and runs; otherwise a
            // yellow pending message appears, and nothing is shown while the server is stopped.
            String tunnelStatus = tunnel != null && tunnel.isRunning()
                    ? "🌐 " + s.getConnectionAddress()
                    : "Connexion tunnel...";
            int col = (tunnel != null && tunnel.isRunning()) ? C_GREEN : C_YELLOW;
            ctx.method_51433(field_22793, tunnelStatus, pillX + 8, infoY + 2, col, false);
        }

        // ── Sub-tab bar ──────────────────────────────────────────────────────
        int stabY = contentY + 32;
        ctx.method_25294(detailX, stabY, detailX + detailW, stabY + 24, C_PANEL);
        ctx.method_25294(detailX, stabY + 23, detailX + detailW, stabY + 24, C_BORDER);

        // Active sub-tab highlight
        int stX = detailX;
        // The underline uses the same 76 px pitch and 72 px width as the sub-tab buttons, so it
        // lands under the active one.
        for (ServerTab st : ServerTab.values()) {
            if (st == activeServerTab) {
                ctx.method_25294(stX, stabY + 22, stX + 72, stabY + 24, C_ACCENT);
            }
            stX += 76;
        }

        int subY = contentY + 56;
        int subH = contentH - 84;

        switch (activeServerTab) {
            case CONSOLE -> renderConsolePanel(ctx, detailX, detailW, subY, subH);
            case OPTIONS -> renderOptionsPanel(ctx, detailX, detailW, subY);
            case PLUGINS -> renderPluginsPanel(ctx, detailX, detailW, subY, subH);
        }

        // Bottom bar separator
        ctx.method_25294(detailX, py + ph - 28, detailX + detailW, py + ph - 27, C_BORDER);
    }

    private void renderConsolePanel(class_332 ctx, int dx, int dw, int startY, int consoleH) {
        ctx.method_25294(dx, startY, dx + dw, startY + consoleH, C_PANEL);
        // Panel title
        ctx.method_25294(dx, startY, dx + dw, startY + 1, C_ACCENT);
        ctx.method_51433(field_22793, "Console", dx + 4, startY + 4, C_ACCENT, false);

        List<String> lines = selectedServer.getLogLines();
        int lineH = 10;
        // Two rows of 10 px are kept for the title. With consoleH 472, maxLines = 45.
        int maxLines  = (consoleH - 20) / lineH;
        consoleScrollOffset = Math.min(consoleScrollOffset, Math.max(0, lines.size() - maxLines)); // up to the first line
        int startIdx  = Math.max(0, lines.size() - maxLines - consoleScrollOffset);
        int endIdx    = Math.min(lines.size(), startIdx + maxLines);

        for (int i = startIdx; i < endIdx; i++) {
            String line = lines.get(i);
            // Color by log level
            int lineColor = line.contains("ERROR") ? C_RED
                    : line.contains("WARN")  ? C_YELLOW
                    : line.contains("[Zyntra]") ? C_ACCENT
                    : C_TEXT;
            // Truncate long lines
            int maxW = dw - 12;
            // Chops one character at a time until the text fits in maxW - 6, then appends "...".
            // Stopping at length 1 keeps the loop from emptying the string.
            if (field_22793.method_1727(line) > maxW) {
                while (line.length() > 1 && field_22793.method_1727(line) > maxW - 6)
                    line = line.substring(0, line.length()-1);
                line += "...";
            }
            ctx.method_51433(field_22793, line, dx + 4, startY + 16 + (i - startIdx) * lineH, lineColor, false);
        }
    }

    private void renderOptionsPanel(class_332 ctx, int dx, int dw, int startY) {
        int cy = startY + 10;
        int gap = 24;

        drawLabel(ctx, "Max Players",   dx, cy + 14); cy += gap;
        drawLabel(ctx, "View Distance", dx, cy + 14); cy += gap;
        drawLabel(ctx, "Difficulty",    dx, cy + 14);
        ctx.method_27534(field_22793,
                class_2561.method_43470(DIFFICULTIES[optDifficultyIndex]),
                dx + 100 + 45, cy + 5, C_TEXT);
        cy += gap;

        drawLabel(ctx, "Gamemode",      dx, cy + 14);
        ctx.method_27534(field_22793,
                class_2561.method_43470(GAMEMODES[optGamemodeIndex]),
                dx + 100 + 45, cy + 5, C_TEXT);
        cy += gap;

        drawLabel(ctx, "Online Mode",   dx, cy + 14);
        ctx.method_51433(field_22793, optOnlineMode ? "Enabled" : "Disabled",
                dx + 100 + 4, cy + 5, optOnlineMode ? C_GREEN : C_RED, false);
        cy += gap + 10;

        drawLabel(ctx, "Playit Key",    dx, cy + 14);
        cy += gap;

        // ── Statut du tunnel Playit ─────────────────────────────────────
        TunnelManager tunnelForLabel = selectedServer.getTunnel();
        boolean labelHasKey = selectedServer.getConfig().getPlayitSecretKey() != null
                && !selectedServer.getConfig().getPlayitSecretKey().isBlank();
        String playitStatus;
        int playitColor;
        // Same priority as the button label in buildOptionsWidgets, so the label and status agree.
        if (labelHasKey) {
            playitStatus = "Connecté";
            playitColor = C_GREEN;
        } else if (tunnelForLabel != null && tunnelForLabel.getClaimUrl() != null) {
            playitStatus = "En attente de connexion";
            playitColor = C_YELLOW;
        } else if (selectedServer.isRunning()) {
            playitStatus = "Initialisation...";
            playitColor = C_YELLOW;
        } else {
            playitStatus = "Serveur arrêté";
            playitColor = C_MUTED;
        }
        drawLabel(ctx, "Playit.gg", dx, cy + 14);
        ctx.method_51433(field_22793, playitStatus, dx + 100 + 4, cy + 5, playitColor, false);
    }

    private void renderPluginsPanel(class_332 ctx, int dx, int dw, int startY, int contentH) {
        boolean isFabric = selectedServer.getConfig().getType() == ServerConfig.ServerType.FABRIC;
        String folderName = isFabric ? "mods" : "plugins";
        Path folderPath = selectedServer.getServerDir().resolve(folderName);

        ctx.method_51433(field_22793,
                "Installed " + (isFabric ? "mods" : "plugins") + ":",
                dx, startY + 26, C_MUTED, false);

        // A missing folder shows a hint and lists nothing, since Files.list would throw.
        if (!Files.exists(folderPath)) {
            ctx.method_51433(field_22793, "Start the server once to create the folder.",
                    dx, startY + 38, C_MUTED, false);
            return;
        }

        List<Path> jars;
        // Lists only the folder's top level, keeps names ending in ".jar", and sorts by path; a
        // listing failure shows the same message as an empty folder.
        try (Stream<Path> files = Files.list(folderPath)) {
            jars = files
                    .filter(p -> p.toString().endsWith(".jar"))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) { jars = List.of(); }

        if (jars.isEmpty()) {
            ctx.method_51433(field_22793, "None installed — drop .jar files into the folder.",
                    dx, startY + 38, C_MUTED, false);
            return;
        }

        // The offset is clamped here because the scroll handler has no upper bound: 12 jars give a
        // maximum offset of 11.
        pluginsScrollOffset = Math.min(pluginsScrollOffset, jars.size() - 1); // down to the last jar
        int rowH   = 14;
        int listY  = startY + 38;
        // 54 px are reserved above the list; with contentH 472, up to 29 rows are shown.
        int maxRows = (contentH - 54) / rowH;
        for (int i = pluginsScrollOffset; i < Math.min(jars.size(), pluginsScrollOffset + maxRows); i++) {
            // The anchored regex removes only a trailing ".jar".
            String name = jars.get(i).getFileName().toString().replaceAll("\\.jar$", "");
            int rowY = listY + (i - pluginsScrollOffset) * rowH;
            ctx.method_25294(dx, rowY, dx + dw, rowY + rowH - 1, C_PANEL);
            ctx.method_25294(dx, rowY, dx + 3, rowY + rowH - 1, C_ACCENT2);
            ctx.method_51433(field_22793, name, dx + 8, rowY + 2, C_TEXT, false);
        }
    }

    /**
     * Uses the same cx, cy and gap as buildCreateTab; drawLabel draws each label at cy + 2, above
     * its field.
     */
    private void renderCreateTab(class_332 ctx) {
        int cx  = px + pw / 2 - 140;
        int cy  = py + HEADER_H + TABBAR_H + 14;
        int gap = 26;

        ctx.method_51433(field_22793, "New Server", cx, cy - 10, C_ACCENT, false);

        drawLabel(ctx, "Server Name", cx, cy + 14); cy += gap;
        drawLabel(ctx, "Port",        cx, cy + 14); cy += gap;
        drawLabel(ctx, "RAM (MB)",    cx, cy + 14); cy += gap + 4;
        drawLabel(ctx, "Server Type", cx, cy + 14);
        ctx.method_27534(field_22793,
                class_2561.method_43470(TYPES[selectedTypeIndex].name()), cx + 140, cy + 5, C_TEXT);
        cy += gap;
        drawLabel(ctx, "MC Version", cx, cy + 14);
        ctx.method_27534(field_22793,
                class_2561.method_43470(VERSIONS.get(selectedVersionIndex)), cx + 140, cy + 5, C_TEXT);
        cy += gap + 8;

        ctx.method_51433(field_22793, "* Tunnel Zyntra activé automatiquement.", cx, cy + 6, C_GREEN, false);
        cy += 14;
        ctx.method_51433(field_22793, "* Creating accepts Mojang's EULA.", cx, cy + 6, C_MUTED, false);
    }

    private void renderSettingsTab(class_332 ctx) {
        int cx = px + pw / 2 - 150;
        // The heading starts 14 px above the button row added by buildSettingsTab.
        int cy = py + HEADER_H + TABBAR_H + 10;
        ctx.method_51433(field_22793, "Settings", cx, cy, C_ACCENT, false); cy += 20;
        ctx.method_51433(field_22793, "Data folder:", cx, cy, C_MUTED, false); cy += 14;
        ctx.method_51433(field_22793, ZyntraMod.DATA_DIR.toString(), cx, cy, C_TEXT, false);
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // FeedbackPopup gets the click first; if it handles it, nothing else sees the click.
        if (FeedbackPopup.mouseClicked(mouseX, mouseY, class_310.method_1551())) return true;
        // Clicking outside the popup closes it
        if (showInvitePopup) {
            int popW = 280, popH = 120;
            int popX = (field_22789-popW)/2, popY = (field_22790-popH)/2;
            // A click outside the popup box closes it and is consumed. A click inside falls
            // through, so the popup's buttons can receive it.
            if (mouseX < popX || mouseX > popX+popW || mouseY < popY || mouseY > popY+popH) {
                showInvitePopup = false;
                method_25426();
                return true;
            }
        }
        // Handle server list clicks
        if (activeTab == Tab.SERVERS) {
            // Uses the same row math as renderServersTab, including serverScrollOffset.
            int contentY = py + HEADER_H + TABBAR_H;
            List<ServerInstance> servers = ServerManager.getInstance().getServers();
            int rowH = 34;
            int startY = contentY + 22;
            for (int i = 0; i < servers.size(); i++) {
                int rowY = startY + i * rowH - serverScrollOffset;
                if (mouseX > px && mouseX < px + SIDEBAR_W + 8
                        && mouseY > rowY && mouseY < rowY + rowH) {
                    // Selecting a server resets the sub-tab, reloads options from file, sets both
                    // scroll offsets to 0 and closes the popup before rebuilding.
                    selectedServer = servers.get(i);
                    activeServerTab = ServerTab.CONSOLE;
                    optionsLoaded = false;
                    consoleScrollOffset = 0;
                    pluginsScrollOffset = 0;
                    showInvitePopup = false;
                    method_25426();
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double h, double v) {
        if (activeTab == Tab.SERVERS) {
            if (mouseX < px + SIDEBAR_W + 8) {
                // The offset stays between 0 and (count - 1) * 34, and one wheel notch moves it 10
                // px; with 5 servers the maximum is 136.
                serverScrollOffset = Math.max(0, Math.min((ServerManager.getInstance().getServers().size() - 1) * 34,
                        serverScrollOffset - (int)(v * 10)));
            } else if (activeServerTab == ServerTab.CONSOLE) {
                consoleScrollOffset = Math.max(0, consoleScrollOffset + (int) v); // up: older lines
            } else if (activeServerTab == ServerTab.PLUGINS) {
                // Scrolling down raises the row offset; renderPluginsPanel applies the upper
                // bound.
                pluginsScrollOffset = Math.max(0, pluginsScrollOffset - (int) v);
            }
        }
        // Always returns true, so scroll events never reach the parent class.
        return true;
    }

    /**
     * Closing returns to the screen passed to the constructor rather than to no screen.
     */
    @Override public void method_25419() { class_310.method_1551().method_1507(parent); }
    @Override public boolean method_25421() { return false; }

    /**
     * Left empty because method_25394 fills the full screen background itself.
     */
    @Override public void method_25420(class_332 ctx, int mX, int mY, float d) {}

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void openFolder(Path path) {
        // Creates the folder first, picks explorer, open or xdg-open from os.name (anything not
        // Windows or Mac falls through to xdg-open), and starts the process without waiting for
        // it.
        try {
            path.toFile().mkdirs();
            String os = System.getProperty("os.name","").toLowerCase();
            String cmd = os.contains("win") ? "explorer" : os.contains("mac") ? "open" : "xdg-open";
            new ProcessBuilder(cmd, path.toAbsolutePath().toString()).start();
        } catch (IOException e) {
            ZyntraMod.LOGGER.warn("[Zyntra] Cannot open folder: {}", e.getMessage());
        }
    }

    /**
     * y is the field row's y + 14, so the label lands 12 px above that.
     */
    private void drawLabel(class_332 ctx, String text, int x, int y) {
        // Draws label above the field row at y
        ctx.method_51433(field_22793, text, x, y - 12, C_MUTED, false);
    }

    /** Opens the connect screen via reflection, trying the known ConnectScreen class names. */
    private void connectToServer(class_310 mc, class_639 address, class_642 info) {
        // Candidates are tried in order; a class that does not load moves on to the next name.
        String[] candidates = {
            "net.minecraft.client.gui.screen.ConnectScreen",
            "net.minecraft.client.gui.screen.multiplayer.ConnectScreen",
            "net.minecraft.class_412" // its runtime (intermediary) name
        };
        for (String className : candidates) {
            try {
                Class<?> cls = Class.forName(className);
                for (Method m : cls.getDeclaredMethods()) {
                    // Takes the first static method with at least four parameters whose first
                    // parameter accepts this screen type and whose second accepts class_310.
                    if (!Modifier.isStatic(m.getModifiers())) continue;
                    Class<?>[] p = m.getParameterTypes();
                    if (p.length < 4) continue;
                    if (!class_437.class.isAssignableFrom(p[0])) continue;
                    if (!class_310.class.isAssignableFrom(p[1])) continue;
                    m.setAccessible(true);
                    // Build args: parent, mc, address, info, then defaults for remaining params
                    Object[] args = new Object[p.length];
                    args[0] = parent;
                    args[1] = mc;
                    args[2] = address;
                    args[3] = info;
                    for (int i = 4; i < p.length; i++) {
                        // Extra parameters get false if primitive and null otherwise.
                        args[i] = p[i].isPrimitive() ? false : null;
                    }
                    m.invoke(null, args);
                    return;
                }
            } catch (ClassNotFoundException ignored) {
            } catch (Exception e) {
                // Any failure other than a missing class, such as an invocation error, stops the
                // search after logging.
                ZyntraMod.LOGGER.error("[Zyntra] connectToServer réflexion échouée : {}", e.getMessage());
                return;
            }
        }
        // Reached when no candidate class loads or none has a matching method, and logs the host
        // and port to connect to by hand.
        ZyntraMod.LOGGER.error("[Zyntra] ConnectScreen introuvable. Connecte-toi manuellement à : {}", address.method_2952() + ":" + address.method_2954());
    }

    /**
     * Statuses not listed, including the stopped state, fall to the muted color.
     */
    private static int statusColor(ServerInstance.Status s) {
        return switch (s) {
            case RUNNING                          -> C_GREEN;
            case STARTING, STOPPING, DOWNLOADING  -> C_YELLOW;
            case ERROR                            -> C_RED;
            default                               -> C_MUTED;
        };
    }

    /**
     * The default branch shows "Stopped" for every status not named here.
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
