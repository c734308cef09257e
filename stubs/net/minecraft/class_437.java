package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

/** Stand-in for Minecraft's Screen: its size, its widgets and the input it is handed. */
public abstract class class_437 {
    protected final class_2561 field_22785; // title
    public int field_22789; // width
    public int field_22790; // height
    protected class_327 field_22793; // textRenderer
    protected class_310 field_22787; // client
    private final List<Object> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    // init(client, width, height), called by the host on a new screen
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    // init
    protected void method_25426() {
    }

    // clearAndInit
    protected void method_41843() {
        children.clear();
        method_25426();
    }

    // addDrawableChild
    protected <T> T method_37063(T child) {
        children.add(child);
        return child;
    }

    // children
    public List<Object> method_25396() {
        return children;
    }

    // getTitle
    public class_2561 method_25440() {
        return field_22785;
    }

    // render: the widgets draw nothing in this stand-in; the launcher lists them
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    // renderBackground
    public void method_25420(class_332 context) {
    }

    // close
    public void method_25419() {
        field_22787.method_1507(null);
    }

    // shouldPause
    public boolean method_25421() {
        return true;
    }

    // tick
    public void method_25393() {
    }

    // mouseScrolled
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        return false;
    }

    // keyPressed: Escape closes the screen
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return false;
    }
}
