package dev.cynotro.ao.outlook.regime;

import dev.cynotro.ao.Config;
import dev.cynotro.ao.PMWUAtmosphericOverhaul;
import dev.cynotro.ao.compat.PMWeatherSeasonCompat;
import dev.cynotro.ao.outlook.OutlookManager;
import dev.protomanly.pmweather.seasons.SeasonHandler;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.level.Level;

/**
 * 14-day forward plan of pre-rolled severe-weather outcomes plus
 * downstream metadata. Every rule decision (quiet-day cap, fire/winter
 * interaction, IDRT roll, tier weights) is resolved at plan-generation
 * time; reads are constant-time and stable across queries.
 */
public class RegimePlan {
    /** Number of slots in the plan. */
    public static final int PLAN_DAYS = 14;
    /** Number of slots revealed to the player. */
    public static final int DISPLAY_DAYS = 7;

    /** Months when winter events may fire. */
    private static final Set<Integer> WINTER_MONTHS = Set.of(10, 11, 12, 1, 2, 3);
    /** Months when fire events may fire. */
    private static final Set<Integer> FIRE_MONTHS = Set.of(4, 5, 6, 7, 8, 9);
    /** % chance a firable day rolls a fire event. */
    private static final int FIRE_TRIGGER_PCT = 12;
    /** % chance a fired event rolls IDRT. */
    private static final int FIRE_IDRT_PCT = 30;
    /** % chance of a non-fire / non-winter filler severe event per slot (TSTM/MRGL). */
    private static final int FILLER_TRIGGER_PCT = 45;
    /** % chance a winter event rolls high-end. */
    private static final int HIGH_END_BUCKET_PCT = 35;

    public static boolean isWinterMonth(int month) {
        return WINTER_MONTHS.contains(month);
    }

    /** Subseason-keyed severe-trigger %. */
    private static int severeTriggerPct(PMWeatherSeasonCompat.SubSeason sub) {
        // Falls back to 28% when there is no sub-season, e.g. PMW is not loaded.
        if (sub == null) return 28;
        return Config.getSevereTriggerPct(sub.ordinal());
    }

    /** Subseason-keyed winter-trigger %. */
    private static int winterTriggerPct(PMWeatherSeasonCompat.SubSeason sub) {
        if (sub == null) return 14;
        return switch (sub) {
            case EARLY_SPRING -> 8;
            default -> 14;
        };
    }

    /** Subseason-keyed max consecutive quiet days before a forced filler event fires. */
    private static int quietCap(PMWeatherSeasonCompat.SubSeason sub) {
        // Aggressive regime overrides every sub-season: a cap of 1 means two quiet days in a row
        // never happen.
        if (Config.isAggressiveRegime()) return 1;
        if (sub == null) return 3;
        return switch (sub) {
            case MID_SPRING, LATE_SPRING, EARLY_SUMMER, MID_SUMMER,
                 LATE_SUMMER, EARLY_SPRING, EARLY_AUTUMN -> 2;
            case MID_AUTUMN, LATE_AUTUMN, EARLY_WINTER, MID_WINTER, LATE_WINTER -> 3;
        };
    }

    /** True when no event in this slot at any tier (severe NONE, fire NONE, winter NONE). */
    private boolean isQuiet(RegimeDay day) {
        return day.severeFinal == OutlookManager.RiskCategory.NONE
            && day.fireFinal == OutlookManager.FireCategory.NONE
            && day.winterFinal == OutlookManager.WinterCategory.NONE;
    }

    /** Count of consecutive quiet slots before {@code slotIndex}. Used by the quiet-day cap. */
    private int priorQuietStreak(int slotIndex) {
        int n = 0;
        // Reads only slots before slotIndex, so those must already hold this plan's days when a
        // slot is generated.
        for (int i = slotIndex - 1; i >= 0 && isQuiet(days[i]); i--) n++;
        return n;
    }

    /**
     * Slot 0 is the earliest day. advance drops it first.
     */
    private final RegimeDay[] days = new RegimeDay[PLAN_DAYS];

    public RegimePlan() {
        for (int i = 0; i < PLAN_DAYS; i++) days[i] = new RegimeDay();
    }

    /** Bounds-checked access to a slot. */
    public RegimeDay slot(int i) {
        if (i < 0 || i >= PLAN_DAYS) throw new IndexOutOfBoundsException("slot " + i);
        return days[i];
    }

    /** Returns the plan's underlying array. */
    public RegimeDay[] raw() {
        // Returns the live array, so writes through it change the plan directly.
        return days;
    }

