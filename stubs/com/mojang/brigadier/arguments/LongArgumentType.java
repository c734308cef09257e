// Stand-in for Mojang's Brigadier: LongArgumentType, a long within [minimum, maximum].
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // As with readInt, the number here runs to the next space instead of stopping at the first
        // non-number character as Brigadier does.
        long result = reader.readLong();
        if (result < minimum || result > maximum) {
            reader.setCursor(start); // the error points at the number, as in Brigadier
            throw new CommandSyntaxException(result < minimum
                ? "Long must not be less than " + minimum + ", found " + result
                : "Long must not be more than " + maximum + ", found " + result, reader);
        }
        return result;
    }
}
