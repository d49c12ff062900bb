// Stand-in for Minecraft 1.21.1's ServerPlayerEntity (class_3222).
package net.minecraft;

import java.util.UUID;

/**
 * Holds only a UUID, a name and the network handler.
 */
public class class_3222 {
    private final UUID uuid;
    private final String name;
    public class_3244 field_13987; // networkHandler

    public class_3222(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** getUuid */
    public UUID method_5667() { return uuid; }

    /** getName */
    public class_2561 method_5477() { return class_2561.method_43470(name); }
}
