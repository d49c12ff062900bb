// Stand-in for Minecraft 1.21.1's PositionedSoundInstance (class_1109).
package net.minecraft;

public record class_1109(class_2960 sound, float pitch) {
    /** master */
    public static class_1109 method_4758(class_2960 sound, float pitch) { return new class_1109(sound, pitch); }
}
