/*
 * Before a client starts, shows the launcher window and blocks until the user decides. Anything
 * but Play, or an interrupt while waiting, ends the JVM at once with halt(0), which skips shutdown
 * hooks. Only after Play is LogTailInterceptor installed.
 */
package com.valrono.zyntra;

import com.valrono.zyntra.gui.ZyntraLauncherWindow;
import com.valrono.zyntra.util.LogTailInterceptor;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Zyntra
 * Environment Type: Pre-Launch
 */

public class ZyntraPreLaunch implements PreLaunchEntrypoint {

    @Override
    public void onPreLaunch() {
        if (net.fabricmc.loader.api.FabricLoader.getInstance().getEnvironmentType() != net.fabricmc.api.EnvType.CLIENT) {
            return;
        }
        try {
            boolean playClicked = ZyntraLauncherWindow.showAndWaitForPlay();
            if (!playClicked) {
                Runtime.getRuntime().halt(0);
            }
            LogTailInterceptor.install();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Runtime.getRuntime().halt(0);
        }
    }
}
