// Stand-in for Minecraft 1.21.1's Util (class_156): the operating system opens links by logging them.
package net.minecraft;

import org.slf4j.LoggerFactory;

public final class class_156 {
    private static final class_158 OS = new class_158();

    private class_156() {}

    /** getOperatingSystem */
    public static class_158 method_668() { return OS; }

    /** OperatingSystem */
    public static final class class_158 {
        /** open */
        public void method_670(String url) { LoggerFactory.getLogger("Minecraft").info("Opening link: {}", url); }
    }
}
