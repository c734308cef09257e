package net.minecraft;

import java.io.PrintStream;

/**
 * Stand-in for Minecraft's DrawContext: nothing is drawn; each text call prints the string and
 * its position, for the launcher's "screen" line.
 */
public class class_332 {
    private final PrintStream out;

    public class_332(PrintStream out) {
        this.out = out;
    }

    // drawCenteredTextWithShadow
    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        out.println("  text " + centerX + "," + y + " (centered): " + text);
    }

    // drawTextWithShadow: returns the x after the text, at a fixed 6 px a character
    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        out.println("  text " + x + "," + y + ": " + text);
        return x + text.length() * 6;
    }

    // enableScissor
    public void method_44379(int x1, int y1, int x2, int y2) {
        out.println("  scissor " + x1 + "," + y1 + " to " + x2 + "," + y2);
    }

    // disableScissor
    public void method_44380() {
        out.println("  scissor off");
    }

    // fill
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }
}
