package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

/**
 * Stand-in for Minecraft's ClientPlayNetworkHandler: a chat command goes to the client command
 * dispatcher when its first word is registered there, else to the integrated server.
 */
public class class_634 {
    private final CommandDispatcher<FabricClientCommandSource> clientCommands;
    private final class_1132 server;
    private final class_3222 player;

    public class_634(CommandDispatcher<FabricClientCommandSource> clientCommands, class_1132 server, class_3222 player) {
        this.clientCommands = clientCommands;
        this.server = server;
        this.player = player;
    }

    // sendChatCommand (without the leading '/')
    public void method_45730(String command) {
        if (clientCommands.getRoot().getChild(command.split(" ", 2)[0]) != null) {
            try {
                clientCommands.execute(command, new FabricClientCommandSource() {});
            } catch (CommandSyntaxException e) {
                class_310.method_1551().field_1724.method_7353(class_2561.method_43470("§c" + e.getMessage()), false);
            }
        } else {
            server.method_3734().method_44252(new class_2168(server, player), command);
        }
    }
}
