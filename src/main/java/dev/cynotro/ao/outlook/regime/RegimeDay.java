package dev.cynotro.ao.outlook.regime;

import dev.cynotro.ao.outlook.OutlookManager;

/**
 * One day slot in the 14-day regime plan. Holds the final outcome for
 * each event type that fires this slot, the trajectory shape choice
 * (used by {@link TrajectoryLibrary}), plus intensity and
 * month-projection metadata for downstream consumers.
 */
public class RegimeDay {

    /** Final severe category for this slot. {@link OutlookManager.RiskCategory#NONE} for non-severe days. */
    public volatile OutlookManager.RiskCategory severeFinal = OutlookManager.RiskCategory.NONE;
    /** Shape index into {@link TrajectoryLibrary}'s severe shape pool for {@link #severeFinal}'s bucket. */
    public int severeShapeIdx = 0;

    /** Final fire category for this slot. {@link OutlookManager.FireCategory#NONE} if fire didn't fire here. */
    public volatile OutlookManager.FireCategory fireFinal = OutlookManager.FireCategory.NONE;
    /** Whether the IDRT modifier rolled on this fire pool instance. Ignored when {@link #fireFinal} == NONE. */
    public volatile boolean fireIdrt = false;
    /**
     * Drawn from TrajectoryLibrary.fireShapeCount(fireBucket()); stays 0 when no fire is rolled.
     */
    public int fireShapeIdx = 0;

    /** Final winter type. NONE if winter didn't fire here. */
    public volatile OutlookManager.WinterCategory winterFinal = OutlookManager.WinterCategory.NONE;
    /** Whether the winter trajectory rolled high-end. Ignored when NONE. */
    public volatile boolean winterHighEnd = false;
    /**
     * Drawn from the pool for winterBucket(), so it is only meaningful together with
     * winterHighEnd.
     */
    public int winterShapeIdx = 0;

    /** Loose intensity tag for any event class. NONE when no event in this slot. */
    public volatile EventIntensity intensity = EventIntensity.NONE;

    /** Month number the slot's day fell in (from PMWeatherSeasonCompat). 0 if PMW unloaded. */
    public int projectedMonth = 0;

    /** True when no event in this slot at any tier (severe NONE, fire NONE, winter NONE). */
    public boolean isQuiet() {
        return severeFinal == OutlookManager.RiskCategory.NONE
            && fireFinal == OutlookManager.FireCategory.NONE
            && winterFinal == OutlookManager.WinterCategory.NONE;
    }

    /** True when a severe event of SLGT or higher fires this slot. Used for fire/winter interaction rules. */
    public boolean hasActiveSevere() {
        // Relies on RiskCategory declaration order: SLGT and everything declared after it count as
        // active, while TSTM and MRGL do not. Reordering the enum changes the fire and winter
        // exclusions.
        return severeFinal.ordinal() >= OutlookManager.RiskCategory.SLGT.ordinal();
    }

    /** Any non-NONE severe category. */
    public boolean hasActiveSevereAny() {
        return severeFinal != OutlookManager.RiskCategory.NONE;
    }

    /** Bucket index for fire trajectory lookup (the fire category's ordinal). */
    public int fireBucket() {
        // Depends on FireCategory declaration order. RegimePlan treats bucket 2 and above as
        // high-end when rolling intensity.
        return fireFinal.ordinal();
    }

    /** Bucket index for winter trajectory lookup: 0 none, 1 normal, 2 high-end. */
    public int winterBucket() {
        // NONE maps to bucket 0 whatever winterHighEnd holds.
        if (winterFinal == OutlookManager.WinterCategory.NONE) return 0;
        return winterHighEnd ? 2 : 1;
    }
}
