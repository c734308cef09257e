package net.minecraft;

/** Stand-in for Minecraft's ClickEvent. */
public class class_2558 {
    private final class_2559 action;
    private final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    // getAction
    public class_2559 method_10845() {
        return action;
    }

    // getValue
    public String method_10844() {
        return value;
    }

    /** Stand-in for ClickEvent.Action. */
    public enum class_2559 {
        /**
         * Only two actions are imitated; the game has others, such as run_command and open_url.
         */
        field_11745("suggest_command"),
        field_21462("copy_to_clipboard");

        private final String name;

        class_2559(String name) {
            this.name = name;
        }

        // getName
        public String method_10846() {
            return name;
        }
    }
}
