/*
 * Client-side setup for the mod: when the loader calls onInitializeClient, it tells the launcher
 * window the game is ready, registers key bindings, hooks a per-tick key check and wires the
 * handshake packets. The tick hook reads the OPEN_DASHBOARD binding and decides whether one press
 * or a double press opens DashboardScreen. The press timing is kept in static fields shared across
 * ticks. Network handlers reset ZyntraNetworking's client state on every join and disconnect.
 */
package com.valrono.zyntra;

import com.valrono.zyntra.gui.DashboardScreen;
import com.valrono.zyntra.gui.ZyntraLauncherWindow;
import com.valrono.zyntra.keybind.KeyBindingHandler;
import com.valrono.zyntra.networking.ZyntraNetworking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Zyntra
 * Environment Type: Client
 */

@Environment(EnvType.CLIENT)
public class ZyntraClient implements ClientModInitializer {
    /**
     * Epoch milliseconds of the last press counted while field_1755 was null; it starts at 0, so
     * the first press always falls outside the window.
     */
    private static long lastTabPress = 0;
    /**
     * Presses seen inside the current double-tap window; reset to 0 once the dashboard opens.
     */
    private static int tabPressCount = 0;
    private static final long DOUBLE_TAP_WINDOW = 400; // ms

    @Override
    public void onInitializeClient() {
        initClient();
    }

    private void initClient() {
        ZyntraMod.LOGGER.info("[Zyntra] Client init...");
        ZyntraLauncherWindow.notifyMinecraftReady();
        KeyBindingHandler.register();
        ClientTickEvents.END_CLIENT_TICK.register(this::handleKeyBindTick);
        registerNetworking();
        ZyntraMod.LOGGER.info("[Zyntra] Client initialized");
    }

    private static void registerNetworking() {
        ClientPlayNetworking.registerGlobalReceiver(ZyntraNetworking.HelloPayload.ID,
                (payload, ctx) -> ZyntraNetworking.handleHelloS2C(payload.data()));
        // A mod-sync packet is answered on the same connection with our own list from
        // buildModList.
        ClientPlayNetworking.registerGlobalReceiver(ZyntraNetworking.ModSyncPayload.ID,
                (payload, ctx) -> {
                    String ourMods = ZyntraNetworking.buildModList();
                    ctx.responseSender().sendPacket(new ZyntraNetworking.ModSyncPayload(ourMods));
                });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // State is cleared before the empty hello goes out, so nothing left from an earlier
            // server mixes with the new handshake.
            ZyntraNetworking.clearClientState();
            sender.sendPacket(new ZyntraNetworking.HelloPayload(""));
            ZyntraMod.LOGGER.info("[Zyntra] Sent hello to server.");
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ZyntraNetworking.clearClientState());
    }

    /**
     * Example with the 400 ms window: a press at 1000 sets the count to 1; a press at 1300 is 300
     * ms later, so the count reaches 2, resets to 0 and opens the dashboard; a press at 1900 is
     * 600 ms after 1300 and starts over at 1. When field_1755 already holds a DashboardScreen,
     * neither branch runs and lastTabPress is left alone.
     */
    private void handleKeyBindTick(net.minecraft.class_310 client) {
        if (!KeyBindingHandler.OPEN_DASHBOARD.method_1436()) return;
        long now = System.currentTimeMillis();

        // If a GUI screen is open, always allow opening dashboard on any tab press
        if (client.field_1755 != null && !(client.field_1755 instanceof DashboardScreen)) {
            openDashboard(client);
            return;
        }

        // If no screen is open, require double-tap for in-game only
        if (client.field_1755 == null) {
            if (now - lastTabPress < DOUBLE_TAP_WINDOW) {
                tabPressCount++;
                if (tabPressCount >= 2) {
                    tabPressCount = 0;
                    openDashboard(client);
                }
            } else {
                tabPressCount = 1;
            }
            // Updated on every press in this branch, so each gap is measured from the previous
            // press, not from the first one.
            lastTabPress = now;
        }
    }

    public static void openDashboard(net.minecraft.class_310 client) {
        // field_1755 is read now, before the deferred task runs, and handed to DashboardScreen as
        // the screen to return to.
        net.minecraft.class_437 returnScreen = client.field_1755;
        client.execute(() -> {
            client.method_1507(new DashboardScreen(returnScreen));
        });
    }
}
