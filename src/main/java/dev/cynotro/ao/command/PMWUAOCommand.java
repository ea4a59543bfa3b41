/*
 * Registers the /pmwuao command tree and a replacement /time command, then handles each
 * subcommand. Handlers read or change shared server state: the overworld's dayTime (clock and
 * calendar), block-strength overrides, the loaded sounding, config toggles saved through
 * Config.SPEC, storm cycle trackers and DaylightCycleManager's static night fields. register must
 * run its steps in order: build the /pmwuao tree, strip the vanilla /time root node by reflection,
 * then register the new /time. Subcommands that change state require permission level 2. Read-only
 * subcommands have no requirement. Handlers return 1 (or a count) on success and 0 when refused.
 */
package dev.cynotro.ao.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import dev.cynotro.ao.Config;
import dev.cynotro.ao.PMWUAtmosphericOverhaul;
import dev.cynotro.ao.blockstrength.BlockStrengthOverrides;
import dev.cynotro.ao.cufield.CUFieldManager;
import dev.cynotro.ao.cycling.StormCycleManager;
import dev.cynotro.ao.cycling.StormCycleTracker;
import dev.cynotro.ao.daylight.DaylightCycleManager;
import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.cynotro.ao.sounding.SoundingData;
import dev.cynotro.ao.sounding.SoundingLevel;
import dev.protomanly.pmweather.config.ServerConfig;
import dev.protomanly.pmweather.seasons.SeasonHandler;
import dev.protomanly.pmweather.weather.Storm;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** /pmwuao time|sounding|status|cycles|toggle|night|block|calendar, plus the /time override. */
public class PMWUAOCommand {

    /**
     * Both /pmwuao time and the top-level /time share the same handlers, so clock parsing and tab
     * suggestions behave identically in the two places.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // greedyString takes the rest of the input, so a clock typed with a space such as "2:41
        // pm" arrives whole; parseClockMinutes strips the spaces. The calendar branch passes -1
        // when no year is given, and that sentinel cannot clash with a typed year because the year
        // argument's minimum is 0.
        dispatcher.register(Commands.literal("pmwuao")
            .then(Commands.literal("time")
                .executes(PMWUAOCommand::showTime)
                .then(Commands.literal("set")
                    .requires(src -> src.hasPermission(2))
                    .then(Commands.argument("clock", StringArgumentType.greedyString())
                        .suggests(PMWUAOCommand::suggestClock)
                        .executes(PMWUAOCommand::timeSet))))
            .then(Commands.literal("sounding")
                .executes(PMWUAOCommand::showSounding)
                .then(Commands.literal("analysis")
                    .executes(PMWUAOCommand::showSoundingAnalysis)))
            .then(Commands.literal("status")
                .executes(PMWUAOCommand::showStatus))
            .then(Commands.literal("cycles")
                .executes(PMWUAOCommand::showCycles))
            .then(Commands.literal("toggle")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("extended")
                    .executes(PMWUAOCommand::toggleDaylight))
                .then(Commands.literal("cycling")
                    .executes(PMWUAOCommand::toggleCycling)))
            .then(Commands.literal("night")
                .then(Commands.literal("speed")
                    .requires(src -> src.hasPermission(2))
                    .then(Commands.argument("value", IntegerArgumentType.integer(1, 4))
                        .executes(ctx -> nightSpeed(ctx, IntegerArgumentType.getInteger(ctx, "value")))))
                .then(Commands.literal("force")
                    .requires(src -> src.hasPermission(2))
                    .executes(PMWUAOCommand::nightForce)))
            .then(Commands.literal("block")
                .then(Commands.literal("getstrength")
                    .then(Commands.argument("block", ResourceLocationArgument.id())
                        .suggests((ctx, builder) ->
                            SharedSuggestionProvider.suggestResource(BuiltInRegistries.BLOCK.keySet(), builder))
                        .executes(PMWUAOCommand::getBlockStrength)))
                .then(Commands.literal("setstrength")
                    .requires(src -> src.hasPermission(2))
                    .then(Commands.literal("hand")
                        .then(Commands.argument("mph", FloatArgumentType.floatArg(0, 999))
                            .executes(PMWUAOCommand::setBlockStrengthFromHand)))
                    .then(Commands.argument("block", ResourceLocationArgument.id())
                        .suggests((ctx, builder) ->
                            SharedSuggestionProvider.suggestResource(BuiltInRegistries.BLOCK.keySet(), builder))
                        .then(Commands.argument("mph", FloatArgumentType.floatArg(0, 999))
                            .executes(PMWUAOCommand::setBlockStrength))))
                .then(Commands.literal("clearstrength")
                    .requires(src -> src.hasPermission(2))
                    .then(Commands.literal("hand")
                        .executes(PMWUAOCommand::clearBlockStrengthFromHand))
                    .then(Commands.argument("block", ResourceLocationArgument.id())
                        .suggests((ctx, builder) ->
                            SharedSuggestionProvider.suggestResource(BuiltInRegistries.BLOCK.keySet(), builder))
                        .executes(PMWUAOCommand::clearBlockStrength)))
                .then(Commands.literal("clearstrengths")
                    .requires(src -> src.hasPermission(2))
                    .executes(PMWUAOCommand::clearAllBlockStrengths))
                .then(Commands.literal("liststrengths")
                    .executes(PMWUAOCommand::listBlockStrengths)))
            .then(Commands.literal("calendar")
                .then(Commands.literal("getdate")
                    .executes(PMWUAOCommand::calendarGetDate))
                .then(Commands.literal("set")
                    .requires(src -> src.hasPermission(2))
                    .then(Commands.argument("month", IntegerArgumentType.integer(1, 12))
                        .then(Commands.argument("day", IntegerArgumentType.integer(1, 31))
                            .executes(ctx -> calendarSet(ctx, -1))  // -1 = current year
                            .then(Commands.argument("year", IntegerArgumentType.integer(0, 999999))
                                .executes(ctx -> calendarSet(ctx, IntegerArgumentType.getInteger(ctx, "year"))))))))
        );

        // Remove the vanilla /time node so only the override registered below is reachable.
        if (!removeVanillaCommand(dispatcher, "time")) {
            PMWUAtmosphericOverhaul.LOGGER.warn(
                "[CMD] Could not remove vanilla /time node — the safe override is still registered, "
                + "but vanilla /time set <ticks> may remain reachable.");
        }

        // This must come after removeVanillaCommand. Brigadier merges a newly added root child
        // into an existing node with the same name, so registering first would graft this override
        // onto the vanilla node and then removal would delete both.
        dispatcher.register(Commands.literal("time")
            .executes(PMWUAOCommand::showTime)
            .then(Commands.literal("set")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("clock", StringArgumentType.greedyString())
                    .suggests(PMWUAOCommand::suggestClock)
                    .executes(PMWUAOCommand::timeSet))));
    }

    /** Removes a root child by name from Brigadier's private node maps via reflection. */
    @SuppressWarnings("unchecked")
    private static boolean removeVanillaCommand(CommandDispatcher<CommandSourceStack> dispatcher, String name) {
        // Removal works only on direct children of the root. It reaches into CommandNode's private
        // maps because Brigadier offers no public way to remove a child.
        RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();
        boolean removed = false;
        // A node can be found through more than one of these maps, so the name is removed from
        // each one. A missing field is logged and the loop moves on to the next.
        for (String fieldName : new String[]{"children", "literals", "arguments"}) {
            try {
                Field f = CommandNode.class.getDeclaredField(fieldName);
                f.setAccessible(true);
                Object rawMap = f.get(root);
                if (rawMap instanceof Map<?, ?> map) {
                    // The result is true if any of the three maps held the name, so a partial
                    // removal still counts as removed.
                    if (((Map<String, ?>) map).remove(name) != null) {
                        removed = true;
                    }
                }
            } catch (ReflectiveOperationException e) {
                PMWUAtmosphericOverhaul.LOGGER.error(
                    "[CMD] Failed to access Brigadier field '{}': {}", fieldName, e.getMessage());
            }
        }
        // When this returns false, register logs a warning but still registers the override.
        return removed;
    }

