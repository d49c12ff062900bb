/*
 * Checks the feedback popup on the dashboard. It plays the click sound once. A click on it opens
 * the feedback link and is not passed to the Delete button beneath it. It hides by itself after
 * ten seconds. The static block saves one stopped server, so a Delete button lies under the popup.
 */
package com.valrono.zyntra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrono.zyntra.server.ServerManager;

import org.junit.jupiter.api.Test;

class FeedbackPopupTest extends ModTest {
    private static final String CLICK_SOUND = "Playing sound minecraft:ui.button.click";

    static { // a stopped server, whose Delete button lies under the popup
        write(DATA.resolve("servers.json"), """
                [{"id":"ab12cd34","name":"Kept","mcVersion":"1.21.1","type":"PAPER","port":25566,
                  "ramMb":1024,"autoTunnel":false,"acceptEula":true,"extraJvmArgs":"","serverIp":""}]""");
    }

    @Test
    void popupShowsWithOneClickSoundAndAClickOnItOpensTheFormAndGoesNoFurther() throws Exception {
        openDashboard();
        awaitText("Zyntra Feedback");
        assertTrue(text().contains("Help shape future updates!") && text().contains("Click here"));
        cmd("click 100 130", "wait 600"); // select the server; the popup has slid in
        assertTrue(text().contains("✕ Supprimer"));
        // A split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // exact number of sound lines; one occurrence gives two parts.
        assertEquals(1, log().split(CLICK_SOUND, -1).length - 1, "the click sound plays once");

        cmd("click 830 485"); // on the popup, over Delete
        awaitLog("Opening link: https://feedback.example/form");
        assertFalse(text().contains("Zyntra Feedback"));
        assertEquals(1, ServerManager.getInstance().getServers().size(), "the click did not reach Delete");
    }

    @Test
    void popupHidesByItselfAfterTenSeconds() throws Exception {
        // Esc first, so openDashboard sends Tab twice and a new dashboard, with the popup showing
        // again, opens instead of one left open earlier.
        cmd("key 256");
        openDashboard();
        awaitText("Zyntra Feedback");
        // 10200 ms gives the ten-second popup a 200 ms margin.
        cmd("wait 10200");
        assertFalse(text().contains("Zyntra Feedback"));
    }
}
