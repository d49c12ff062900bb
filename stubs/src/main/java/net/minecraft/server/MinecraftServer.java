// Stand-in for Minecraft 1.21.1's MinecraftServer: its player manager, and tasks run at once.
package net.minecraft.server;

import net.minecraft.class_3324;

public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();

    /** getPlayerManager */
    public class_3324 method_3760() { return playerManager; }

    public void execute(Runnable task) { task.run(); }
}
