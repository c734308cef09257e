package net.minecraft;

/** Stand-in for Minecraft's MutableText: a literal string and its style. */
public class class_5250 implements class_2561 {
    private final String text;
    private class_2583 style;

    class_5250(String text, class_2583 style) {
        this.text = text;
        this.style = style;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    // setStyle
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }
}
