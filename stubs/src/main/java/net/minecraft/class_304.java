// Stand-in for Minecraft 1.21.1's KeyBinding (class_304): a key press counts for every binding of that key.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.code = code;
        ALL.add(this);
    }

    /** wasPressed: consumes one press. */
    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** onKeyPressed */
    public static void method_1420(int code) {
        for (class_304 binding : ALL) {
            if (binding.code == code) {
                synchronized (binding) { binding.timesPressed++; }
            }
        }
    }
}
