// Stand-in for the host's Brigadier library: a command line that could not be parsed or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    /** How many characters before the cursor {@link #getContext()} shows. */
    public static final int CONTEXT_AMOUNT = 10;

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    /** A plain error with no position in the input. */
    public CommandSyntaxException(String message) {
        this(BuiltInErrors.TYPE, new LiteralMessage(message), null, -1);
    }

    /** A plain error at {@code cursor} in {@code input}. */
    public CommandSyntaxException(String message, String input, int cursor) {
        this(BuiltInErrors.TYPE, new LiteralMessage(message), input, cursor);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString());
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, then where it happened when known: {@code <msg> at position <n>: <context>}. */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
    }

    /** Up to ten characters of input before the cursor, then {@code <--[HERE]}; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int end = Math.min(input.length(), cursor);
        StringBuilder out = new StringBuilder();
        if (end > CONTEXT_AMOUNT) out.append("...");
        out.append(input, Math.max(0, end - CONTEXT_AMOUNT), end);
        return out.append("<--[HERE]").toString();
    }

    public CommandExceptionType getType() {
        return type;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
