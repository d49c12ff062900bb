// Stand-in for Minecraft 1.21.1's ClickableWidget (class_339): bounds, message, active, hover, focus and click.
package net.minecraft;

public abstract class class_339 {
    private final int x;
    private final int y;
    protected int field_22758; // width
    protected int field_22759; // height
    private final class_2561 message;
    public boolean field_22763 = true; // active
    private boolean hovered;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public class_2561 method_25369() { return message; }
    public boolean method_49606() { return hovered; }
    public boolean method_25370() { return focused; }
    public void method_25365(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    /** render */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        hovered = isMouseOver(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** mouseClicked: the left button on an active widget clicks it. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // There is no visible check and no click sound here, unlike Minecraft's ClickableWidget,
        // which also requires the widget to be visible and plays the button sound before onClick.
        if (!field_22763 || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        method_25348(mouseX, mouseY);
        return true;
    }

    /** onClick */
    public void method_25348(double mouseX, double mouseY) {}

    /** keyPressed */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; }

    /** charTyped */
    public boolean method_25400(char chr, int modifiers) { return false; }

    protected abstract void method_47399(class_6382 builder);
}