    /**
     * The first 24 entries cover every on-the-hour time. The last three show the minutes form.
     * Every entry is accepted by parseClockMinutes.
     */
    private static final String[] CLOCK_SUGGESTIONS = {
        // On-the-hour
        "12am", "1am", "2am", "3am", "4am", "5am", "6am", "7am", "8am", "9am", "10am", "11am",
        "12pm", "1pm", "2pm", "3pm", "4pm", "5pm", "6pm", "7pm", "8pm", "9pm", "10pm", "11pm",
        // Examples with minutes
        "2:41pm", "5:29pm", "7:15am"
    };

    /**
     * The fixed list is filtered against what the player has typed so far. It is not built from
     * the current time.
     */
    private static CompletableFuture<Suggestions> suggestClock(CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(CLOCK_SUGGESTIONS, builder);
    }

    /** Parses "7am", "2:41pm", "12am", etc. into minutes-past-midnight (0-1439); -1 if invalid. */
    private static int parseClockMinutes(String input) {
        // Spaces are removed anywhere in the string, so "2 : 41 PM" and "2:41pm" parse the same
        // way.
        String s = input.trim().toLowerCase().replace(" ", "");
        boolean pm;
        // An am or pm suffix is required. A bare "14" or "14:00" returns -1, so 24-hour input is
        // always rejected.
        if (s.endsWith("am")) pm = false;
        else if (s.endsWith("pm")) pm = true;
        else return -1;
        // After the suffix is removed, "2:41pm" leaves body "2:41" and "12am" leaves body "12".
        String body = s.substring(0, s.length() - 2);
        int hour, minute = 0;
        try {
            int colon = body.indexOf(':');
            if (colon >= 0) {
                hour = Integer.parseInt(body.substring(0, colon));
                String mm = body.substring(colon + 1);
                // Minutes must be one or two digits, so "2:5pm" is read as 2:05pm. Three or more
                // digits, or nothing after the colon, is rejected before parseInt runs.
                if (mm.isEmpty() || mm.length() > 2) return -1;
                minute = Integer.parseInt(mm);
            } else {
                hour = Integer.parseInt(body);
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        // The hour must be 1 to 12, so "0am" and "13pm" are invalid. Minutes are limited to 0-59.
        if (hour < 1 || hour > 12 || minute < 0 || minute > 59) return -1;
        // 12am maps to hour 0 and 12pm stays 12. For example, "12am" gives 0, "12pm" gives 720,
        // and "2:41pm" gives 14*60+41 = 881.
        int hour24 = pm ? (hour == 12 ? 12 : hour + 12) : (hour == 12 ? 0 : hour);
        return hour24 * 60 + minute;
    }

    /**
     * Moves the clock to the requested time of day within the current midnight-to-midnight day, so
     * the date is kept. The time can move backward.
     */
    private static int timeSet(CommandContext<CommandSourceStack> ctx) {
        // Sets the overworld's clock, which showTime reads and the other dimensions follow, whatever
        // dimension the caller is in.
        ServerLevel level = ctx.getSource().getServer().overworld();
        // This is the raw text as typed; the error message echoes it back.
        String clock = StringArgumentType.getString(ctx, "clock");
        int minsOfDay = parseClockMinutes(clock);
        // Any parse failure ends the command here with result 0, before the world is touched.
        if (minsOfDay < 0) {
            ctx.getSource().sendFailure(Component.literal("Invalid time '" + clock + "'. Use a 12-hour clock from 12am to 11:59pm, e.g. 7am, 2:41pm, 11:59pm."));
            return 0;
        }
        // dayTime 0 is 6:00am, so the 24-hour clock is shifted back by 6 hours.
        int hour24 = minsOfDay / 60;
        // For 2:41pm, minsOfDay 881 gives hour24 14 and minute 41.
        int minute = minsOfDay % 60;
        // 1000 ticks per hour; minutes are rounded up to whole ticks.
        int hourTod = Math.floorMod(hour24 - 6, 24) * 1000;
        // Continuing 2:41pm: hourTod = floorMod(8, 24)*1000 = 8000, and minuteTicks = ceil(683.3)
        // = 684, so targetTod is 8684. For 12am, floorMod(-6, 24) gives 18000. 11:59pm gives 17000
        // + 984 = 17984, so targetTod always stays below 24000.
        int minuteTicks = (int) Math.ceil(minute * 1000.0 / 60.0);
        int targetTod = hourTod + minuteTicks;

        // Day k runs from dayTime 24000k-6000 (midnight) to 24000k+18000 (the next midnight). For
        // example, current 30000 gives k = floorDiv(36000, 24000) = 1.
        long current = level.getDayTime();
        long k = Math.floorDiv(current + 6000, 24000);
        long newDayTime;
        // With k = 1, a 3am target (21000) lands on 21000, earlier in the same day. A 2:41pm
        // target lands on 24000 + 8684 = 32684.
        if (targetTod >= 18000) {
            // Midnight to 6am — the start of PMW day k.
            newDayTime = (k - 1) * 24000L + targetTod;
        } else {
            // 6am to midnight.
            newDayTime = k * 24000L + targetTod;
        }
        // Never go negative (day 0 with an early-morning target).
        if (newDayTime < 0) newDayTime = k * 24000L + targetTod;

        // Computed before the change so the message can show a signed tick offset. For example,
        // going from 30000 to 21000 reports -9000.
        long delta = newDayTime - current;
        level.setDayTime(newDayTime);
        // Lambda needs a final copy — `newDayTime` is reassigned above,
        // so Java refuses to capture it directly.
        final long shown = newDayTime;
        ctx.getSource().sendSuccess(() -> Component.literal(
            String.format("Time set to %s (%s%d ticks; date unchanged).",
                ServerSoundingManager.getLocalTimeString(shown),
                delta >= 0 ? "+" : "", delta)), true);
        return 1;
    }

    /**
     * Reads the date from the caller's own level, not the overworld. dayTime and the configured
     * monthLength are shown next to it for checking.
     */
    private static int calendarGetDate(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        int month = SeasonHandler.getMonth(level);
        int dayInMonth = SeasonHandler.getDayInMonth(level);
        int year = SeasonHandler.getYear(level);
        String monthName = SeasonHandler.getMonthName(month);
        ctx.getSource().sendSuccess(() -> Component.literal(
            String.format("Calendar: %s %d, year %d  (monthLength=%d, dayTime=%d)",
                monthName, dayInMonth, year, ServerConfig.monthLength, level.getDayTime())), false);
        return 1;
    }

    /**
     * Moves the overworld clock to 12am at the start of the requested date. An explicitYear of -1
     * keeps the current year.
     */
    private static int calendarSet(CommandContext<CommandSourceStack> ctx, int explicitYear) {
        // The date lives in the overworld's clock, whatever dimension the caller is in.
        ServerLevel level = ctx.getSource().getServer().overworld();
        int month = IntegerArgumentType.getInteger(ctx, "month");   // 1-12
        int day = IntegerArgumentType.getInteger(ctx, "day");       // 1-31

        // Reject days past the configured month length.
        int monthLength = ServerConfig.monthLength;
        // The argument allows up to 31, so this is where shorter months are enforced. For example,
        // day 31 with monthLength 28 is refused. A monthLength of 0 or below refuses every day,
        // because day is at least 1.
        if (day > monthLength) {
            ctx.getSource().sendFailure(Component.literal(String.format(
                "Day %d exceeds monthLength=%d. Use a day between 1 and %d.",
                day, monthLength, monthLength)));
            return 0;
        }

        // Without an explicit year, the current year is read from the overworld, the same level
        // that is about to be changed.
        int year = explicitYear >= 0 ? explicitYear : SeasonHandler.getYear(level);

        // This is the zero-based day count since the start of year 0. With monthLength 30, year 1,
        // month 3, day 10: 360 + 60 + 9 = 429. The long arithmetic keeps year 999999 from
        // overflowing int.
        long pmwDay = (long) year * (monthLength * 12L)
                    + (long) (month - 1) * monthLength
                    + (long) (day - 1);
        // Under this formula, dayTime's first day corresponds to day 1 of month 5 in year 0. The
        // extra 18000 ticks is 12am under the 6am-at-zero offset. Continuing the example: (429 -
        // 120)*24000 + 18000 = 7434000.
        long targetDayTime = (pmwDay - monthLength * 4L) * 24000L + 18000L;
        // Reject dates before dayTime 0; no upper bound is needed since dayTime is a long.
        if (targetDayTime < 0) {
            ctx.getSource().sendFailure(Component.literal(
                "Target date is before the world's earliest representable day. Try a later year."));
            return 0;
        }
        // Unlike time set, this replaces both date and time of day. Any date in months 1-4 of year
        // 0 was refused above.
        level.setDayTime(targetDayTime);

        String monthName = SeasonHandler.getMonthName(month);
        ctx.getSource().sendSuccess(() -> Component.literal(
            String.format("Calendar set to %s %d, year %d  (dayTime=%d)",
                monthName, day, year, targetDayTime)), true);
        return 1;
    }

    /** Resolves the "block" argument to a registered Block, or null if it isn't registered. */
    private static Block resolveBlock(CommandContext<CommandSourceStack> ctx) {
        ResourceLocation rl = ResourceLocationArgument.getId(ctx, "block");
        // containsKey is checked first so an unregistered id yields null, rather than whatever get
        // returns for a missing key.
        return BuiltInRegistries.BLOCK.containsKey(rl) ? BuiltInRegistries.BLOCK.get(rl) : null;
    }

    /**
     * Reports the wind speed at which a block takes damage, with a label naming where the value
     * came from.
     */
    private static int getBlockStrength(CommandContext<CommandSourceStack> ctx) {
        ResourceLocation rl = ResourceLocationArgument.getId(ctx, "block");
        Block block = resolveBlock(ctx);
        if (block == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown block: " + rl));
            return 0;
        }
        // Prefer PMW's configured strength for this block; otherwise fall back to PMW's computed strength.
        ServerLevel level = ctx.getSource().getLevel();
        // A null blockStrengths map is treated like a missing entry. When there is no configured
        // entry, the value comes from Storm.getBlockStrength, with null passed as its third
        // argument.
        Float configured = (ServerConfig.blockStrengths != null) ? ServerConfig.blockStrengths.get(block) : null;
        float strength = (configured != null)
            ? configured
            : Storm.getBlockStrength(block, level, null);
        boolean isOverride = BlockStrengthOverrides.hasOverride(block);
        // The label checks BlockStrengthOverrides first, then whether a configured entry was
        // found. Otherwise it reads "PMW default".
        String source = isOverride ? "PMWU-AO override" : (configured != null ? "PMW config" : "PMW default");
        ctx.getSource().sendSuccess(() -> Component.literal(
            String.format("%s: damaged at %.0f MPH (%s)", block.getName().getString(), strength, source))
            .withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Sets a strength override for the block in the player's main hand. Console or command-block
     * sources are refused because there is no player.
     */
    private static int setBlockStrengthFromHand(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("Must be run by a player"));
            return 0;
        }
        ItemStack held = player.getMainHandItem();
        // Any non-block item is refused, and the message names what is held so the player can see
        // why.
        if (held.isEmpty() || !(held.getItem() instanceof BlockItem blockItem)) {
            ctx.getSource().sendFailure(Component.literal(
                "Main hand must hold a block (currently: "
                + (held.isEmpty() ? "empty" : held.getItem().getDescription().getString()) + ")"));
            return 0;
        }
        Block block = blockItem.getBlock();
        float mph = FloatArgumentType.getFloat(ctx, "mph");
        // mph has already been limited to 0-999 by the argument type. The message rounds it to a
        // whole number, so 45.6 shows as 46.
        BlockStrengthOverrides.set(block, mph);
        ctx.getSource().sendSuccess(() -> Component.literal(
            String.format("Set %s strength to %.0f MPH (override saved)",
                block.getName().getString(), mph))
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Same as the hand form, but the block comes from a registry id. An unknown id fails before
     * any override is written.
     */
    private static int setBlockStrength(CommandContext<CommandSourceStack> ctx) {
        Block block = resolveBlock(ctx);
        if (block == null) {
            ctx.getSource().sendFailure(Component.literal(
                "Unknown block: " + ResourceLocationArgument.getId(ctx, "block")));
            return 0;
        }
        float mph = FloatArgumentType.getFloat(ctx, "mph");
        BlockStrengthOverrides.set(block, mph);
        ctx.getSource().sendSuccess(() -> Component.literal(
            String.format("Set %s strength to %.0f MPH (override saved)",
                block.getName().getString(), mph))
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * The hand-held counterpart of clearBlockStrength, with the same player and block-item checks
     * as setBlockStrengthFromHand.
     */
    private static int clearBlockStrengthFromHand(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("Must be run by a player"));
            return 0;
        }
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty() || !(held.getItem() instanceof BlockItem blockItem)) {
            ctx.getSource().sendFailure(Component.literal(
                "Main hand must hold a block (currently: "
                + (held.isEmpty() ? "empty" : held.getItem().getDescription().getString()) + ")"));
            return 0;
        }
        Block block = blockItem.getBlock();
        // clear reports whether an override existed. That value decides both the message and the
        // command result.
        boolean had = BlockStrengthOverrides.clear(block);
        if (had) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                "Cleared override for " + block.getName().getString())
                .withStyle(ChatFormatting.GREEN), true);
        } else {
            ctx.getSource().sendFailure(Component.literal(
                "No override set for " + block.getName().getString()));
        }
        // Result 0 means nothing was removed, so a command-block chain can tell a no-op from a
        // real clear.
        return had ? 1 : 0;
    }

