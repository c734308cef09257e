package net.minecraft;

/** Stand-in for Minecraft's ButtonWidget: a label and its press action. */
public class class_4185 {
    private final class_2561 message;
    private final class_4241 onPress;

    private class_4185(class_2561 message, class_4241 onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    // builder
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    // getMessage
    public class_2561 method_25369() {
        return message;
    }

    // onPress
    public void method_25306() {
        onPress.onPress(this);
    }

    @Override
    public String toString() {
        return "button [" + message.getString() + "]";
    }

    /** Stand-in for ButtonWidget.PressAction. */
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Stand-in for ButtonWidget.Builder: the position is not kept, as nothing is drawn. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        // dimensions
        public class_7840 method_46434(int x, int y, int width, int height) {
            return this;
        }

        // build
        public class_4185 method_46431() {
            return new class_4185(message, onPress);
        }
    }
}
