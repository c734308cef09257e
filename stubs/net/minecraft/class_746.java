package net.minecraft;

import net.minecraft.client.main.Main;

/** Stand-in for Minecraft's ClientPlayerEntity: chat lines go to standard output. */
public class class_746 {
    public class_634 field_3944; // networkHandler

    public class_746(class_634 networkHandler) {
        this.field_3944 = networkHandler;
    }

    // sendMessage
    public void method_7353(class_2561 message, boolean overlay) {
        Main.print(message);
    }
}
