// Stand-in for Minecraft 1.21.1's Style (class_2583): only a colour.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 EMPTY = new class_2583(null);
    private final Integer color;

    private class_2583(Integer color) { this.color = color; }

    /** withColor */
    public class_2583 method_10977(class_124 formatting) { return new class_2583(formatting.rgb); }

    public Integer color() { return color; }
}
