// Stand-in for Mojang's brigadier: CommandSyntaxException, the error for input that doesn't parse or
// matches no command.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/** A command error with a message and, when known, the input and the position it points at. */
public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    /** An error without a position. */
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = null;
        this.cursor = -1;
    }

    /** An error at the reader's cursor. */
    public CommandSyntaxException(String message, StringReader reader) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = reader.getString();
        this.cursor = reader.getCursor();
    }

    /** The message without the position. */
    public String getRawMessage() {
        return rawMessage;
    }

    /** The input, or null without a position. */
    public String getInput() {
        return input;
    }

    /** The position in the input, or -1. */
    public int getCursor() {
        return cursor;
    }

    /** The message, followed by the position and up to 10 characters of input before it. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int at = Math.min(cursor, input.length());
        int from = Math.max(0, at - 10);
        String before = (from > 0 ? "..." : "") + input.substring(from, at);
        return rawMessage + " at position " + cursor + ": " + before + "<--[HERE]";
    }
}
