package dev.cynotro.ao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's COMMON config, registered by the mod class as {@code PMWU-AO/pmwu-ao.toml} in the
 * config directory. Sections: {@code daylight}, {@code cycling} and {@code outlook}.
 *
 * The per-sub-season tables under {@code outlook} are keyed like OutlookCommand.SUBSEASON_KEYS,
 * and index i of every per-sub-season getter is PMWeatherSeasonCompat.SubSeason ordinal i
 * (0 = earlySpring ... 11 = lateWinter).
 */
public class Config {

    /** Same keys and order as OutlookCommand.SUBSEASON_KEYS and the SubSeason ordinals. */
    private static final String[] SUBSEASON_KEYS = {
        "earlySpring", "midSpring", "lateSpring",
        "earlySummer", "midSummer", "lateSummer",
        "earlyAutumn", "midAutumn", "lateAutumn",
        "earlyWinter", "midWinter", "lateWinter",
    };

    /**
     * Built-in severe-trigger % per sub-season. Peaks in mid/late spring and bottoms out in mid
     * winter; the year-round average sits near the 28% RegimePlan uses without a sub-season.
     */
    private static final int[] SEVERE_DEFAULT_PCT = {
        30, 42, 45,
        36, 28, 24,
        22, 18, 14,
        10, 8, 12,
    };

    /**
     * Built-in severe tier weights per sub-season, in RegimePlan.pickSevereTier order: TSTM, MRGL,
     * SLGT, ENH, MDT, HIGH. Early spring matches the no-sub-season fallback (40/30/18/8/3/1); mid
     * and late spring lean towards the upper tiers, winter keeps MDT and HIGH out entirely.
     */
    private static final int[][] SEVERE_TIER_DEFAULTS = {
        {40, 30, 18, 8, 3, 1},   // earlySpring
        {30, 28, 22, 12, 6, 2},  // midSpring
        {32, 28, 21, 12, 5, 2},  // lateSpring
        {38, 30, 19, 9, 3, 1},   // earlySummer
        {45, 30, 16, 7, 2, 0},   // midSummer
        {48, 30, 15, 6, 1, 0},   // lateSummer
        {45, 30, 16, 7, 2, 0},   // earlyAutumn
        {44, 30, 16, 7, 3, 0},   // midAutumn
        {50, 30, 14, 5, 1, 0},   // lateAutumn
        {60, 28, 10, 2, 0, 0},   // earlyWinter
        {65, 26, 8, 1, 0, 0},    // midWinter
        {55, 29, 12, 4, 0, 0},   // lateWinter
    };

    /** Number of severe tiers, TSTM through HIGH. */
    private static final int TIER_COUNT = 6;

    public static final ModConfigSpec.BooleanValue EXTENDED_DAYLIGHT_ENABLED;
    private static final ModConfigSpec.IntValue DAY_LENGTH_MULTIPLIER;
    public static final ModConfigSpec.IntValue NIGHT_SPEED_MULTIPLIER;
    private static final ModConfigSpec.BooleanValue SUN_BURN_TIED_TO_SEASONAL_DAY;
    private static final ModConfigSpec.BooleanValue SPAWNING_TIED_TO_SEASONAL_NIGHT;

    public static final ModConfigSpec.BooleanValue TORNADO_CYCLING_ENABLED;
    private static final ModConfigSpec.IntValue MIN_OCCLUSION_TICKS;
    private static final ModConfigSpec.IntValue MAX_OCCLUSION_TICKS;
    private static final ModConfigSpec.DoubleValue BASE_CYCLE_CHANCE;
    private static final ModConfigSpec.IntValue MAX_CYCLE_CAP;

    private static final ModConfigSpec.BooleanValue AGGRESSIVE_REGIME;
    /** Indexed like SUBSEASON_KEYS; OutlookCommand sets entries directly. */
    public static final ModConfigSpec.IntValue[] SEVERE_TRIGGER_PCT = new ModConfigSpec.IntValue[SUBSEASON_KEYS.length];
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final ModConfigSpec.ConfigValue<List<? extends Integer>>[] SEVERE_TIER_WEIGHTS =
            new ModConfigSpec.ConfigValue[SUBSEASON_KEYS.length];

