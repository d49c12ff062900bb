// Stand-in for Minecraft 1.21.1's SoundManager (class_1144): logs each sound it is asked to play.
package net.minecraft;

import org.slf4j.LoggerFactory;

public class class_1144 {
    /** play */
    public void method_4873(class_1109 sound) {
        LoggerFactory.getLogger("Minecraft").info("Playing sound {} (pitch {})", sound.sound(), sound.pitch());
    }
}
