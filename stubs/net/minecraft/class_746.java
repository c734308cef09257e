package net.minecraft;

import java.util.UUID;

import net.minecraft.client.main.Main;

/** Stand-in for Minecraft's ClientPlayerEntity: chat lines go to standard output. */
public class class_746 {
    public class_634 field_3944; // networkHandler
    private final UUID uuid;

    public class_746(class_634 networkHandler, UUID uuid) {
        this.field_3944 = networkHandler;
        this.uuid = uuid;
    }

    // getUuid
    public UUID method_5667() {
        return uuid;
    }

    // sendMessage
    public void method_7353(class_2561 message, boolean overlay) {
        Main.print(message);
    }
}