    public static final ModConfigSpec SPEC;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.comment("Extended daylight: longer days that follow the seasonal day/night proportions.").push("daylight");
        EXTENDED_DAYLIGHT_ENABLED = b
                .comment("Slow the day/night cycle down by dayLengthMultiplier. Changes apply at the next midnight.")
                .define("extendedDaylightEnabled", false);
        DAY_LENGTH_MULTIPLIER = b
                .comment("How many times longer a full day lasts than vanilla's 20 minutes (1 = vanilla).")
                .defineInRange("dayLengthMultiplier", 6, 1, 20);
        // 1..4 is the range DaylightCycleManager clamps to and /pmwuao night speed accepts.
        NIGHT_SPEED_MULTIPLIER = b
                .comment("Night speed-up: nights run this many times faster than the extended day (1 = off).",
                        "Held back while a cycling storm is active.")
                .defineInRange("nightSpeedMultiplier", 1, 1, 4);
        SUN_BURN_TIED_TO_SEASONAL_DAY = b
                .comment("With extended daylight on, undead burn only during the seasonal daylight hours.")
                .define("sunBurnTiedToSeasonalDay", true);
        SPAWNING_TIED_TO_SEASONAL_NIGHT = b
                .comment("With extended daylight on, monsters spawn in open sky light only during the seasonal night.")
                .define("spawningTiedToSeasonalNight", true);
        b.pop();

        b.comment("Tornado cycling: supercells that produce a family of tornadoes separated by occlusion gaps.").push("cycling");
        TORNADO_CYCLING_ENABLED = b
                .comment("Let strong supercells cycle (tornado, occlusion, new tornado).")
                .define("tornadoCyclingEnabled", true);
        // StormCycleManager falls back to 2400..6000 when min > max.
        MIN_OCCLUSION_TICKS = b
                .comment("Shortest occlusion gap between two tornadoes of one family, in ticks. Must not exceed maxOcclusionTicks.")
                .defineInRange("minOcclusionTicks", 2400, 0, 72000);
        MAX_OCCLUSION_TICKS = b
                .comment("Longest occlusion gap between two tornadoes of one family, in ticks.")
                .defineInRange("maxOcclusionTicks", 6000, 0, 72000);
        BASE_CYCLE_CHANCE = b
                .comment("Chance of a first extra cycle; each further cycle's chance is multiplied by 0.65 again.")
                .defineInRange("baseCycleChance", 0.8, 0.0, 1.0);
        MAX_CYCLE_CAP = b
                .comment("Most extra cycles one supercell family can have (0 = no cycling).")
                .defineInRange("maxCycleCap", 3, 0, 10);
        b.pop();

        b.comment("Convective outlook: the 14-day plan of severe, fire and winter days.").push("outlook");
        AGGRESSIVE_REGIME = b
                .comment("Never allow two quiet days in a row, in any sub-season.")
                .define("aggressiveRegime", false);

        b.comment("Chance (%) that a day rolls a severe event, per sub-season. Also set with /outlook severechance.")
                .push("severeTriggerPct");
        for (int i = 0; i < SUBSEASON_KEYS.length; i++) {
            SEVERE_TRIGGER_PCT[i] = b.defineInRange(SUBSEASON_KEYS[i], SEVERE_DEFAULT_PCT[i], 0, 100);
        }
        b.pop();

        b.comment("Severe tier weights per sub-season: six non-negative integers for TSTM, MRGL, SLGT, ENH, MDT, HIGH",
                        "with a positive sum. A sub-season with bad weights is reported at server start and uses its default.")
                .push("severeTierWeights");
        for (int i = 0; i < SUBSEASON_KEYS.length; i++) {
            List<Integer> def = Arrays.stream(SEVERE_TIER_DEFAULTS[i]).boxed().toList();
            SEVERE_TIER_WEIGHTS[i] = b.defineList(SUBSEASON_KEYS[i], def, o -> o instanceof Integer);
        }
        b.pop();
        b.pop();

