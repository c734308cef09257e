// Stand-in for Mojang's Brigadier: StringReader, a cursor over the command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public void skip() {
        cursor++;
    }

    public int readInt() throws CommandSyntaxException {
        return (int) readNumber(false);
    }

    public long readLong() throws CommandSyntaxException {
        return readNumber(true);
    }

    // Takes the whole word up to the next space, so "abc" is reported as "Invalid integer 'abc'"
    private long readNumber(boolean isLong) throws CommandSyntaxException {
        String number = getRemaining().split(" ", 2)[0];
        try {
            long value = isLong ? Long.parseLong(number) : Integer.parseInt(number);
            cursor += number.length();
            return value;
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid " + (isLong ? "long" : "integer") + " '" + number + "'", this);
        }
    }
}
