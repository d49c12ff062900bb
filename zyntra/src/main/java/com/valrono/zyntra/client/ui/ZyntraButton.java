/*
 * A clickable widget labelled with a star and the mod name. It paints its own dark box and cyan
 * border, brighter when hovered, runs the Runnable given to its constructor on click, and supplies
 * a narration line.
 */
package com.valrono.zyntra.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

public class ZyntraButton extends class_339 {

    private final Runnable action;

    public ZyntraButton(int x, int y, int w, int h, Runnable action) {
        super(x, y, w, h, class_2561.method_43470("\u2726 Zyntra"));
        this.action = action;
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        boolean hovered = method_49606();
        int bg = hovered ? 0xFF1E293B : 0xFF111827;
        int border = hovered ? 0xFF22D3EE : 0xFF00D4FF;
        ctx.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, bg);
        ctx.method_49601(method_46426(), method_46427(), field_22758, field_22759, border);
        ctx.method_27534(
                class_310.method_1551().field_1772,
                method_25369(), method_46426() + field_22758 / 2, method_46427() + (field_22759 - 8) / 2, 0xFFFFFF);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) { action.run(); }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788,
                class_2561.method_43470("Open Zyntra Dashboard"));
    }
}
