// Stand-in for Mojang's Brigadier: CommandDispatcher, the command tree and its parser.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Parses a line word by word down the tree and runs the command of the node it ends on. */
public class CommandDispatcher<S> {
    // Minecraft's wording of Brigadier's "Unknown command"
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) reader.skip(); // the space that ends the previous word
            // Only the first relevant node is tried: no node here has two argument children
            Iterator<CommandNode<S>> relevant = node.getRelevantNodes(reader).stream().filter(child -> child.canUse(source)).iterator();
            if (!relevant.hasNext()) {
                throw new CommandSyntaxException(node == root ? UNKNOWN : "Incorrect argument for command", reader);
            }
            node = relevant.next();
            node.parse(reader, arguments);
        }
        if (node.getCommand() == null) throw new CommandSyntaxException(UNKNOWN, reader);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
