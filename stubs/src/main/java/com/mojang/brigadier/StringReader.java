// Stand-in for Mojang's brigadier: StringReader, the cursor over a command's input text.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over a string; readers stop at the first character they don't accept. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    /** A copy of another reader, at the same cursor. */
    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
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

    /** The text from the cursor to the end. */
    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Whether at least {@code length} more characters are left. */
    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    /** The character at the cursor, without moving. */
    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            cursor++;
        }
    }

    /** Characters of an unquoted word: 0-9 A-Z a-z _ - . + */
    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Reads the longest run of unquoted characters, possibly empty. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    /** Reads a "double quoted" string; inside it, \\ and \" stand for \ and ". Empty input gives "". */
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) {
            return "";
        }
        if (peek() != '"') {
            throw new CommandSyntaxException("Expected quote to start a string", this);
        }
        skip();
        StringBuilder result = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == '"') {
                return result.toString();
            }
            if (c == '\\') {
                if (!canRead() || peek() != '\\' && peek() != '"') {
                    throw new CommandSyntaxException("Invalid escape sequence in quoted string", this);
                }
                c = read();
            }
            result.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string", this);
    }

    /** A quoted string if the next character is a quote, else an unquoted word. */
    public String readString() throws CommandSyntaxException {
        // Only double quotes start a quoted string here; brigadier's reader also accepts single
        // quotes.
        return canRead() && peek() == '"' ? readQuotedString() : readUnquotedString();
    }
}
