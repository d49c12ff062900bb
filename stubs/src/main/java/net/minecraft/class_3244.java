// Stand-in for Minecraft 1.21.1's ServerPlayNetworkHandler (class_3244): the server's end of a player's connection.
package net.minecraft;

import java.util.function.Consumer;

public class class_3244 {
    public final class_3222 field_14140; // player
    private final Consumer<class_2561> onDisconnect;

    public class_3244(class_3222 player, Consumer<class_2561> onDisconnect) {
        this.field_14140 = player;
        this.onDisconnect = onDisconnect;
        player.field_13987 = this;
    }

    /** disconnect */
    public void method_52396(class_2561 reason) { onDisconnect.accept(reason); }
}
