// Stand-in for Minecraft 1.21.1's PlayerManager (class_3324).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    /** getPlayerList */
    public List<class_3222> method_14571() { return players; }
}
