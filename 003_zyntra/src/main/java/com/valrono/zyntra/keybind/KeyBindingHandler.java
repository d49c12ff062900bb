package com.valrono.zyntra.keybind;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public class KeyBindingHandler {

    /**
     * Registered once, when this class is first initialized; Y is the default key.
     */
    public static final class_304 OPEN_DASHBOARD = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.zyntra.open",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_Y,
            "category.zyntra"
    ));

    /**
     * Calling this forces class initialization so the key exists before it is polled.
     */
    public static void register() {
        // Registration happens in the static initializer above; calling this loads the class
    }
}
