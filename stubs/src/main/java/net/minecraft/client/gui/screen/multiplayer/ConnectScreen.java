// Stand-in for Minecraft 1.21.1's ConnectScreen: connecting to a server is only logged.
package net.minecraft.client.gui.screen.multiplayer;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;
import org.slf4j.LoggerFactory;

public final class ConnectScreen {
    private ConnectScreen() {}

    /** connect(parent, client, address, info, quickPlay, cookieStorage) */
    public static void connect(class_437 parent, class_310 client, class_639 address, class_642 info,
                               boolean quickPlay, Object cookieStorage) {
        LoggerFactory.getLogger("Minecraft").info("Connecting to {}:{}", address.method_2952(), address.method_2954());
    }
}
