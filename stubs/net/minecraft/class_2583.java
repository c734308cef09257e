/*
 * Unlike Minecraft's Style, this stub has no field-by-field equals, so styles compare by identity.
 */
package net.minecraft;

/** Stand-in for Minecraft's Style: only the click and hover events. */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null); // EMPTY

    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(class_2558 clickEvent, class_2568 hoverEvent) {
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    // withClickEvent
    public class_2583 method_10958(class_2558 event) {
        return new class_2583(event, hoverEvent);
    }

    // withHoverEvent
    public class_2583 method_10949(class_2568 event) {
        return new class_2583(clickEvent, event);
    }

    // getClickEvent
    public class_2558 method_10970() {
        return clickEvent;
    }

    // getHoverEvent
    public class_2568 method_10969() {
        return hoverEvent;
    }
}
