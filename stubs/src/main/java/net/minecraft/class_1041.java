// Stand-in for Minecraft 1.21.1's Window (class_1041): a 960x540 scaled window.
package net.minecraft;

public class class_1041 {
    /** getScaledWidth */
    public int method_4486() { return 960; }

    /** getScaledHeight */
    public int method_4502() { return 540; }
}
