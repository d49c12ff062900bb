package com.valrono.zyntra.keybind;

import com.valrono.zyntra.ZyntraMod;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;

/**
 * Handles key-bindings for Zyntra.
 *
 * Default key: Tab (double-press) OR configurable via Minecraft Controls screen.
 * The Controls menu lists this under the "Zyntra" category.
 */
public class KeyBindingHandler {

    /**
     * Null until register() runs. ZyntraClient reads it on every client tick.
     */
    public static class_304 OPEN_DASHBOARD;

    /**
     * Registers all KeyBindings with the Fabric KeyBinding API.
     * Called once during client init.
     */
    public static void register() {
        // The translation key and "Zyntra" category label this binding in the Controls screen. If
        // it is rebound there, ZyntraClient applies its double-press rule to the new key.
        OPEN_DASHBOARD = KeyBindingHelper.registerKeyBinding(new class_304(
                "zyntra.keybind.open_dashboard",                   // translation key
                class_3675.class_307.field_1668,                   // input type: keyboard key
                258,                                               // default: Tab (GLFW key code)
                "Zyntra"                                           // category label
        ));

        ZyntraMod.LOGGER.info("[Zyntra] Keybindings registered (default: Tab)");
    }
}
