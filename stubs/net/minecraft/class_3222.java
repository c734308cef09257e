package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's ServerPlayerEntity: the player's UUID and name. */
public class class_3222 {
    private final UUID uuid;
    private final String name;

    public class_3222(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    // getUuid
    public UUID method_5667() {
        return uuid;
    }

    // getName
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
}