    /**
     * Advance one day: shift slots back by one, drop slot 0, and append a
     * newly generated slot at {@link #PLAN_DAYS} - 1.
     */
    public void advance(Level level) {
        // The shift must come before generating the new last slot, because its interaction rules
        // and quiet streak read slots 10 to 12 after the shift.
        for (int i = 0; i < PLAN_DAYS - 1; i++) {
            days[i] = days[i + 1];
        }
        days[PLAN_DAYS - 1] = generateDay(level, PLAN_DAYS - 1);
    }

    /** Roll a fresh plan from slot 0 forward. */
    public void generateFresh(Level level) {
        // Ascending order is required: each slot's rules read the slots before it, and slots not
        // yet regenerated are never read.
        for (int i = 0; i < PLAN_DAYS; i++) {
            days[i] = generateDay(level, i);
        }
    }

    private RegimeDay generateDay(Level level, int slotIndex) {
        // PMW season-aware generator: severe trigger%, winter trigger%, and tier
        // rolls all key off the projected sub-season for this slot's day-info.
        // Interaction, quiet-cap and winter/fire exclusion rules layer on top.
        RegimeDay day = new RegimeDay();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        int month;
        PMWeatherSeasonCompat.SubSeason sub;
        // currentMonth returns 0 in exactly the cases the else branch covers. That leaves month 0,
        // which is in neither window, so winter and fire cannot roll, and null sub-season defaults
        // apply.
        if (level != null && PMWeatherSeasonCompat.isLoaded()) {
            month = PMWeatherSeasonCompat.projectedMonth(level, slotIndex);
            sub = PMWeatherSeasonCompat.projectedSubSeason(level, slotIndex);
        } else {
            month = currentMonth(level);
            sub = null;
        }
        day.projectedMonth = month;

        // Exclusive triggers, checked in order: winter, then fire, then severe.
        boolean severeOK = canFireSevere(slotIndex);
        boolean winterOK = canFireWinter(slotIndex, month);
        boolean fireOK = canFireFire(slotIndex, month);
        // Short-circuiting means each random draw happens only if the earlier checks pass; winter
        // wins over fire, and fire over severe. Example: on a fire-month day, fire takes 12%,
        // leaving severe 88% of its trigger %.
        boolean rolledWinter = winterOK && rng.nextInt(100) < winterTriggerPct(sub);
        boolean rolledFire = !rolledWinter && fireOK && rng.nextInt(100) < FIRE_TRIGGER_PCT;
        boolean rolledSevere = !rolledWinter && !rolledFire && severeOK && rng.nextInt(100) < severeTriggerPct(sub);

        if (rolledWinter) {
            day.winterFinal = pickWinterType(sub);
            day.winterHighEnd = rng.nextInt(100) < HIGH_END_BUCKET_PCT;
            // The pool size must be positive, otherwise nextInt throws.
            day.winterShapeIdx = rng.nextInt(TrajectoryLibrary.winterShapeCount(day.winterBucket()));
            day.intensity = EventIntensity.rollWinter(toIntensityType(day.winterFinal), day.winterHighEnd);
        } else if (rolledFire) {
            day.fireFinal = pickFireTier(sub);
            day.fireIdrt = rng.nextInt(100) < FIRE_IDRT_PCT;
            day.fireShapeIdx = rng.nextInt(TrajectoryLibrary.fireShapeCount(day.fireBucket()));
            // Bucket 2 and above is passed as high-end, but rollFire ignores both arguments.
            day.intensity = EventIntensity.rollFire(day.fireBucket(), day.fireBucket() >= 2);
        } else if (rolledSevere) {
            day.severeFinal = pickSevereTier(sub);
            day.severeShapeIdx = rng.nextInt(TrajectoryLibrary.severeShapeCount(day.severeFinal.ordinal()));
        } else if (canFireFiller(slotIndex) && rng.nextInt(100) < FILLER_TRIGGER_PCT) {
            // Filler: TSTM/MRGL with trajectory. canFireFiller skips the day
            // after a fire day.
            day.severeFinal = pickFillerTier(sub);
            // The tier's ordinal picks the shape pool, as for rolled severe days.
            day.severeShapeIdx = rng.nextInt(TrajectoryLibrary.severeShapeCount(day.severeFinal.ordinal()));
        }

        // Quiet-day cap: if this slot ended up quiet AND prior
        // quiet-streak >= cap, force at least a low-tier severe event.
        if (isQuiet(day) && priorQuietStreak(slotIndex) >= quietCap(sub)) {
            // This forced filler bypasses canFireFiller, so it can land on the day after a fire
            // day. Example: with a cap of 2, if slots 3 and 4 are quiet and slot 5 rolls quiet,
            // slot 5 becomes TSTM or MRGL.
            day.severeFinal = pickFillerTier(sub);
            day.severeShapeIdx = rng.nextInt(TrajectoryLibrary.severeShapeCount(day.severeFinal.ordinal()));
        }
        return day;
    }

