package net.minecraft;

import com.mojang.brigadier.Message;

/** Stand-in for Minecraft's Text: a literal string with a style. */
public interface class_2561 extends Message {
    // literal
    static class_5250 method_43470(String text) {
        return new class_5250(text, class_2583.field_24360);
    }

    // getStyle
    class_2583 method_10866();
}
