package net.minecraft;

/** Stand-in for Minecraft's Keyboard: only its clipboard, held in memory. */
public class class_309 {
    private String clipboard = "";

    // getClipboard: "" when empty, never null
    public String method_1460() {
        return clipboard;
    }

    // setClipboard
    public void method_1455(String text) {
        clipboard = text == null ? "" : text;
    }
}
