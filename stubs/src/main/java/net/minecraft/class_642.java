// Stand-in for Minecraft 1.21.1's ServerInfo (class_642).
package net.minecraft;

public class class_642 {
    public final String field_3752; // name
    public final String field_3761; // address
    public final class_8678 type;

    public class_642(String name, String address, class_8678 type) {
        this.field_3752 = name;
        this.field_3761 = address;
        this.type = type;
    }

    /** ServerType */
    public enum class_8678 {
        field_45611 // OTHER
    }
}
