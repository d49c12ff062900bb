// Stand-in for Minecraft 1.21.1's Text (class_2561): only the members Zyntra calls.
package net.minecraft;

public interface class_2561 {
    String getString();

    /** literal */
    static class_5250 method_43470(String text) { return new class_5250(text, null); }

    /** translatable: resolved from assets/MODID/lang/en_us.json */
    static class_5250 method_43471(String key) { return new class_5250(null, key); }

    /** of */
    static class_2561 method_30163(String text) { return method_43470(text); }
}
