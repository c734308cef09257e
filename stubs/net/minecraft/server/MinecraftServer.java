package net.minecraft.server;

import net.minecraft.class_2170;

/** Stand-in for Minecraft's server: its command manager and port. */
public abstract class MinecraftServer {
    private final class_2170 commandManager;

    protected MinecraftServer(class_2170 commandManager) {
        this.commandManager = commandManager;
    }

    // isDedicated
    public abstract boolean method_3816();

    // getServerPort
    public abstract int method_3756();

    // getCommandManager
    public class_2170 method_3734() {
        return commandManager;
    }
}
