/*
 * Shows one timed popup in the bottom-right corner, with all state kept in static fields shared by
 * every caller. show arms it and restarts the clock unless it is already visible. render runs each
 * frame: it plays a sound once, slides the box in, draws three text lines and hides the popup
 * after ten seconds. mouseClicked opens a link and hides the popup when a click lands on the box.
 */
package com.valrono.zyntra.client.ui;

import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;

public class FeedbackPopup {

    private static long startTime = -1;
    private static boolean soundPlayed = false;
    private static boolean visible = false;

    public static void show() {
        if (visible) return;
        visible = true;
        soundPlayed = false;
        startTime = System.currentTimeMillis();
    }

    public static void render(class_332 ctx, class_310 client) {
        if (!visible) return;

        long elapsed = System.currentTimeMillis() - startTime;
        // After ten seconds the popup hides itself, and show can then arm it again.
        if (elapsed > 10000) {
            visible = false;
            return;
        }

        if (!soundPlayed) {
            client.method_1483().method_4873(class_1109.method_4758(
                class_3417.field_14561, 1.0f));
            soundPlayed = true;
        }

        int w = 180, h = 50;
        int pad = 10;
        // Example: 250 ms in gives slide 0.5, so x is screenW minus 95; from 500 ms on, x stays at
        // screenW minus 190.
        float slide = Math.min(elapsed / 500f, 1f);
        int screenW = client.method_22683().method_4486();
        int screenH = client.method_22683().method_4502();
        // Slides in from the right edge over the first 500 ms
        int x = (int)(screenW - (w + pad) * slide);
        int y = screenH - h - 30;

        ctx.method_25294(x, y, x + w, y + h, 0xCC202020);
        ctx.method_49601(x, y, w, h, 0xFF00C8FF);

        ctx.method_51433(client.field_1772, "Zyntra Feedback",
            x + 10, y + 8, 0xFFFFFF, false);
        ctx.method_51433(client.field_1772, "Help shape future updates!",
            x + 10, y + 22, 0xAAAAAA, false);
        ctx.method_51433(client.field_1772, "Click here",
            x + 10, y + 36, 0x00FFFF, false);
    }

    public static boolean mouseClicked(double mx, double my, class_310 client) {
        if (!visible) return false;
        int w = 180, h = 50;
        // The hit box matches the fully slid-in position, 10 px from the right and 30 px from the
        // bottom, with inclusive edges; returning true tells the caller the click was used.
        int x = client.method_22683().method_4486() - w - 10;
        int y = client.method_22683().method_4502() - h - 30;
        if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
            class_156.method_668().method_670("https://feedback.example/form");
            visible = false;
            return true;
        }
        return false;
    }
}