    /**
     * Clears one override by registry id. Configured or computed strengths for that block are left
     * as they are.
     */
    private static int clearBlockStrength(CommandContext<CommandSourceStack> ctx) {
        Block block = resolveBlock(ctx);
        if (block == null) {
            ctx.getSource().sendFailure(Component.literal(
                "Unknown block: " + ResourceLocationArgument.getId(ctx, "block")));
            return 0;
        }
        boolean had = BlockStrengthOverrides.clear(block);
        if (had) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                "Cleared override for " + block.getName().getString())
                .withStyle(ChatFormatting.GREEN), true);
        } else {
            ctx.getSource().sendFailure(Component.literal(
                "No override set for " + block.getName().getString()));
        }
        return had ? 1 : 0;
    }

    private static int clearAllBlockStrengths(CommandContext<CommandSourceStack> ctx) {
        Map<Block, Float> all = BlockStrengthOverrides.getAllOverrides();
        // The size is read before clearAll so the message and result report how many existed, not
        // what remains.
        int n = all.size();
        BlockStrengthOverrides.clearAll();
        ctx.getSource().sendSuccess(() -> Component.literal(
            "Cleared " + n + " block-strength override(s)")
            .withStyle(ChatFormatting.GREEN), true);
        // Returns the removed count, so clearing an empty set yields 0.
        return n;
    }

    /**
     * Lists every override as registry id and rounded MPH, one chat line each, in the map's
     * iteration order.
     */
    private static int listBlockStrengths(CommandContext<CommandSourceStack> ctx) {
        Map<Block, Float> all = BlockStrengthOverrides.getAllOverrides();
        if (all.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                "No overrides set.").withStyle(ChatFormatting.GRAY), false);
            // An empty list returns 0, otherwise the count, so the result matches the number of
            // lines after the header.
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(
            "PMWU-AO block-strength overrides (" + all.size() + ")")
            .withStyle(ChatFormatting.YELLOW), false);
        all.forEach((block, mph) -> {
            ResourceLocation rl = BuiltInRegistries.BLOCK.getKey(block);
            ctx.getSource().sendSuccess(() -> Component.literal(
                String.format("  %s — %.0f MPH", rl, mph))
                .withStyle(ChatFormatting.GRAY), false);
        });
        return all.size();
    }

    /**
     * Always reads the overworld clock, so the reply is the same from any dimension. Both the
     * formatted local time and the raw ticks are shown.
     */
    private static int showTime(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        long dayTime = server.overworld().getDayTime();
        String localTime = ServerSoundingManager.getLocalTimeString(dayTime);

        ctx.getSource().sendSuccess(() -> Component.literal("In-game time: " + localTime)
            .withStyle(ChatFormatting.YELLOW), false);
        ctx.getSource().sendSuccess(() -> Component.literal("dayTime ticks: " + dayTime)
            .withStyle(ChatFormatting.GRAY), false);

        return 1;
    }

    /**
     * Summarises the loaded sounding: active UTC hour, risk, source file, peak hour and whether
     * the spawn window is open at this moment.
     */
    private static int showSounding(CommandContext<CommandSourceStack> ctx) {
        SoundingData current = ServerSoundingManager.getCurrentSounding();
        ServerSoundingManager.RiskCategory risk = ServerSoundingManager.getCurrentRisk();

        // Before any sounding loads, only the grey notice is sent and the result is 0.
        if (current == null) {
            ctx.getSource().sendSuccess(() -> Component.literal("No sounding loaded yet")
                .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        MinecraftServer server = ctx.getSource().getServer();
        long dayTime = server.overworld().getDayTime();
        String localTime = ServerSoundingManager.getLocalTimeString(dayTime);
        // The active sounding hour comes from the same overworld dayTime as the local time, so the
        // two lines agree.
        int activeUtc = ServerSoundingManager.dayTimeToUtcHour(dayTime);

        ctx.getSource().sendSuccess(() -> Component.literal("In-game time: " + localTime
            + " | active sounding: " + String.format("%02dz", activeUtc))
            .withStyle(ChatFormatting.YELLOW), false);
        ctx.getSource().sendSuccess(() -> Component.literal("Risk: "
            + (risk != null ? risk.getFolderName() : "?"))
            .withStyle(ChatFormatting.AQUA), false);

        // Add sounding file info
        String sourceFile = current.getSourceFileName();
        String eventDay = current.getSourceFolder();
        if (sourceFile != null) {
            ctx.getSource().sendSuccess(() -> Component.literal("File: " + sourceFile)
                .withStyle(ChatFormatting.WHITE), false);
        }
        int peakUtc = ServerSoundingManager.getPeakUtcHour();
        long peakDT = ServerSoundingManager.getPeakDayTime();
        boolean inWindow = CUFieldManager.isInSpawnWindow(dayTime);
        // A negative peak hour means no peak is known, and it is shown as "unknown" instead of a
        // formatted hour.
        String peakStr = peakUtc >= 0
            ? String.format("%02dz (%s)", peakUtc, ServerSoundingManager.getLocalTimeString(peakDT))
            : "unknown";
        ctx.getSource().sendSuccess(() -> Component.literal("Peak sounding: " + peakStr
            + " | Spawn window: ").append(Component.literal(inWindow ? "OPEN" : "CLOSED")
            .withStyle(inWindow ? ChatFormatting.GREEN : ChatFormatting.RED)), false);
        // Event-day text is skipped when it is null or empty, while the file line only needs a
        // non-null name.
        if (eventDay != null && !eventDay.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("Event day: " + eventDay)
                .withStyle(ChatFormatting.GRAY), false);
        }

        return 1;
    }

    private static int showSoundingAnalysis(CommandContext<CommandSourceStack> ctx) {
        Component analysis = buildSoundingAnalysis(ctx.getSource().getServer());
        // A null here covers both a missing sounding and a sounding without computed indices. The
        // player sees the same notice for either.
        if (analysis == null) {
            ctx.getSource().sendSuccess(() -> Component.literal("No sounding loaded yet")
                .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(() -> analysis, false);
        return 1;
    }

    /**
     * Builds the full CAPE/CIN, helicity, shear, and parcel-level analysis
     * section for {@code /pmwuao sounding analysis}. Returns null if no sounding is
     * loaded yet.
     */
    public static Component buildSoundingAnalysis(MinecraftServer server) {
        // Public so the analysis can be built outside this command. Callers must handle null.
        SoundingData current = ServerSoundingManager.getCurrentSounding();
        if (current == null) return null;
        SoundingData.Indices idx = current.getIndices();
        // Without indices no section can be filled, so the whole report is dropped rather than
        // sent half-built.
        if (idx == null) return null;

        long dayTime = server.overworld().getDayTime();
        int activeUtc = ServerSoundingManager.dayTimeToUtcHour(dayTime);
        ServerSoundingManager.RiskCategory risk = ServerSoundingManager.getCurrentRisk();

        MutableComponent out = Component.literal(
            String.format("=== Sounding Analysis (%02dz, risk %s) ===",
                activeUtc, risk != null ? risk.getFolderName() : "?"))
            .withStyle(ChatFormatting.YELLOW);

        // The header helper and key-value helper each start with a newline, so every appended part
        // begins its own chat line inside one component.
        Function<String, MutableComponent> headerLine =
            (label) -> Component.literal("\n" + label)
                .withStyle(ChatFormatting.GOLD);
        BiFunction<String, String, MutableComponent> kv =
            (k, v) -> Component.literal("\n  " + k + ": ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(v)
                    .withStyle(ChatFormatting.WHITE));

        if (current.getSourceFileName() != null) {
            out.append(kv.apply("File", current.getSourceFileName()));
        }

        // Surface-layer sample (level 0)
        List<SoundingLevel> levels = current.getLevels();
        if (levels != null && !levels.isEmpty()) {
            // Only the first level is treated as the surface. An empty or null level list skips
            // the whole Surface section.
            SoundingLevel sfc = levels.get(0);
            out.append(headerLine.apply("Surface:"));
            // Celsius is converted with C*9/5+32, so 20 °C shows as 68.0 °F.
            out.append(kv.apply("Temperature",
                String.format("%.1f °F", (sfc.getTemperatureC() * 9f / 5f) + 32f)));
            out.append(kv.apply("Dewpoint",
                String.format("%.1f °F", (sfc.getDewpointC() * 9f / 5f) + 32f)));
            // Wind is shown only when both speed and direction are present. They are boxed values
            // that can be null.
            if (sfc.getWindSpeedKts() != null && sfc.getWindDirectionDeg() != null) {
                out.append(kv.apply("Wind",
                    String.format("%.0f kt @ %.0f°", sfc.getWindSpeedKts(), sfc.getWindDirectionDeg())));
            }
        }

        out.append(headerLine.apply("Instability:"));
        out.append(kv.apply("SBCAPE", idx.getSBCAPE() + " J/kg"));
        out.append(kv.apply("SBCIN",  idx.getSBCIN()  + " J/kg"));
        out.append(kv.apply("MLCAPE", idx.getMLCAPE() + " J/kg"));
        out.append(kv.apply("MLCIN",  idx.getMLCIN()  + " J/kg"));
        out.append(kv.apply("MUCAPE", idx.getMUCAPE() + " J/kg"));
        out.append(kv.apply("MUCIN",  idx.getMUCIN()  + " J/kg"));
        out.append(kv.apply("3CAPE",  idx.get3CAPE()  + " J/kg"));

        out.append(headerLine.apply("Parcel Levels:"));
        out.append(kv.apply("LCL", idx.getLCL() + " m AGL (" + idx.getLCLPressure() + " mb)"));
        out.append(kv.apply("LFC", idx.getLFC() + " m AGL (" + idx.getLFCPressure() + " mb)"));
        out.append(kv.apply("EL",  idx.getEL()  + " m AGL (" + idx.getELPressure()  + " mb)"));
        // A value of exactly 0 is treated as absent, so a real 0 °C LCL temperature is also
        // hidden.
        if (idx.getLCLTemperature() != 0f) {
            out.append(kv.apply("LCL Temp", String.format("%.1f °C", idx.getLCLTemperature())));
        }

        out.append(headerLine.apply("Helicity:"));
        out.append(kv.apply("SRH 0–500m", idx.getSRH0500m() + " m²/s²"));
        out.append(kv.apply("SRH 0–1km",  idx.getSRH01()    + " m²/s²"));
        out.append(kv.apply("SRH 0–3km",  idx.getSRH03()    + " m²/s²"));

        out.append(headerLine.apply("Bulk Shear (canonical BWD):"));
        out.append(kv.apply("0–1 km", idx.getShear01() + " kt"));
        out.append(kv.apply("0–3 km", idx.getShear03() + " kt"));
        out.append(kv.apply("0–6 km", idx.getShear06() + " kt"));
        // At most one extra shear line is shown. The 0-8 km value wins when both exist, and
        // neither line appears when neither exists.
        if (idx.hasShear08()) {
            out.append(kv.apply("0–8 km (venting)", idx.getShear08() + " kt"));
        } else if (idx.hasShear05To7km()) {
            out.append(kv.apply("0.5–7 km (legacy)", idx.getShear05To7km() + " kt"));
        }

        out.append(headerLine.apply("Storm Motion:"));
        out.append(kv.apply("Right-mover", idx.getRMSpeed() + " kt @ " + idx.getRMDirection() + "°"));
        out.append(kv.apply("Left-mover",  idx.getLMSpeed() + " kt @ " + idx.getLMDirection() + "°"));
        out.append(kv.apply("Mean wind",   idx.getMWSpeed() + " kt @ " + idx.getMWDirection() + "°"));

        out.append(headerLine.apply("Composite:"));
        out.append(kv.apply("STP", String.format("%.2f", idx.getSTP())));
        out.append(kv.apply("SCP", String.format("%.2f", idx.getSCP())));

        out.append(headerLine.apply("PMWU-AO:"));
        // Humidity is a fraction shown twice: 0.652 prints as "0.652 (65.2%)". If it is absent, a
        // "(missing)" line keeps the row visible.
        if (idx.hasHumidity()) {
            out.append(kv.apply("Humidity (850–700 mb)",
                String.format("%.3f (%.1f%%)", idx.getHumidity(), idx.getHumidity() * 100f)));
        } else {
            out.append(kv.apply("Humidity (850–700 mb)", "(missing)"));
        }
        if (idx.hasSupercellType()) {
            String type = idx.getSupercellType();
            // The colour is chosen by prefix, case-sensitive: HP types are dark green, LP types
            // yellow, anything else white.
            ChatFormatting typeColor = type.startsWith("HP")
                ? ChatFormatting.DARK_GREEN
                : type.startsWith("LP")
                    ? ChatFormatting.YELLOW
                    : ChatFormatting.WHITE;
            out.append(Component.literal("\n  Supercell Type: ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(type).withStyle(typeColor)));
        }

        return out;
    }

    private static int showStatus(CommandContext<CommandSourceStack> ctx) {
        boolean daylightOn = Config.isExtendedDaylightEnabled();
        boolean cyclingOn = Config.isTornadoCyclingEnabled();

        ctx.getSource().sendSuccess(() -> Component.literal("=== PMWU-AO Status ===")
            .withStyle(ChatFormatting.GOLD), false);
        ctx.getSource().sendSuccess(() -> Component.literal("Extended Daylight: ")
            .append(Component.literal(daylightOn ? "ON" : "OFF")
                .withStyle(daylightOn ? ChatFormatting.GREEN : ChatFormatting.RED)), false);
        ctx.getSource().sendSuccess(() -> Component.literal("Tornado cycling: ")
            .append(Component.literal(cyclingOn ? "ON" : "OFF")
                .withStyle(cyclingOn ? ChatFormatting.GREEN : ChatFormatting.RED)), false);

        // Night speed-up shows as OFF at a multiplier of 1 or below, otherwise as "x" and the
        // multiplier, such as "x3".
        int nightMult = DaylightCycleManager.nightSpeed;
        boolean nightOn = nightMult > 1;
        String nightLabel = nightOn ? "x" + nightMult : "OFF";
        ctx.getSource().sendSuccess(() -> Component.literal("Night speed-up: ")
            .append(Component.literal(nightLabel)
                .withStyle(nightOn ? ChatFormatting.GREEN : ChatFormatting.RED)), false);

        return 1;
    }

    private static int toggleDaylight(CommandContext<CommandSourceStack> ctx) {
        boolean newState = !Config.isExtendedDaylightEnabled();
        Config.EXTENDED_DAYLIGHT_ENABLED.set(newState);
        // The flipped value is saved to the config file at once. The message notes that it only
        // takes effect at the next midnight.
        Config.SPEC.save();
        ctx.getSource().sendSuccess(() -> Component.literal("Extended Daylight toggled ")
            .append(Component.literal(newState ? "ON" : "OFF")
                .withStyle(newState ? ChatFormatting.GREEN : ChatFormatting.RED))
            .append(Component.literal(" (takes effect at next midnight)")
                .withStyle(ChatFormatting.GRAY)), true);
        return 1;
    }

    /**
     * Prints one header and one phase line per tracked storm. When cycling is disabled it returns
     * 0 without reading any trackers.
     */
    private static int showCycles(CommandContext<CommandSourceStack> ctx) {
        if (!Config.isTornadoCyclingEnabled()) {
            ctx.getSource().sendSuccess(() -> Component.literal("Tornado cycling is DISABLED")
                .withStyle(ChatFormatting.RED), false);
            return 0;
        }
        Collection<StormCycleTracker> trackers =
            StormCycleManager.getTrackers();

        ctx.getSource().sendSuccess(() -> Component.literal("=== Active Cycling Storms: " + trackers.size() + " ===")
            .withStyle(ChatFormatting.GOLD), false);

        if (trackers.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No active supercells")
                .withStyle(ChatFormatting.GRAY), false);
            // An empty tracker list still counts as success, since cycling is enabled and simply
            // idle.
            return 1;
        }

        // The header shows GAP only for the OCCLUDING state. All other states print NORMAL and are
        // split further in the detail line.
        for (StormCycleTracker t : trackers) {
            String stateLabel = t.state == StormCycleTracker.State.OCCLUDING
                ? "GAP" : "NORMAL";
            String header = "Storm #" + t.stormId
                + ": cycle " + t.currentCycle + "/" + t.maxCycles
                + " | " + stateLabel;
            ctx.getSource().sendSuccess(() -> Component.literal(header)
                .withStyle(ChatFormatting.AQUA), false);

            String totalStr = " ["
                + formatTicks(t.totalCycleTicks) + " Total Tornado Time]";
            String detail;
            // Phases are chosen in order: GAP while occluding; for a storm whose tornado is
            // active, GROWTH until the peak, PEAK while elapsed is at most the duration, then
            // OCCLUSION; otherwise waiting.
            if (t.state == StormCycleTracker.State.OCCLUDING) {
                detail = "  Phase: GAP (" + formatTicks(t.occlusionTicksRemaining) + " Remaining)" + totalStr;
            } else if (t.wasTornadoActive) {
                // The pair printed here is elapsed growth and growth remaining, not elapsed over
                // total. The remaining time is clamped at 0 once the estimate is passed.
                if (!t.peakReached) {
                    int remaining = Math.max(0, t.estimatedGrowthTicks - t.growthTicks);
                    detail = "  Phase: GROWTH ("
                        + formatTicks(t.growthTicks) + " / " + formatTicks(remaining)
                        + " Remaining)" + totalStr;
                } else if (t.currentTornadoElapsedTicks <= t.currentTornadoDurationTicks) {
                    // Elapsed equal to the duration still counts as PEAK. Remaining is clamped at
                    // 0 for that last tick.
                    int remaining = Math.max(0, t.currentTornadoDurationTicks - t.currentTornadoElapsedTicks);
                    detail = "  Phase: PEAK ("
                        + formatTicks(t.currentTornadoElapsedTicks) + " / " + formatTicks(remaining)
                        + " Remaining)" + totalStr;
                } else {
                    // This OCCLUSION line reports the decay timers. It is different from the GAP
                    // phase, which uses the occlusion countdown.
                    int decayRemaining = Math.max(0, t.decayDurationTicks - t.decayElapsedTicks);
                    detail = "  Phase: OCCLUSION ("
                        + formatTicks(t.decayElapsedTicks) + " / " + formatTicks(decayRemaining)
                        + " Remaining)" + totalStr;
                }
            } else {
                // Before any tornado, only the planned peak duration is shown, with no elapsed
                // time.
                detail = "  Phase: waiting (next peak "
                    + formatTicks(t.currentTornadoDurationTicks) + ")" + totalStr;
            }
            ctx.getSource().sendSuccess(() -> Component.literal(detail)
                .withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /** Gametime ticks → human-readable. "3s", "40s", "2m 5s". */
    private static String formatTicks(int ticks) {
        // At 20 ticks per second the integer division drops partial seconds. For example, 59 ticks
        // shows "2s" and 2500 ticks becomes 125 s, shown as "2m 5s".
        int totalSeconds = ticks / 20;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    /**
     * Flips and saves the cycling flag. Unlike the daylight toggle, the message says the change
     * takes effect immediately.
     */
    private static int toggleCycling(CommandContext<CommandSourceStack> ctx) {
        boolean newState = !Config.isTornadoCyclingEnabled();
        Config.TORNADO_CYCLING_ENABLED.set(newState);
        Config.SPEC.save();
        ctx.getSource().sendSuccess(() -> Component.literal("Tornado cycling toggled ")
            .append(Component.literal(newState ? "ON" : "OFF")
                .withStyle(newState ? ChatFormatting.GREEN : ChatFormatting.RED))
            .append(Component.literal(" (effective immediately)")
                .withStyle(ChatFormatting.GRAY)), true);
        return 1;
    }

    /**
     * The value is saved to config and also copied into DaylightCycleManager's live static field,
     * so it takes effect without a reload. The argument type limits it to 1-4.
     */
    private static int nightSpeed(CommandContext<CommandSourceStack> ctx, int value) {
        Config.NIGHT_SPEED_MULTIPLIER.set(value);
        Config.SPEC.save();
        DaylightCycleManager.nightSpeed = value;
        // A value of 1 always turns the night state OFF. Raising the value only moves an OFF state
        // to READY, and any other state is left as it was.
        if (value <= 1) {
            DaylightCycleManager.nightState = DaylightCycleManager.NightState.OFF;
        } else if (DaylightCycleManager.nightState == DaylightCycleManager.NightState.OFF) {
            DaylightCycleManager.nightState = DaylightCycleManager.NightState.READY;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Night speedup set to " + value + "x")
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Kills the cycling storms and starts the night speed-up at once. It refuses when the settings
     * would leave night no faster than vanilla.
     */
    private static int nightForce(CommandContext<CommandSourceStack> ctx) {
        // Only force night engagement when dayLengthMultiplier / nightSpeed gives a
        // faster-than-vanilla night rate; otherwise the storms would be killed for nothing.
        int multiplier = DaylightCycleManager.getMultiplier();
        // Clamping to at least 1 keeps the next division safe even if the static field holds 0.
        int nightSpeed = Math.max(1, DaylightCycleManager.nightSpeed);
        // Integer division decides this. A multiplier of 4 with nightSpeed 2 gives 2 and proceeds,
        // while 3 with 2 gives 1 and is refused before anything is killed.
        if ((multiplier / nightSpeed) < 2) {
            ctx.getSource().sendFailure(Component.literal(
                "Night-speedup would have no effect at current settings (dayLengthMultiplier="
                    + multiplier + ", nightSpeed=" + nightSpeed
                    + " → effective night rate is vanilla). Storms not killed.")
                .withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        // The reported number is the count returned by forceNightEngagement for this server.
        int killed = DaylightCycleManager.forceNightEngagement(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Component.literal(
            "Force-killed " + killed + " cycling storm(s). Night speedup engaged.")
            .withStyle(ChatFormatting.RED), true);
        return 1;
    }

}
