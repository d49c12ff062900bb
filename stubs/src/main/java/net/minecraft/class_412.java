// Stand-in for Minecraft 1.21.1's ConnectScreen (class_412): connecting to a server is only logged.
package net.minecraft;

import org.slf4j.LoggerFactory;

public final class class_412 {
    private class_412() {}

    /** connect(parent, client, address, info, quickPlay, cookieStorage) */
    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info,
                                    boolean quickPlay, Object cookieStorage) {
        LoggerFactory.getLogger("Minecraft").info("Connecting to {}:{}", address.method_2952(), address.method_2954());
    }
}
