// Stand-in for Minecraft 1.21.1's TextRenderer (class_327): measures with the Java2D font that DrawContext draws with.
package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class class_327 {
    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    private static final FontMetrics METRICS =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(FONT);

    /** getWidth */
    public int method_1727(String text) { return METRICS.stringWidth(plain(text)); }

    /** The text without its § formatting codes. */
    static String plain(String text) { return text.replaceAll("§.", ""); }
}
