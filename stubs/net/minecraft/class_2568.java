package net.minecraft;

/** Stand-in for Minecraft's HoverEvent: only SHOW_TEXT is used. */
public class class_2568 {
    private final class_5247<?> action;
    private final Object contents;

    public <T> class_2568(class_5247<T> action, T contents) {
        this.action = action;
        this.contents = contents;
    }

    // getValue: the contents when the action matches, else null
    @SuppressWarnings("unchecked")
    public <T> T method_10891(class_5247<T> action) {
        return this.action == action ? (T) contents : null;
    }

    /** Stand-in for HoverEvent.Action. */
    public static final class class_5247<T> {
        public static final class_5247<class_2561> field_24342 = new class_5247<>(); // SHOW_TEXT
    }
}
