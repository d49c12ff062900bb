// Stand-in for Minecraft 1.21.1's Formatting (class_124): the colours Zyntra uses.
package net.minecraft;

public enum class_124 {
    field_1060(0x55FF55), // GREEN
    field_1075(0x55FFFF), // AQUA
    field_1068(0xFFFFFF), // WHITE
    field_1080(0xAAAAAA); // GRAY

    final int rgb;

    class_124(int rgb) { this.rgb = rgb; }
}
