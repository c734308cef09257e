package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Minecraft's CommandManager: the server's dispatcher and its builders. */
public class class_2170 {
    /**
     * This dispatcher starts empty, unlike the game's manager, which registers the vanilla
     * commands when it is constructed.
     */
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    // literal
    public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    // argument
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    // getDispatcher
    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    // executeWithPrefix: a syntax error or a failure is reported to the source
    public int method_44252(class_2168 source, String command) {
        try {
            return dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470("§c" + e.getMessage()));
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("§cAn unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }

    /** Stand-in for CommandManager.RegistrationEnvironment. */
    public enum class_5364 {
        field_25421 // INTEGRATED
    }
}
