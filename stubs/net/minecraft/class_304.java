package net.minecraft;

/** Stand-in for Minecraft's KeyBinding: a GLFW key code and a count of presses. */
public class class_304 {
    private final String translationKey;
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
    }

    // wasPressed: takes one queued press
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Called by the stand-in launcher when its key is pressed. */
    public void press() {
        timesPressed++;
    }

    public int getCode() {
        return code;
    }

    // getTranslationKey
    public String method_1431() {
        return translationKey;
    }
}
