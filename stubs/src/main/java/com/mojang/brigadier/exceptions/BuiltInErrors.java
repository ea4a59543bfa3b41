// Stand-in for the host's Brigadier library: the parser's own error messages.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;

public final class BuiltInErrors implements CommandExceptionType {
    /** The error kind of the built-in errors below and of plain-string errors. */
    public static final BuiltInErrors TYPE = new BuiltInErrors();

    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    public static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";
    public static final String EXPECTED_SEPARATOR = "Expected whitespace to end one argument, but found trailing data";
    public static final String EXPECTED_INT = "Expected integer";
    public static final String INVALID_INT = "Invalid integer '%s'";
    public static final String EXPECTED_FLOAT = "Expected float";
    public static final String INVALID_FLOAT = "Invalid float '%s'";
    public static final String EXPECTED_BOOL = "Expected boolean";
    public static final String INVALID_BOOL = "Invalid boolean, expected 'true' or 'false' but found '%s'";
    public static final String EXPECTED_START_QUOTE = "Expected quote to start a string";
    public static final String UNCLOSED_QUOTE = "Unclosed quoted string";
    public static final String INVALID_ESCAPE = "Invalid escape sequence '\\%s' in quoted string";
    public static final String EXPECTED_SYMBOL = "Expected '%s'";
    public static final String EXPECTED_LITERAL = "Expected literal %s";
    /** Filled with the kind (Integer, Float), the bound, then the value found. */
    public static final String TOO_LOW = "%s must not be less than %s, found %s";
    public static final String TOO_HIGH = "%s must not be more than %s, found %s";

    private BuiltInErrors() {
    }

    /** An error at the reader's cursor, its message formatted from {@code format} and {@code args}. */
    public static CommandSyntaxException at(StringReader reader, String format, Object... args) {
        String text = args.length == 0 ? format : String.format(format, args);
        return new CommandSyntaxException(TYPE, new LiteralMessage(text), reader.getString(), reader.getCursor());
    }
}
