// Stand-in for Minecraft 1.21.1's DisconnectedScreen (class_419). Its constructor applies the client mixins
// that target it (@ModifyVariable on its arguments), as Mixin does in the game.
package net.minecraft;

import standin.Mixins;

/**
 * Esc still closes this screen through class_437, unlike the game's screen, which ignores Esc.
 */
public class class_419 extends class_437 {
    private final class_437 parent;
    private final class_2561 reason;

    public class_419(class_437 parent, class_2561 title, class_2561 reason) {
        this(Mixins.modifyArgs(class_419.class, new Object[] {parent, title, reason},
                class_437.class, class_2561.class, class_2561.class));
    }

    private class_419(Object[] args) {
        super((class_2561) args[1]);
        this.parent = (class_437) args[0];
        this.reason = (class_2561) args[2];
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to server list"),
                b -> class_310.method_1551().method_1507(parent))
                .method_46434(field_22789 / 2 - 100, field_22790 / 2 + 60, 200, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, title, field_22789 / 2, field_22790 / 2 - 50, 0xAAAAAA);
        int y = field_22790 / 2 - 30;
        // Breaks the reason only at newlines; the game also wraps long lines.
        for (String line : reason.getString().split("\n")) {
            context.method_27534(field_22793, class_2561.method_43470(line), field_22789 / 2, y, 0xFFFFFF);
            y += 10;
        }
    }
}
