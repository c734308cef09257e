// Stand-in for Mojang's Brigadier: CommandSyntaxException, a parse error with its place in the line.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    /** The message ends like Brigadier's: " at position 7: tunnel <--[HERE]" (at most 10 characters before). */
    public CommandSyntaxException(String message, StringReader reader) {
        super(message + " at position " + reader.getCursor() + ": " + (reader.getCursor() > 10 ? "..." : "")
            + reader.getString().substring(Math.max(0, reader.getCursor() - 10), reader.getCursor()) + "<--[HERE]");
    }
}