    /** Filler events fire only if yesterday was not a fire day. */
    private boolean canFireFiller(int slotIndex) {
        // Slot 0 has no earlier slot in the plan to check.
        if (slotIndex == 0) return true;
        return days[slotIndex - 1].fireFinal == OutlookManager.FireCategory.NONE;
    }

    /** Filler tier picker — mostly TSTM, sometimes MRGL. */
    private OutlookManager.RiskCategory pickFillerTier(PMWeatherSeasonCompat.SubSeason sub) {
        int[] weights;
        if (sub == null) {
            weights = new int[]{70, 30}; // TSTM, MRGL
        } else {
            weights = switch (sub) {
                case EARLY_SPRING, LATE_AUTUMN, LATE_WINTER -> new int[]{75, 25};
                case MID_SUMMER, LATE_SUMMER, MID_AUTUMN -> new int[]{70, 30};
                case MID_SPRING, LATE_SPRING, EARLY_SUMMER, EARLY_AUTUMN -> new int[]{60, 40};
                case EARLY_WINTER, MID_WINTER -> new int[]{85, 15};
            };
        }
        // Example: 75/25 gives rolls 0-74 TSTM and 75-99 MRGL.
        int total = weights[0] + weights[1];
        int roll = ThreadLocalRandom.current().nextInt(total);
        return roll < weights[0] ? OutlookManager.RiskCategory.TSTM : OutlookManager.RiskCategory.MRGL;
    }

    // ── Interaction rules ───────────────────────────────────────

    /** Severe is blocked when the prior slot had a fire or winter event. */
    private boolean canFireSevere(int slotIndex) {
        // Prior-day fire (slot-1) → no severe firing here.
        if (slotIndex == 0) return true;
        // A prior-day severe event of any tier does not block severe here.
        RegimeDay prev = days[slotIndex - 1];
        if (prev.fireFinal != OutlookManager.FireCategory.NONE) return false;
        // Prior-day winter also locks out severe this slot.
        if (prev.winterFinal != OutlookManager.WinterCategory.NONE) return false;
        return true;
    }

    /** Month window + slot-exclusion interaction. */
    private boolean canFireFire(int slotIndex, int month) {
        if (!FIRE_MONTHS.contains(month)) return false;
        // SLGT+ severe in any of the prior three slots blocks fire.
        for (int back = 1; back <= 3; back++) {
            int i = slotIndex - back;
            // Near the start of the plan, fewer than three prior slots are checked.
            if (i < 0) break;
            if (days[i].hasActiveSevere()) return false;
        }
        // Winter active in the prior slot also excludes fire.
        if (slotIndex >= 1 && days[slotIndex - 1].winterFinal
                != OutlookManager.WinterCategory.NONE) return false;
        return true;
    }

    /** Month window + slot-exclusion interaction. */
    private boolean canFireWinter(int slotIndex, int month) {
        if (!WINTER_MONTHS.contains(month)) return false;
        // SLGT+ severe on d-1 excludes winter.
        if (slotIndex >= 1 && days[slotIndex - 1].hasActiveSevere()) return false;
        // Active fire on d-1 excludes winter (inverse).
        if (slotIndex >= 1 && days[slotIndex - 1].fireFinal
                != OutlookManager.FireCategory.NONE) return false;
        return true;
    }

    // ── Tier pickers ────────────────────────────────────────────

