// Stand-in for Minecraft's Commands: the server's command dispatcher, the node builders, and running
// a typed command line with its errors sent back to the source.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds one Brigadier dispatcher with a fixed set of commands and runs typed lines against it,
 * sending any error back to the source instead of throwing.
 */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Registers the vanilla commands the host offers: /time, /tick sprint, /summon, /setblock, /testforblock and /stop. */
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
                // Unlike Minecraft, which sprints over later server ticks and reports when it
                // finishes, this stub runs every tick inside the command before it replies.
                for (int i = 0; i < n; i++) ctx.getSource().getServer().tickServer(() -> true);
                ctx.getSource().sendSuccess(() -> Component.literal("Sprint completed with " + n + " ticks"), true);
                return 1;
            }))));
        dispatcher.register(literal("summon").requires(s -> s.hasPermission(2))
            .then(literal("zombie").then(argument("x", IntegerArgumentType.integer()).then(argument("y", IntegerArgumentType.integer())
                .then(argument("z", IntegerArgumentType.integer()).executes(ctx -> {
                    Zombie zombie = new Zombie(ctx.getSource().getLevel());
                    zombie.setPos(IntegerArgumentType.getInteger(ctx, "x") + 0.5, IntegerArgumentType.getInteger(ctx, "y"),
                        IntegerArgumentType.getInteger(ctx, "z") + 0.5);
                    ctx.getSource().getLevel().addFreshEntity(zombie);
                    ctx.getSource().sendSuccess(() -> Component.literal("Summoned new " + zombie.describe()), true);
                    return 1;
                }))))));
        dispatcher.register(literal("setblock").requires(s -> s.hasPermission(2))
            .then(argument("x", IntegerArgumentType.integer()).then(argument("y", IntegerArgumentType.integer())
                .then(argument("z", IntegerArgumentType.integer()).then(argument("block", StringArgumentType.greedyString()).executes(ctx -> {
                    BlockState state = parseBlockState(StringArgumentType.getString(ctx, "block"));
                    ctx.getSource().getLevel().setBlock(blockPos(ctx), state, Block.UPDATE_CLIENTS);
                    ctx.getSource().sendSuccess(() -> Component.literal("Changed the block at " + blockPos(ctx).toShortString()), true);
                    return 1;
                }))))));
        dispatcher.register(literal("testforblock").requires(s -> s.hasPermission(2))
            .then(argument("x", IntegerArgumentType.integer()).then(argument("y", IntegerArgumentType.integer())
                .then(argument("z", IntegerArgumentType.integer()).executes(ctx -> {
                    BlockState state = ctx.getSource().getLevel().getBlockState(blockPos(ctx));
                    ctx.getSource().sendSuccess(() -> Component.literal("The block at " + blockPos(ctx).toShortString() + " is " + state), false);
                    return 1;
                })))));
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

    private static BlockPos blockPos(CommandContext<CommandSourceStack> ctx) {
        return new BlockPos(IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "y"),
            IntegerArgumentType.getInteger(ctx, "z"));
    }

    /** Reads "namespace:path" or "path", with an optional "[layers=N]". */
    private static BlockState parseBlockState(String spec) throws CommandSyntaxException {
        int bracket = spec.indexOf('[');
        ResourceLocation id = ResourceLocation.tryParse(bracket < 0 ? spec : spec.substring(0, bracket));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) throw new CommandSyntaxException("Unknown block type '" + spec + "'");
        BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        if (bracket >= 0) {
            String prop = spec.substring(bracket + 1, spec.length() - 1);
            if (!prop.startsWith("layers=") || !state.hasProperty(SnowLayerBlock.LAYERS)) {
                throw new CommandSyntaxException("Unknown block property '" + prop + "'");
            }
            try {
                state = state.setValue(SnowLayerBlock.LAYERS, Integer.parseInt(prop.substring(7)));
            } catch (IllegalArgumentException e) {
                throw new CommandSyntaxException("Invalid value for layers: " + prop.substring(7));
            }
        }
        return state;
    }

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
