// Stand-in for Minecraft 1.21.1's SoundEvents (class_3417): the sound Zyntra plays.
package net.minecraft;

public final class class_3417 {
    public static final class_2960 field_14561 = class_2960.method_60655("minecraft", "ui.button.click"); // UI_BUTTON_CLICK

    private class_3417() {}
}
