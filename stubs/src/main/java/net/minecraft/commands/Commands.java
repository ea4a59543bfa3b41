// Stand-in for Minecraft's Commands: the server's command dispatcher, the node builders, and running
// a typed command line with its errors sent back to the source.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Registers the vanilla commands the host offers: /time, /tick sprint and /stop. */
    public Commands() {
        dispatcher.register(literal("time").requires(s -> s.hasPermission(2))
            .then(literal("query").then(literal("daytime").executes(ctx -> {
                int t = (int) (ctx.getSource().getLevel().getDayTime() % 24000L);
                ctx.getSource().sendSuccess(() -> Component.literal("The time is " + t), false);
                return t;
            })))
            .then(literal("set").then(argument("time", IntegerArgumentType.integer(0)).executes(ctx -> {
                int t = IntegerArgumentType.getInteger(ctx, "time");
                for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) level.setDayTime(t);
                ctx.getSource().sendSuccess(() -> Component.literal("Set the time to " + t), true);
                return t;
            }))));
        dispatcher.register(literal("tick").requires(s -> s.hasPermission(3))
            .then(literal("sprint").then(argument("ticks", IntegerArgumentType.integer(1)).executes(ctx -> {
                int n = IntegerArgumentType.getInteger(ctx, "ticks");
                for (int i = 0; i < n; i++) ctx.getSource().getServer().tickServer(() -> true);
                ctx.getSource().sendSuccess(() -> Component.literal("Sprint completed with " + n + " ticks"), true);
                return 1;
            }))));
        dispatcher.register(literal("stop").requires(s -> s.hasPermission(4)).executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            ctx.getSource().getServer().halt();
            return 1;
        }));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line (a leading "/" is dropped); a syntax or runtime error goes to the source. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }
}