        SPEC = b.build();
    }

    public static boolean isExtendedDaylightEnabled() {
        return EXTENDED_DAYLIGHT_ENABLED.get();
    }

    public static boolean isTornadoCyclingEnabled() {
        return TORNADO_CYCLING_ENABLED.get();
    }

    public static int getDayLengthMultiplier() {
        return DAY_LENGTH_MULTIPLIER.get();
    }

    /** 1 (off) to 4. */
    public static int getNightSpeedMultiplier() {
        return NIGHT_SPEED_MULTIPLIER.get();
    }

    public static int getMinOcclusionTicks() {
        return MIN_OCCLUSION_TICKS.get();
    }

    public static int getMaxOcclusionTicks() {
        return MAX_OCCLUSION_TICKS.get();
    }

    public static double getBaseCycleChance() {
        return BASE_CYCLE_CHANCE.get();
    }

    public static int getMaxCycleCap() {
        return MAX_CYCLE_CAP.get();
    }

    public static boolean isSunBurnTiedToSeasonalDay() {
        return SUN_BURN_TIED_TO_SEASONAL_DAY.get();
    }

    public static boolean isSpawningTiedToSeasonalNight() {
        return SPAWNING_TIED_TO_SEASONAL_NIGHT.get();
    }

    public static boolean isAggressiveRegime() {
        return AGGRESSIVE_REGIME.get();
    }

    /** Severe-trigger % of sub-season {@code i}, 0..100. */
    public static int getSevereTriggerPct(int i) {
        return SEVERE_TRIGGER_PCT[i].get();
    }

    /** Built-in default severe-trigger % of sub-season {@code i}. */
    public static int getSevereDefaultPct(int i) {
        return SEVERE_DEFAULT_PCT[i];
    }

    /**
     * Six tier weights (TSTM..HIGH) of sub-season {@code i}. A configured list that is not valid
     * (see {@link #validateSevereTierWeights()}) gives the built-in default instead; the file keeps
     * the configured list so it can be fixed there.
     */
    public static int[] getSevereTierWeights(int i) {
        int[] weights = parseTierWeights(SEVERE_TIER_WEIGHTS[i].get());
        return weights != null ? weights : SEVERE_TIER_DEFAULTS[i].clone();
    }

    /**
     * Checks every sub-season's tier weights and logs a warning for each one that falls back to
     * its default. Run at every server start.
     *
     * @return the keys of the sub-seasons that fell back, in sub-season order
     */
    public static List<String> validateSevereTierWeights() {
        List<String> fallbacks = new ArrayList<>();
        for (int i = 0; i < SUBSEASON_KEYS.length; i++) {
            List<? extends Integer> configured = SEVERE_TIER_WEIGHTS[i].get();
            if (parseTierWeights(configured) == null) {
                PMWUAtmosphericOverhaul.LOGGER.warn(
                        "[PMWU-AO] severeTierWeights.{} = {} is not six non-negative weights with a positive sum; using the default {}",
                        SUBSEASON_KEYS[i], configured, Arrays.toString(SEVERE_TIER_DEFAULTS[i]));
                fallbacks.add(SUBSEASON_KEYS[i]);
            }
        }
        return fallbacks;
    }

    /** The weights as an array, or null unless they are six non-negative ints with a sum in 1..Integer.MAX_VALUE. */
    private static int[] parseTierWeights(List<? extends Integer> list) {
        if (list.size() != TIER_COUNT) return null;
        int[] weights = new int[TIER_COUNT];
        // A long sum, so that huge weights cannot overflow into a negative total in RegimePlan.
        long sum = 0;
        for (int k = 0; k < TIER_COUNT; k++) {
            weights[k] = list.get(k);
            if (weights[k] < 0) return null;
            sum += weights[k];
        }
        return sum > 0 && sum <= Integer.MAX_VALUE ? weights : null;
    }
}
