// Stand-in for Minecraft 1.21.1's TextFieldWidget (class_342): text within a max length, typed into while focused.
package net.minecraft;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) text = text.substring(0, maxLength);
    }

    /** setText */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** getText */
    public String method_1882() { return text; }

    /** setPlaceholder */
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370() || chr < ' ' || chr == 127) return false;
        // This appends at the end only, since the stub has no cursor or selection, whereas
        // Minecraft's TextFieldWidget inserts at the cursor and replaces a selection.
        if (text.length() < maxLength) text += chr;
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Only Backspace is handled here, deleting the last character; Minecraft's TextFieldWidget
        // also handles Delete, the arrows, Home/End and the copy/paste shortcuts.
        if (!method_25370() || keyCode != 259) return false; // 259 = Backspace
        if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF000000);
        context.method_49601(x, y, field_22758, field_22759, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        boolean showPlaceholder = text.isEmpty() && !method_25370() && placeholder != null;
        context.method_51433(textRenderer, showPlaceholder ? placeholder.getString() : text,
                x + 4, y + (field_22759 - 8) / 2, showPlaceholder ? 0x707070 : 0xE0E0E0, true);
    }

    @Override
    protected void method_47399(class_6382 builder) { builder.method_37034(class_6381.field_33788, method_25369()); }
}
