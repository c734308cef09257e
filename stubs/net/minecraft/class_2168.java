package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's ServerCommandSource: feedback and errors go to standard output. */
public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;

    public class_2168(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    // sendFeedback
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        Main.print(feedback.get());
    }

    // sendError
    public void method_9213(class_2561 message) {
        Main.print(message);
    }

    // getServer
    public MinecraftServer method_9211() {
        return server;
    }

    // getPlayer: null from the console
    public class_3222 method_44023() {
        return player;
    }
}
