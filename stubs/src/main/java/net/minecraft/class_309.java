// Stand-in for Minecraft 1.21.1's Keyboard (class_309): the clipboard keeps its text.
package net.minecraft;

import org.slf4j.LoggerFactory;

public class class_309 {
    private String clipboard = "";

    /** setClipboard */
    public void method_1455(String text) {
        clipboard = text;
        LoggerFactory.getLogger("Minecraft").info("Clipboard set to: {}", text);
    }

    /** getClipboard */
    public String method_1460() { return clipboard; }
}
