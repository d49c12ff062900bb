package com.valrono.zyntra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Checks the launcher shown at start. After Play, clicked in this JVM, the client finishes
 * initializing and the window goes. Closing the window in a child JVM ends that start with exit
 * code 0 before the mod logs its initialization.
 */
class LauncherTest extends ModTest {

    @Test
    void playLetsTheGameStartAndTheWindowGoesOnceTheClientIsReady() throws Exception {
        assertTrue(log().contains("[Zyntra] Client initialized"), log());
        await("the launcher window to go", () -> !Swing.anyShowing());
    }

    @Test
    void closingTheLauncherEndsTheStart() throws Exception {
        ChildJvm.Result r = ChildJvm.run(Files.createTempDirectory(HOME, "child"), "", "close");
        assertEquals(0, r.exitCode(), r.output());
        assertFalse(r.output().contains("[Zyntra] Initialized successfully"), r.output());
    }
}
