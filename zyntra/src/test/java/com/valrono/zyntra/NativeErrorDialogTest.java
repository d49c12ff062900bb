/*
 * Starts a child JVM in `error` mode with a code, title and body, then checks that the dialog
 * showed them and that the JVM exited with code 1. The dialog is closed by its button, by a window
 * close request, or is never drawn in headless mode.
 */
package com.valrono.zyntra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class NativeErrorDialogTest {

    @Test
    void showsTheCodeTitleAndBodyAndClosingEndsTheJvmWithCodeOne() throws Exception {
        for (String how : new String[] {"button", "window"}) {
            // Each run gets its own fresh home directory, created under the working directory.
            ChildJvm.Result r = ChildJvm.run(Files.createTempDirectory(Path.of(""), "home-"), "",
                    "error", "ZY-042", "Zyntra could not start", "Java 17 or newer is required.", how);
            assertEquals(1, r.exitCode(), r.output());
            // The first item in the `Shown` list is the window title, and the code, title and body
            // follow it.
            assertTrue(r.output().contains("Shown: [Error for Launching Zyntra Mod, ZY-042, Zyntra could not start, "
                    + "Java 17 or newer is required.]"), r.output());
        }
    }

    @Test
    void withNoWindowPossibleTheJvmStillEndsWithCodeOne() throws Exception {
        ChildJvm.Result r = ChildJvm.run(Files.createTempDirectory(Path.of(""), "home-"), "",
                "error", "ZY-042", "Zyntra could not start", "Java 17 or newer is required.", "headless");
        assertEquals(1, r.exitCode(), r.output());
    }
}
