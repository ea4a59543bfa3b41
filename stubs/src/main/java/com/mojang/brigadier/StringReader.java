// Stand-in for the host's Brigadier library: a cursor over a command line with typed reads.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.BuiltInErrors;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Unlike Brigadier's StringReader, this stub offers no skipWhitespace, readQuotedString, readLong
 * or readDouble, and implements no ImmutableStringReader, so callers that need them will not
 * compile against it.
 */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public int getTotalLength() { return string.length(); }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char peek(int offset) { return string.charAt(cursor + offset); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    public static boolean isAllowedNumber(char c) {
        return (c >= '0' && c <= '9') || c == '.' || c == '-';
    }

    public static boolean isQuotedStringStart(char c) {
        return c == '"' || c == '\'';
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
            || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readNumberText() {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String text = readNumberText();
        if (text.isEmpty()) throw BuiltInErrors.at(this, BuiltInErrors.EXPECTED_INT);
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw BuiltInErrors.at(this, BuiltInErrors.INVALID_INT, text);
        }
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String text = readNumberText();
        if (text.isEmpty()) throw BuiltInErrors.at(this, BuiltInErrors.EXPECTED_FLOAT);
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw BuiltInErrors.at(this, BuiltInErrors.INVALID_FLOAT, text);
        }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    /** Reads up to the closing {@code terminator}; the opening quote is already consumed. */
    public String readStringUntil(char terminator) throws CommandSyntaxException {
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != terminator && c != '\\') {
                    cursor--;
                    throw BuiltInErrors.at(this, BuiltInErrors.INVALID_ESCAPE, String.valueOf(c));
                }
                out.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == terminator) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw BuiltInErrors.at(this, BuiltInErrors.UNCLOSED_QUOTE);
    }

    /** A quoted string, or else an unquoted word. */
    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char c = peek();
        if (isQuotedStringStart(c)) {
            skip();
            return readStringUntil(c);
        }
        return readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String value = readString();
        if (value.isEmpty()) throw BuiltInErrors.at(this, BuiltInErrors.EXPECTED_BOOL);
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        cursor = start;
        throw BuiltInErrors.at(this, BuiltInErrors.INVALID_BOOL, value);
    }

    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) throw BuiltInErrors.at(this, BuiltInErrors.EXPECTED_SYMBOL, String.valueOf(c));
        skip();
    }
}