    /** Picks a severe tier from the per-subseason tier weights (TSTM, MRGL, SLGT, ENH, MDT, HIGH). */
    private OutlookManager.RiskCategory pickSevereTier(PMWeatherSeasonCompat.SubSeason sub) {
        // Config weights map by position onto TSTM through HIGH.
        int[] weights = sub == null
            ? new int[]{40, 30, 18, 8, 3, 1}
            : Config.getSevereTierWeights(sub.ordinal());
        int total = 0;
        for (int x : weights) total += x;
        // An all-zero configuration returns TSTM instead of letting nextInt(0) throw.
        if (total <= 0) return OutlookManager.RiskCategory.TSTM;
        int roll = ThreadLocalRandom.current().nextInt(total);
        int acc = 0;
        OutlookManager.RiskCategory[] tiers = {
            OutlookManager.RiskCategory.TSTM, OutlookManager.RiskCategory.MRGL,
            OutlookManager.RiskCategory.SLGT, OutlookManager.RiskCategory.ENH,
            OutlookManager.RiskCategory.MDT,  OutlookManager.RiskCategory.HIGH,
        };
        // Example with the null-sub-season weights (total 100): 0-39 TSTM, 40-69 MRGL, 70-87 SLGT,
        // 88-95 ENH, 96-98 MDT, 99 HIGH.
        for (int i = 0; i < weights.length; i++) {
            acc += weights[i];
            if (roll < acc) return tiers[i];
        }
        return OutlookManager.RiskCategory.TSTM;
    }

    private OutlookManager.FireCategory pickFireTier(PMWeatherSeasonCompat.SubSeason sub) {
        // Weight order is FIRE_ELEV, FIRE_CRIT, FIRE_EXTM.
        int[] weights = sub == null
            ? new int[]{40, 40, 20}
            : switch (sub) {
                case MID_SPRING -> new int[]{50, 40, 10};
                case LATE_SPRING -> new int[]{45, 40, 15};
                case EARLY_SUMMER -> new int[]{40, 35, 25};
                case MID_SUMMER -> new int[]{35, 35, 30};
                case LATE_SUMMER -> new int[]{35, 35, 30};
                case EARLY_AUTUMN -> new int[]{40, 35, 25};
                default -> new int[]{45, 40, 15};
            };
        int total = weights[0] + weights[1] + weights[2];
        if (total <= 0) return OutlookManager.FireCategory.FIRE_ELEV;
        int roll = ThreadLocalRandom.current().nextInt(total);
        if (roll < weights[0]) return OutlookManager.FireCategory.FIRE_ELEV;
        if (roll < weights[0] + weights[1]) return OutlookManager.FireCategory.FIRE_CRIT;
        return OutlookManager.FireCategory.FIRE_EXTM;
    }

    private OutlookManager.WinterCategory pickWinterType(PMWeatherSeasonCompat.SubSeason sub) {
        // Weight order is BLIZZARD, SNOW_STORM, ICE_STORM. Example: MID_AUTUMN's 15/70/15 makes
        // rolls 15-84 snow storms.
        int[] weights = sub == null
            ? new int[]{33, 34, 33}
            : switch (sub) {
                case EARLY_WINTER -> new int[]{25, 50, 25};
                case MID_WINTER -> new int[]{50, 30, 20};
                case LATE_WINTER -> new int[]{30, 25, 45};
                case EARLY_SPRING -> new int[]{20, 40, 40}; // shoulder season: more ICE_STORM
                case MID_AUTUMN -> new int[]{15, 70, 15};
                case LATE_AUTUMN -> new int[]{25, 60, 15};
                default -> new int[]{33, 34, 33};
            };
        int total = weights[0] + weights[1] + weights[2];
        if (total <= 0) return OutlookManager.WinterCategory.SNOW_STORM;
        int roll = ThreadLocalRandom.current().nextInt(total);
        if (roll < weights[0]) return OutlookManager.WinterCategory.BLIZZARD;
        if (roll < weights[0] + weights[1]) return OutlookManager.WinterCategory.SNOW_STORM;
        return OutlookManager.WinterCategory.ICE_STORM;
    }

    private static EventIntensity.WinterEventType toIntensityType(OutlookManager.WinterCategory cat) {
        return switch (cat) {
            case BLIZZARD -> EventIntensity.WinterEventType.BLIZZARD;
            case SNOW_STORM -> EventIntensity.WinterEventType.SNOW_STORM;
            case ICE_STORM -> EventIntensity.WinterEventType.ICE_STORM;
            case NONE -> EventIntensity.WinterEventType.SNOW_STORM; // shouldn't reach
        };
    }

    /** Current month from PMW's SeasonHandler; 0 when PMW isn't loaded or the lookup fails. */
    private static int currentMonth(Level level) {
        if (level == null || !PMWeatherSeasonCompat.isLoaded()) return 0;
        // Throwable is caught so a failed lookup yields month 0 and disables the winter and fire
        // windows instead of aborting plan generation.
        try {
            return SeasonHandler.getMonth(level);
        } catch (Throwable t) {
            PMWUAtmosphericOverhaul.LOGGER.warn("[OUTLOOK] currentMonth lookup failed: {}", t.getMessage());
            return 0;
        }
    }
}
