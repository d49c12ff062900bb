package com.valrono.zyntra;

import com.valrono.zyntra.gui.DashboardScreen;
import com.valrono.zyntra.keybind.KeyBindingHandler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Client-side entry point.
 * Handles keybind ticking and opens the Dashboard screen.
 */
@Environment(EnvType.CLIENT)
public class ZyntraClient implements ClientModInitializer {

    // Double-tap detection
    private static long lastTabPress = 0L;
    private static int  tabPressCount = 0;
    private static final long DOUBLE_TAP_WINDOW = 400L; // ms

    @Override
    public void onInitializeClient() {
        ZyntraMod.LOGGER.info("[Zyntra] Client init...");

        KeyBindingHandler.register();

        // KeyBindingHandler.register() must come first, because this listener reads OPEN_DASHBOARD
        // on every tick.
        ClientTickEvents.END_CLIENT_TICK.register(this::handleKeyBindTick);
    }

    // ------------------------------------------------------------------
    // Key-press handling (double-tap Tab or custom key)
    // ------------------------------------------------------------------
    private void handleKeyBindTick(class_310 client) {
        // Runs after every client tick; nothing below happens unless OPEN_DASHBOARD.method_1436()
        // is true on this tick.
        if (!KeyBindingHandler.OPEN_DASHBOARD.method_1436()) return;

        long now = System.currentTimeMillis();

        // Another screen is open: a single press opens the dashboard on top of it.
        if (client.field_1755 != null && !(client.field_1755 instanceof DashboardScreen)) {
            // A single press opens the dashboard here. When a DashboardScreen is already open,
            // neither branch runs and the press is ignored.
            openDashboard(client);
            return;
        }

        // No screen open (in-game): require a double press
        if (client.field_1755 == null) {
            // A press within 400 ms of the previous one counts toward the double tap. Presses at
            // 1000 and 1300 ms open the dashboard. Presses at 1000 and 1500 ms restart the count
            // at 1.
            if (now - lastTabPress < DOUBLE_TAP_WINDOW) {
                tabPressCount++;
                if (tabPressCount >= 2) {
                    tabPressCount = 0;
                    openDashboard(client);
                }
            } else {
                tabPressCount = 1;
            }
            // This is updated on every in-game press, so the window is measured from the last
            // press, not the first.
            lastTabPress = now;
        }
    }

    public static void openDashboard(class_310 client) {
        // The current screen is captured now, before client.execute defers the switch, so the
        // dashboard gets the screen that was open when the key was pressed.
        class_437 returnScreen = client.field_1755;
        client.execute(() ->
                client.method_1507(new DashboardScreen(returnScreen))
        );
    }
}
