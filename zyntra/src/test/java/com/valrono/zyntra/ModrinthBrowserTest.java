/*
 * Runs the mod's Modrinth browser in a live client, reaching it from the dashboard and serving it
 * from a local StandInModrinth instance started once in the static block. Both servers and the
 * extra bad-checksum project are set up there before any test runs. The `browse` helper reaches
 * the browser for a server row, and `detail` goes on to search and open the first card. All tests
 * but one share the API, and they leave files in the server folders. The test that stops the API
 * has the highest `@Order`, so under `OrderAnnotation` it runs after every unannotated test.
 */
package com.valrono.zyntra;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.valrono.zyntra.gui.DashboardScreen;
import com.valrono.zyntra.gui.ModrinthBrowserScreen;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.modrinth.StandInModrinth;

/** The Modrinth browser as the dashboard opens it, against the stand-in API (its projects plus one with a false sha512). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModrinthBrowserTest extends ModTest {
    /**
     * Shared by every test in the class and never restarted, which is why stopping it is confined
     * to the last-ordered test.
     */
    static final StandInModrinth API;
    /**
     * The folders of the two servers written to servers.json below; installs are checked under
     * them.
     */
    static final Path FAB = DATA.resolve("servers/ab12cd34"), PAPER = DATA.resolve("servers/cd34ef56");

    static {
        // The path is absolute, so it resolves from the classpath root. If it is missing, `in` is
        // null and the resulting exception surfaces through the catch below.
        try (InputStream in = StandInModrinth.class.getResourceAsStream("/standin/modrinth/projects.json")) {
            JsonArray projects = JsonParser.parseString(new String(in.readAllBytes(), UTF_8)).getAsJsonArray();
            // Adds a project whose declared sha512 does not match its file, so
            // `aFileThatDoesNotMatchItsSha512IsNotWritten` has a download that fails its checksum
            // check.
            projects.add(JsonParser.parseString("""
                    {"id":"BADSUM05","slug":"bad-sum","title":"Bad Sum","author":"x","description":"Its file is not what it says.",
                     "body":"x","project_type":"mod","categories":[],"downloads":1,"follows":1,"date_modified":"2024-01-01T00:00:00Z",
                     "versions":[{"id":"BSV10000","name":"Bad Sum 1.0.0","version_number":"1.0.0","version_type":"release",
                       "date_published":"2024-01-01T00:00:00Z","loaders":["fabric"],"game_versions":["1.21.1"],
                       "files":[{"filename":"bad-sum-1.0.0.jar","primary":true,"content":"bytes","sha512":"%s"}]}]}"""
                    .formatted("0".repeat(128))));
            // The extended list goes to a temp file under HOME, so the bundled resource is left
            // unchanged.
            Path data = Files.writeString(Files.createTempFile(HOME, "projects", ".json"), projects.toString());
            // The base URL is read back from `apiUrl()` rather than built from the port argument
            // passed here.
            API = StandInModrinth.start(0, data);
            // Points the browser's requests at this server; it is set before any test opens the
            // browser.
            System.setProperty("zyntra.modrinth.api", API.apiUrl());
            // The order here fixes the dashboard rows: Fab (FABRIC) is row 0 and Pap (PAPER) is
            // row 1, which `browse(row, …)` relies on.
            write(DATA.resolve("servers.json"), """
                    [{"id":"ab12cd34","name":"Fab","mcVersion":"1.21.1","type":"FABRIC","port":25566,"ramMb":1024,
                      "autoTunnel":false,"acceptEula":true,"extraJvmArgs":"","serverIp":""},
                     {"id":"cd34ef56","name":"Pap","mcVersion":"1.21.1","type":"PAPER","port":25567,"ramMb":1024,
                      "autoTunnel":false,"acceptEula":true,"extraJvmArgs":"","serverIp":""}]""");
        } catch (Exception e) {
            // Any setup failure aborts class initialisation, so every test in the class fails
            // instead of running against a half-built API.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** From no screen: the dashboard (Tab twice), server row, its Mods/Plugins sub-tab, Browse Modrinth. */
    static void browse(int row, String subTab) throws Exception {
        while (screen() != null) cmd("key 256");
        // Escape (key 256) has already closed every screen, so the two Tab presses (key 258)
        // always start from the game.
        cmd("key 258", "key 258");
        await("the dashboard", () -> call(() -> screen() instanceof DashboardScreen));
        // Rows are 34 px apart from y = 130: row 0 is clicked at y 130 and row 1 at y 164.
        cmd("click 100 " + (130 + 34 * row));
        click(subTab);
        click("Browse Modrinth");
        // Fails here, not later, if the chain of clicks did not end in the browser.
        assertInstanceOf(ModrinthBrowserScreen.class, screen());
    }

    /** The browser of the row's server showing the detail of the first result for the query. */
    static void detail(int row, String subTab, String query, String title) throws Exception {
        browse(row, subTab);
        // Field 0 is the search box.
        fill(0, query);
        click("Search");
        awaitText(title);
        // The first result card sits at (200, 145) in the browser's layout.
        cmd("click 200 145"); // the first card
    }

    @Test
    void browseModrinthOpensTheBrowserForTheSelectedServerAndCloseReturnsToTheDashboard() throws Exception {
        // Each pass reopens the browser from no screen, then closes it once with the ✕ button and
        // once with Escape.
        for (String close : new String[] {"click", "key 256"}) {
            browse(0, "Mods");
            // The header names the row-0 server and its version, which shows the browser is bound
            // to the selected server.
            assertTrue(text().contains("Fab · 1.21.1"), text());
            if (close.equals("click")) click("✕");
            else cmd(close);
            assertInstanceOf(DashboardScreen.class, screen());
            assertTrue(text().contains("Installed mods:"), text()); // the same dashboard, on the server's Mods tab
        }
    }

    @Test
    void searchListsMatchesForTheServersVersionWithCountsNoMatchSaysSoAndBlankDoesNothing() throws Exception {
        browse(0, "Mods");
        fill(0, "path"); // Lantern Lights lights paths (1.21.1); Garden Paths is for 1.20.1 only
        click("Search");
        // Only the 1.21.1 match is counted.
        awaitText("1 results");
        String shown = text();
        // Counts are shown abbreviated with one decimal, as in 48.2K downloads and 1.2K follows.
        assertTrue(shown.contains("Lantern Lights") && shown.contains("48.2K ⬇") && shown.contains("1.2K ♥"), shown);
        assertFalse(shown.contains("Garden Paths"), shown);

        // A blank query must leave the previous results and their count untouched.
        fill(0, "");
        click("Search");
        assertTrue(text().contains("1 results") && text().contains("Lantern Lights"), text());

        fill(0, "shop"); // Sign Shop is a plugin for Paper and Spigot only
        // Enter (key 257) submits the search like the Search button does.
        cmd("key 257");
        awaitText("No results found.");
        assertFalse(text().contains("Lantern Lights") || text().contains("Sign Shop"), text());
    }

    @Test
    void clickingAResultShowsItAtOnceThenItsFullProjectWithTheDescription() throws Exception {
        detail(0, "Mods", "lantern", "Lantern Lights");
        // The breadcrumb is built from the clicked card, so it is there without waiting.
        assertTrue(text().contains("Search › Lantern Lights"), text());
        // The description only arrives with the full project, hence the wait.
        awaitText("Adds twelve hanging lanterns in different colours.");
    }

    @Test
    void allVersionsListsTheServersVersionsNewestFirstAndBackGoesToDetailThenSearch() throws Exception {
        detail(0, "Mods", "lantern", "Lantern Lights");
        click("All Versions");
        // Counts only versions for the server's game version, so 1.0.0 is left out.
        awaitText("2 versions available for MC 1.21.1");
        String shown = text();
        // Newest first: 1.2.0 must appear before 1.1.0.
        assertTrue(shown.indexOf("Lantern Lights 1.2.0") < shown.indexOf("Lantern Lights 1.1.0"), shown);
        assertFalse(shown.contains("Lantern Lights 1.0.0"), shown);
        // Back goes one level at a time: from versions to detail, then from detail to search.
        click("← Back");
        assertTrue(text().contains("Adds twelve hanging lanterns"), text());
        click("← Back"); // the search with its results (its status line still says "Loading versions...")
        assertTrue(text().contains("Hanging lanterns that light up paths") && text().contains("Search"), text());
    }

    @Test
    void installLatestSavesTheNewestCompatibleFileIntoMods() throws Exception {
        detail(0, "Mods", "lantern", "Lantern Lights");
        click("⬇ Install Latest");
        awaitText("✓ Installed: lantern-lights-fabric-1.2.0.jar");
        // The file names version, loader and game version, which proves the newest Fabric file for
        // 1.21.1 was written into mods/.
        assertEquals("stand-in jar: lantern-lights 1.2.0 fabric 1.21.1\n",
                Files.readString(FAB.resolve("mods/lantern-lights-fabric-1.2.0.jar")));
    }

    @Test
    void onAPaperServerPaperPluginsAreFoundAndGoIntoPluginsAndTheDashboardListsThem() throws Exception {
        // Row 1 is the Paper server, whose sub-tab is Plugins.
        browse(1, "Plugins");
        fill(0, "lantern"); // a Fabric mod
        click("Search");
        awaitText("No results found.");
        // Escape closes this browser, and `detail` then opens a fresh one.
        cmd("key 256");
        detail(1, "Plugins", "shop", "Sign Shop");
        click("⬇ Install Latest");
        awaitText("✓ Installed: sign-shop-2.1.0.jar");
        assertTrue(Files.exists(PAPER.resolve("plugins/sign-shop-2.1.0.jar")));
        // On a Paper server the install goes into plugins/, and no mods/ folder is created.
        assertFalse(Files.exists(PAPER.resolve("mods")));
        cmd("key 256");
        // After Escape the dashboard lists the new plugin.
        assertTrue(text().contains("sign-shop-2.1.0"), text());
    }

    @Test
    void clickingAVersionRowInstallsThatVersion() throws Exception {
        detail(0, "Mods", "lantern", "Lantern Lights");
        click("All Versions");
        awaitText("Lantern Lights 1.1.0");
        // The rows are newest first, so the second row at (200, 181) is 1.1.0.
        cmd("click 200 181"); // the second row
        awaitText("✓ Installed: lantern-lights-fabric-1.1.0.jar");
        assertEquals("stand-in jar: lantern-lights 1.1.0 fabric 1.21.1\n",
                Files.readString(FAB.resolve("mods/lantern-lights-fabric-1.1.0.jar")));
    }

    @Test
    void aModWithoutAVersionForTheServersLoaderAndVersionHasNothingToInstall() throws Exception {
        detail(0, "Mods", "sky", "Sky Maps"); // 1.21.1 for Forge only
        click("⬇ Install Latest");
        awaitText("No compatible version found.");
        click("All Versions");
        // The same version filter as the list leaves nothing for a Forge-only mod.
        awaitText("0 versions available for MC 1.21.1");
        assertFalse(Files.exists(FAB.resolve("mods/sky-maps-forge-0.9.0.jar")));
    }

    @Test
    void aFileThatDoesNotMatchItsSha512IsNotWritten() throws Exception {
        detail(0, "Mods", "bad sum", "Bad Sum");
        click("⬇ Install Latest");
        // The failure names the file whose checksum did not match.
        awaitText("✗ Failed: checksum mismatch for bad-sum-1.0.0.jar");
        assertFalse(Files.exists(FAB.resolve("mods/bad-sum-1.0.0.jar")));
    }

    @Test
    @Order(Integer.MAX_VALUE) // stops the stand-in API
    void anApiThatDoesNotAnswerShowsANetworkErrorOnInstallAndSearch() throws Exception {
        detail(0, "Mods", "lantern", "Lantern Lights");
        // Stopped after the detail is open, so both the install and the later search hit an API
        // that is gone.
        API.stop();
        click("⬇ Install Latest");
        // Only the prefix is checked, since the error detail after it can vary.
        awaitText("Network error: ");
        click("← Back");
        fill(0, "lantern");
        click("Search");
        awaitText("Network error: ");
        assertFalse(text().contains("Lantern Lights"), text());
    }
}
