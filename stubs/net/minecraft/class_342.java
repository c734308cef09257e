package net.minecraft;

/** Stand-in for Minecraft's TextFieldWidget: its text, kept to the maximum length. */
public class class_342 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
    }

    // setText
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    // setMaxLength
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    // setPlaceholder
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    // getText
    public String method_1882() {
        return text;
    }

    // tick (the caret blink; nothing to do here)
    public void method_1865() {
    }

    @Override
    public String toString() {
        return "text field [" + text + "]" + (text.isEmpty() && placeholder != null ? " placeholder " + placeholder.getString() : "");
    }
}
