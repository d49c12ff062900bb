// Stand-in for Minecraft 1.21.1's NarrationPart (class_6381).
package net.minecraft;

public enum class_6381 {
    field_33788 // TITLE
}
