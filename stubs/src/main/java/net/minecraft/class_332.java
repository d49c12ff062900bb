// Stand-in for Minecraft 1.21.1's DrawContext (class_332): draws with Java2D onto the frame and keeps the strings drawn.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final Graphics2D g;
    private final List<String> strings = new ArrayList<>();

    public class_332(BufferedImage frame) {
        g = frame.createGraphics();
        g.setFont(class_327.FONT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** The strings drawn so far, in drawing order. */
    public List<String> strings() { return strings; }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawBorder */
    public void method_49601(int x, int y, int width, int height, int argb) {
        method_25294(x, y, x + width, y + 1, argb);
        method_25294(x, y + height - 1, x + width, y + height, argb);
        method_25294(x, y + 1, x + 1, y + height - 1, argb);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    /** drawCenteredTextWithShadow */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        String s = text.getString();
        method_51433(textRenderer, s, centerX - textRenderer.method_1727(s) / 2, y, colorOf(text, color), true);
    }

    /** drawText */
    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        // Strips § codes; the game's text renderer applies their colours and styles instead.
        String plain = class_327.plain(text);
        strings.add(plain);
        if ((color & 0xFC000000) == 0) color |= 0xFF000000; // text colours without alpha are opaque, as in the game
        g.setColor(new Color(color, true));
        // The shadow flag is ignored, so no shadow is drawn.
        g.drawString(plain, x, y + g.getFontMetrics().getAscent());
        return x + textRenderer.method_1727(plain);
    }

    private static int colorOf(class_2561 text, int color) {
        return text instanceof class_5250 m && m.style().color() != null ? m.style().color() : color;
    }
}
