// Stand-in for Minecraft 1.21.1's ButtonWidget (class_4185) and its builder.
package net.minecraft;

public class class_4185 extends class_339 {
    /** PressAction */
    public interface class_4241 { void onPress(class_4185 button); }

    private final class_4241 onPress;

    private class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** builder */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) { onPress.onPress(this); }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        // Flat fills and a one-pixel border stand in for the game's textured button sprites.
        context.method_25294(x, y, x + field_22758, y + field_22759, field_22763 ? 0xFF3C3C3C : 0xFF242424);
        context.method_49601(x, y, field_22758, field_22759, method_49606() && field_22763 ? 0xFFFFFFFF : 0xFF000000);
        // Long labels are drawn centred without clipping; the game scrolls labels wider than the
        // button.
        context.method_27534(class_310.method_1551().field_1772, method_25369(), x + field_22758 / 2,
                y + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    protected void method_47399(class_6382 builder) { builder.method_37034(class_6381.field_33788, method_25369()); }

    /** Builder */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build */
        public class_4185 method_46431() { return new class_4185(x, y, width, height, message, onPress); }
    }
}
