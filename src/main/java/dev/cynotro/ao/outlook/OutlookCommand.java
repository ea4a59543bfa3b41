/*
 * Registers the /outlook command tree with Brigadier and renders the weather hazard outlook as
 * colored chat components. The bare command reads OutlookManager's current plan and builds one
 * line per displayed day, choosing for each hazard the trajectory slot that matches that day's
 * lead time. Subcommands that need permission level 2 overwrite single days, roll the plan
 * forward, regenerate or clear it, dump every plan day, and read or change the per-sub-season
 * severe trigger percentages held in Config. Day arguments are 1-based and are converted to
 * 0-based slot indices before they reach OutlookManager.
 */
package dev.cynotro.ao.outlook;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.cynotro.ao.Config;
import dev.cynotro.ao.outlook.regime.RegimeDay;
import dev.cynotro.ao.outlook.regime.RegimePlan;
import dev.cynotro.ao.outlook.regime.TrajectoryLibrary;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public class OutlookCommand {

    /**
     * Offers every RiskCategory name as a tab completion. Suggestions do not restrict what can be
     * typed, so setSevere still checks the word with fromName.
     */
    private static final SuggestionProvider<CommandSourceStack> RISK_SUGGESTIONS = (ctx, builder) -> {
        for (OutlookManager.RiskCategory cat : OutlookManager.RiskCategory.values()) {
            builder.suggest(cat.getName());
        }
        return builder.buildFuture();
    };

    /**
     * Same pattern as RISK_SUGGESTIONS, over the FireCategory names; setFire does the validation.
     */
    private static final SuggestionProvider<CommandSourceStack> FIRE_SUGGESTIONS = (ctx, builder) -> {
        for (OutlookManager.FireCategory cat : OutlookManager.FireCategory.values()) {
            builder.suggest(cat.getName());
        }
        return builder.buildFuture();
    };

    /**
     * Same pattern over the WinterCategory names; setWinter rejects unknown words.
     */
    private static final SuggestionProvider<CommandSourceStack> WINTER_SUGGESTIONS = (ctx, builder) -> {
        for (OutlookManager.WinterCategory cat : OutlookManager.WinterCategory.values()) {
            builder.suggest(cat.getName());
        }
        return builder.buildFuture();
    };

    // ── Sub-season severe-chance framework ────────────────────────────────
    // Index i in SUBSEASON_KEYS maps directly to Config.SEVERE_TRIGGER_PCT[i].
    private static final String[] SUBSEASON_KEYS = {
        "earlySpring", "midSpring", "lateSpring",
        "earlySummer", "midSummer", "lateSummer",
        "earlyAutumn", "midAutumn", "lateAutumn",
        "earlyWinter", "midWinter", "lateWinter",
    };

    /** Indicative month label per sub-season. */
    private static final String[] SUBSEASON_MONTHS = {
        "March", "April", "May",
        "June", "July", "August",
        "September", "October", "November",
        "December", "January", "February",
    };

    /**
     * Lowercases the input and strips every non-letter before comparing it with the lowercased
     * keys, so "Early-Spring" and "EARLY_SPRING" both resolve to 0 and "mid winter" resolves to
     * 10. Returns -1 when nothing matches, including input such as "123" that strips down to an
     * empty string.
     */
    private static int subSeasonIndex(String input) {
        String norm = input.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        for (int i = 0; i < SUBSEASON_KEYS.length; i++) {
            if (SUBSEASON_KEYS[i].toLowerCase(Locale.ROOT).equals(norm)) return i;
        }
        return -1;
    }

    /**
     * Suggests the keys in their camelCase form, in the same order as SUBSEASON_KEYS; any casing
     * or punctuation is accepted because subSeasonIndex normalizes the input.
     */
    private static final SuggestionProvider<CommandSourceStack> SUBSEASON_SUGGESTIONS = (ctx, builder) -> {
        for (String k : SUBSEASON_KEYS) builder.suggest(k);
        return builder.buildFuture();
    };

    // Color palette used for outlook text rendering
    private static final int COLOR_HEADER     = 0xFFAA00;
    private static final int COLOR_LABEL      = 0xFFFFFF;
    private static final int COLOR_DIM        = 0xAAAAAA;
    private static final int COLOR_SEPARATOR  = 0x666666;
    private static final int COLOR_IDRT       = 0xFF5555;
    private static final int COLOR_BUCKET_LOW = 0xAAAAAA;
    private static final int COLOR_BUCKET_HI  = 0xFFFFFF;

    /**
     * Brigadier bounds every day argument to 1..PLAN_DAYS and percent to 0..100, so out-of-range
     * numbers are rejected before a handler runs. Only the bare /outlook has no requires check, so
     * any source can view the outlook, while each admin branch carries its own hasPermission(2)
     * guard. Fire and winter need a trailing boolean (IDRT or high-end). Severechance with no
     * arguments lists the values; with a subseason and a percent it sets one.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("outlook")
                .executes(OutlookCommand::showOutlook)
                .then(Commands.literal("severe")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.argument("day", IntegerArgumentType.integer(1, RegimePlan.PLAN_DAYS))
                                .then(Commands.argument("risk", StringArgumentType.word())
                                        .suggests(RISK_SUGGESTIONS)
                                        .executes(ctx -> setSevere(ctx, IntegerArgumentType.getInteger(ctx, "day"), StringArgumentType.getString(ctx, "risk"))))))
                .then(Commands.literal("fire")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.argument("day", IntegerArgumentType.integer(1, RegimePlan.PLAN_DAYS))
                                .then(Commands.argument("category", StringArgumentType.word())
                                        .suggests(FIRE_SUGGESTIONS)
                                        .then(Commands.argument("idrt", BoolArgumentType.bool())
                                                .executes(ctx -> setFire(ctx,
                                                    IntegerArgumentType.getInteger(ctx, "day"),
                                                    StringArgumentType.getString(ctx, "category"),
                                                    BoolArgumentType.getBool(ctx, "idrt"))))))) 
                .then(Commands.literal("winter")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.argument("day", IntegerArgumentType.integer(1, RegimePlan.PLAN_DAYS))
                                .then(Commands.argument("category", StringArgumentType.word())
                                        .suggests(WINTER_SUGGESTIONS)
                                        .then(Commands.argument("highEnd", BoolArgumentType.bool())
                                                .executes(ctx -> setWinter(ctx,
                                                    IntegerArgumentType.getInteger(ctx, "day"),
                                                    StringArgumentType.getString(ctx, "category"),
                                                    BoolArgumentType.getBool(ctx, "highEnd")))))))
                .then(Commands.literal("rollover")
                        .requires(s -> s.hasPermission(2))
                        .executes(OutlookCommand::forceRollover))
                .then(Commands.literal("regenerate")
                        .requires(s -> s.hasPermission(2))
                        .executes(OutlookCommand::regeneratePlan))
                .then(Commands.literal("clear")
                        .requires(s -> s.hasPermission(2))
                        .executes(OutlookCommand::clearAll))
                .then(Commands.literal("plan")
                        .requires(s -> s.hasPermission(2))
                        .executes(OutlookCommand::showFullPlan))
                .then(Commands.literal("severechance")
                        .requires(s -> s.hasPermission(2))
                        .executes(OutlookCommand::showSevereChances)
                        .then(Commands.argument("subseason", StringArgumentType.word())
                                .suggests(SUBSEASON_SUGGESTIONS)
                                .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> setSevereChance(ctx,
                                                StringArgumentType.getString(ctx, "subseason"),
                                                IntegerArgumentType.getInteger(ctx, "percent")))))));
    }

    /**
     * Sends the outlook only to the caller (broadcast flag false) and returns 1 as the Brigadier
     * success count.
     */
    private static int showOutlook(CommandContext<CommandSourceStack> ctx) {
        MutableComponent msg = buildOutlookMessage();
        ctx.getSource().sendSuccess(() -> msg, false);
        return 1;
    }

    /**
     * Public so the same message can be built outside command execution. Emits the header, then
     * one line per slot from 0 up to DISPLAY_DAYS - 1.
     */
    public static MutableComponent buildOutlookMessage() {
        MutableComponent msg = Component.literal("=== 7-Day Weather Hazards Outlook ===\n")
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(COLOR_HEADER)));

        for (int slot = 0; slot < RegimePlan.DISPLAY_DAYS; slot++) {
            msg.append(buildDayLine(slot));
        }
        return msg;
    }

    private static MutableComponent buildDayLine(int slot) {
        RegimeDay day = OutlookManager.getPlan().slot(slot);
        // Trajectory arrays are indexed by 6 - daysOut, so slot 0 (Day-1) reads index 6 and slot 6
        // reads index 0. Each shape array therefore needs at least seven entries, and any slot
        // above 6 would give a negative index.
        int daysOut = slot;
        MutableComponent line = Component.literal("Day-" + (slot + 1) + ": ")
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(COLOR_LABEL)));

        // ── Severe ────────────────────────────────────────────────────────
        TrajectoryLibrary.SevereSlot sevSlot = TrajectoryLibrary.severeShapeAt(day.severeFinal.ordinal(), day.severeShapeIdx)[6 - daysOut];
        // The severe shape is selected by the ordinal of the day's final severe category plus its
        // shape index. What a day shows at a long lead therefore depends on the category it ends
        // up with.
        line.append(plain("Severe "))
            .append(formatSevereSlot(sevSlot));

        line.append(separator());

        // ── Fire ──────────────────────────────────────────────────────────
        TrajectoryLibrary.FireSlot fireSlot = TrajectoryLibrary.fireShapeAt(day.fireBucket(), day.fireShapeIdx)[6 - daysOut];
        // Fire shapes are keyed by day.fireBucket() rather than by the final category directly.
        // The day and slot are passed on so the IDRT tag can be decided.
        line.append(plain("Fire "))
            .append(formatFireSlot(fireSlot, day, slot));

        line.append(separator());

        // ── Winter ────────────────────────────────────────────────────────
        TrajectoryLibrary.WinterSlot winterSlot = TrajectoryLibrary.winterShapeAt(day.winterBucket(), day.winterShapeIdx)[6 - daysOut];
        // Winter shapes are keyed by day.winterBucket(). A categorical winter slot takes its label
        // from day.winterFinal inside formatWinterSlot.
        line.append(plain("Winter "))
            .append(formatWinterSlot(winterSlot, day, slot));

        line.append(plain("\n"));
        return line;
    }

    /**
     * Probability slots use fixed colors, while categorical slots reuse the RiskCategory colors.
     * The switch expression has no default, so adding a SevereSlot constant stops compilation
     * until this switch handles it.
     */
    private static MutableComponent formatSevereSlot(TrajectoryLibrary.SevereSlot s) {
        return switch (s) {
            case NONE    -> dimmed("None");
            case PROB_15 -> colored("15%", 0xFFE066);
            case PROB_30 -> colored("30%", 0xFFA500);
            case TSTM    -> colored("TSTM", OutlookManager.RiskCategory.TSTM.getColor());
            case MRGL    -> colored("MRGL", OutlookManager.RiskCategory.MRGL.getColor());
            case SLGT    -> colored("SLGT", OutlookManager.RiskCategory.SLGT.getColor());
            case ENH     -> colored("ENH",  OutlookManager.RiskCategory.ENH.getColor());
            case MDT     -> colored("MDT",  OutlookManager.RiskCategory.MDT.getColor());
            case HIGH    -> colored("HIGH", OutlookManager.RiskCategory.HIGH.getColor());
        };
    }

    /**
     * Only the three categorical fire slots can carry the IDRT tag, and only on the first two
     * display slots (Day-1 and Day-2) when day.fireIdrt is set. The 40% and 70% slots never show
     * it.
     */
    private static MutableComponent formatFireSlot(TrajectoryLibrary.FireSlot s,
                                                                              RegimeDay day,
                                                                              int displaySlot) {
        switch (s) {
            case NONE -> { return dimmed("None"); }
            case PCT_40 -> { return colored("40%", 0xFFAA00); }
            case PCT_70 -> { return colored("70%", 0xFF5555); }
            case ELEV, CRIT, EXTM -> {
                // The outer case limits s to ELEV, CRIT or EXTM. The default arms only make these
                // switch expressions exhaustive.
                String label = switch (s) {
                    case ELEV -> "Elevated";
                    case CRIT -> "Critical";
                    case EXTM -> "Extremely Critical";
                    default -> "?";
                };
                int color = switch (s) {
                    case ELEV -> 0xFFAA00;
                    case CRIT -> 0xFF5555;
                    case EXTM -> 0xFF55FF;
                    default -> 0xFFFFFF;
                };
                MutableComponent out = colored(label, color);
                if (displaySlot <= 1 && day.fireIdrt) {
                    out.append(plain(" ")).append(colored("IDRT", COLOR_IDRT));
                }
                return out;
            }
            default -> { return dimmed("None"); }
        }
    }

    private static MutableComponent formatWinterSlot(TrajectoryLibrary.WinterSlot s,
                                                                                RegimeDay day,
                                                                                int displaySlot) {
        return switch (s) {
            case NONE -> dimmed("None");
            case PCT_40 -> colored("40%", 0xFF55FF);
            case PCT_70 -> colored("70%", 0xAA00AA);
            // A CATEGORICAL slot shows the day's final winter category in its own color, but falls
            // back to "None" when winterFinal is NONE.
            case CATEGORICAL -> {
                if (day.winterFinal == OutlookManager.WinterCategory.NONE) yield dimmed("None");
                yield colored(day.winterFinal.getDisplayName(), day.winterFinal.getColor());
            }
            default -> dimmed("None");
        };
    }

    /**
     * Each helper below creates a fresh literal component with only a color style. Callers can
     * therefore append to the result without affecting other pieces.
     */
    private static MutableComponent separator() {
        return Component.literal(" | ").withStyle(Style.EMPTY.withColor(TextColor.fromRgb(COLOR_SEPARATOR)));
    }

    private static MutableComponent plain(String text) {
        return Component.literal(text).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(COLOR_LABEL)));
    }

    private static MutableComponent dimmed(String text) {
        return Component.literal(text).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(COLOR_DIM)));
    }

    private static MutableComponent colored(String text, int color) {
        return Component.literal(text).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(color)));
    }

    /**
     * An unknown name makes fromName return null. The command then fails with 0 and leaves the
     * plan unchanged. Otherwise day - 1 maps the 1-based argument to a slot, so day 14 writes slot
     * 13. The true flag also broadcasts the change to operators.
     */
    private static int setSevere(CommandContext<CommandSourceStack> ctx, int day, String name) {
        OutlookManager.RiskCategory r = OutlookManager.RiskCategory.fromName(name);
        if (r == null) {
            ctx.getSource().sendFailure(Component.literal("Invalid risk: " + name));
            return 0;
        }
        OutlookManager.setSlotSevere(day - 1, r);
        ctx.getSource().sendSuccess(() -> Component.literal("Day " + day + " severe set to: " + r.getName()), true);
        return 1;
    }

    /**
     * Same flow as setSevere; the IDRT flag is passed through unchanged and echoed in the
     * confirmation.
     */
    private static int setFire(CommandContext<CommandSourceStack> ctx, int day, String name, boolean idrt) {
        OutlookManager.FireCategory f = OutlookManager.FireCategory.fromName(name);
        if (f == null) {
            ctx.getSource().sendFailure(Component.literal("Invalid fire category: " + name));
            return 0;
        }
        OutlookManager.setSlotFire(day - 1, f, idrt);
        ctx.getSource().sendSuccess(() -> Component.literal("Day " + day + " fire set to: " + f.getName() + (idrt ? " IDRT" : "")), true);
        return 1;
    }

    /**
     * Same flow as setSevere; highEnd is passed through and reported as high-end or low-end.
     */
    private static int setWinter(CommandContext<CommandSourceStack> ctx, int day, String name, boolean highEnd) {
        OutlookManager.WinterCategory w = OutlookManager.WinterCategory.fromName(name);
        if (w == null) {
            ctx.getSource().sendFailure(Component.literal("Invalid winter category: " + name));
            return 0;
        }
        OutlookManager.setSlotWinter(day - 1, w, highEnd);
        ctx.getSource().sendSuccess(() -> Component.literal("Day " + day + " winter set to: " + w.getName() + (highEnd ? " (high-end)" : " (low-end)")), true);
        return 1;
    }

    private static int forceRollover(CommandContext<CommandSourceStack> ctx) {
        OutlookManager.forceRollover();
        // Reads slot 0 after the rollover, so the summary describes the new Day 1.
        RegimeDay today = OutlookManager.getPlan().slot(0);
        // Reports only one hazard, with priority winter, then fire, then severe. A day with fire
        // CRIT and severe SLGT is summarized as "Fire" followed by the fire category name.
        String summary = today.winterFinal != OutlookManager.WinterCategory.NONE
                ? "Winter " + today.winterFinal.getName()
                : today.fireFinal != OutlookManager.FireCategory.NONE
                    ? "Fire " + today.fireFinal.getName()
                    : today.severeFinal != OutlookManager.RiskCategory.NONE
                        ? "Severe " + today.severeFinal.getName()
                        : "None (quiet day)";
        ctx.getSource().sendSuccess(() -> Component.literal("Rollover triggered. New Day 1: " + summary), true);
        return 1;
    }

    private static int regeneratePlan(CommandContext<CommandSourceStack> ctx) {
        OutlookManager.regeneratePlan();
        // Everything about the rebuild is left to OutlookManager.regeneratePlan; this handler only
        // confirms it to the caller and operators.
        ctx.getSource().sendSuccess(() -> Component.literal("14-day regime plan regenerated"), true);
        return 1;
    }

    private static int clearAll(CommandContext<CommandSourceStack> ctx) {
        // Resets through OutlookManager.clearAll and broadcasts the confirmation to operators.
        OutlookManager.clearAll();
        ctx.getSource().sendSuccess(() -> Component.literal("All 14 days cleared to NONE"), true);
        return 1;
    }

    // ── /outlook severechance ─────────────────────────────────────────────

    private static int showSevereChances(CommandContext<CommandSourceStack> ctx) {
        // Lists all twelve sub-seasons. Index i is used both for the Config getters and for
        // SUBSEASON_KEYS/SUBSEASON_MONTHS, so the arrays must stay aligned with Config's order. A
        // value that differs from its default is drawn in orange and followed by its baseline.
        MutableComponent msg = Component.literal("=== Severe Chance/Day (per sub-season) ===\n")
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(COLOR_HEADER)));
        for (int i = 0; i < SUBSEASON_KEYS.length; i++) {
            int cur = Config.getSevereTriggerPct(i);
            int def = Config.getSevereDefaultPct(i);
            msg.append(plain(SUBSEASON_MONTHS[i] + " "))
               .append(dimmed("(" + SUBSEASON_KEYS[i] + ")"))
               .append(plain(": "))
               .append(colored(cur + "%", cur == def ? COLOR_LABEL : 0xFFAA00));
            if (cur != def) msg.append(dimmed(" [baseline " + def + "%]"));
            msg.append(plain("\n"));
        }
        msg.append(dimmed("Set: /outlook severechance <subseason> <0-100>  •  applies to new days; "
                + "run /outlook regenerate to apply now.\n"));
        ctx.getSource().sendSuccess(() -> msg, false);
        return 1;
    }

    private static int setSevereChance(CommandContext<CommandSourceStack> ctx, String subseason, int percent) {
        // A negative index means the name did not normalize to any key. The command then fails
        // with 0 and writes nothing.
        int idx = subSeasonIndex(subseason);
        if (idx < 0) {
            ctx.getSource().sendFailure(Component.literal(
                    "Unknown sub-season: '" + subseason + "'. "
                    + "Valid keys: earlySpring, midSpring, lateSpring, earlySummer, midSummer, "
                    + "lateSummer, earlyAutumn, midAutumn, lateAutumn, earlyWinter, midWinter, lateWinter."));
            return 0;
        }
        // Updates the in-memory config value first and then saves the spec, so the saved file
        // contains the new percentage. Days already in the plan keep their state until /outlook
        // regenerate rebuilds them, as the confirmation tells the user.
        Config.SEVERE_TRIGGER_PCT[idx].set(percent);
        Config.SPEC.save();
        ctx.getSource().sendSuccess(() -> Component.literal(
                SUBSEASON_MONTHS[idx] + " (" + SUBSEASON_KEYS[idx] + ") severe chance set to "
                + percent + "%. New days use it immediately; run /outlook regenerate to apply "
                + "to the current 14-day plan now."), true);
        return 1;
    }

    /**
     * Dumps raw final values for every PLAN_DAYS slot, including those beyond the public display
     * range. Each label shows both the 0-based slot and its 1-based day number.
     */
    private static int showFullPlan(CommandContext<CommandSourceStack> ctx) {
        MutableComponent msg = Component.literal("=== Full 14-Day Regime Plan (admin) ===\n")
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(COLOR_HEADER)));
        for (int i = 0; i < RegimePlan.PLAN_DAYS; i++) {
            RegimeDay d = OutlookManager.getPlan().slot(i);
            String label = "Slot " + i + " (D" + (i + 1) + "): ";
            msg.append(Component.literal(label).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(COLOR_LABEL))));
            // The winter suffix appears only when a winter category is set: (70%) for high-end and
            // (40%) otherwise. The wind range is added only when windMphMax is above zero, giving
            // text such as "intensity=3L/40-60mph".
            msg.append(Component.literal("severe=" + d.severeFinal.getName()
                    + " fire=" + d.fireFinal.getName() + (d.fireIdrt ? "(IDRT)" : "")
                    + " winter=" + d.winterFinal.getName() + (d.winterFinal != OutlookManager.WinterCategory.NONE ? (d.winterHighEnd ? "(70%)" : "(40%)") : "")
                    + " intensity=" + d.intensity.layerCount() + "L"
                    + (d.intensity.windMphMax() > 0 ? ("/" + d.intensity.windMphMin() + "-" + d.intensity.windMphMax() + "mph") : "")
                    + " month=" + d.projectedMonth + "\n")
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(COLOR_DIM))));
        }
        // Sent only to the caller, since the dump is for inspection and changes nothing.
        ctx.getSource().sendSuccess(() -> msg, false);
        return 1;
    }
}
