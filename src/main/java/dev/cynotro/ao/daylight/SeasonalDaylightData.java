package dev.cynotro.ao.daylight;

import dev.cynotro.ao.compat.PMWeatherSeasonCompat;

/**
 * Seasonal daylight proportions for the day cycle.
 * Holds the sunrise tick and the day/dawn/dusk/night percentages.
 */
public class SeasonalDaylightData {
    
    /**
     * Daylight proportion configuration for a season.
     * 
     * @param dayPct fraction of day that is full daylight
     * @param dawnPct fraction of day for dawn transition
     * @param duskPct fraction of day for dusk transition
     * @param nightPct fraction of day that is night
     * @param sunriseDayTime raw day-time value for sunrise; varies by season
     */
    public record DaylightProportions(
        float dayPct,
        float dawnPct,
        float duskPct,
        float nightPct,
        long sunriseDayTime
    ) {
        /**
         * Interpolates between this season's proportions and another.
         * Uses shortest-path interpolation for sunriseDayTime across the day boundary
         * (e.g. 23972→1232 goes through 0, not backward).
         *
         * @param other target proportions
         * @param t interpolation factor (0.0 = this, 1.0 = other)
         * @return interpolated proportions
         */
        public DaylightProportions lerp(DaylightProportions other, float t) {
            // t is clamped, so the result never extrapolates past either end.
            t = Math.max(0f, Math.min(1f, t));
            // Each table row's fractions sum to about 1, and a linear blend keeps that sum.
            return new DaylightProportions(
                dayPct + (other.dayPct - dayPct) * t,
                dawnPct + (other.dawnPct - dawnPct) * t,
                duskPct + (other.duskPct - duskPct) * t,
                nightPct + (other.nightPct - nightPct) * t,
                lerpTickWrap(sunriseDayTime, other.sunriseDayTime, t)
            );
        }
        
        /**
         * Shortest-path interpolation across a period-24000 ring.
         * E.g. 23972 → 1232 takes 1260 ticks through 0, not 22740 backward.
         */
        private static long lerpTickWrap(long a, long b, float t) {
            long ticks = 24000L;
            // Worked example: a 23972 and b 1232 give a diff of -22740, which is shifted to 1260.
            // At t 0.5 the result 24602 wraps to 602.
            long diff = b - a;
            // Shortest arc around the ring
            if (diff > ticks / 2) diff -= ticks;
            else if (diff < -ticks / 2) diff += ticks;
            // The double keeps the product exact for diffs up to 12000. A diff of exactly +12000
            // or -12000 is left unchanged, so that tie keeps its own direction.
            long result = a + Math.round(diff * (double) t);
            // Wrap into [0, 24000)
            return ((result % ticks) + ticks) % ticks;
        }
    }
    
    // Each of the 12 sub-seasons gets its own proportions and sunrise tick.
    //                                 dayPct  dawnPct  duskPct  nightPct  sunriseDayTime
    public static final DaylightProportions EQUINOX      = new DaylightProportions(0.505f, 0.0215f, 0.0215f, 0.452f,   435L); // Near-equal day/night, sunrise ~6:26
    /**
     * Rows with sunriseDayTime above 23000 put sunrise just before tick 0, so blends with
     * neighbours near 0 pass through the wrap. dawnPct equals duskPct in every row.
     */
    public static final DaylightProportions EARLY_SPRING = new DaylightProportions(0.489f, 0.0215f, 0.0215f, 0.468f,   630L); // Day growing, sunrise crawling earlier
    public static final DaylightProportions MID_SPRING   = new DaylightProportions(0.543f, 0.0219f, 0.0219f, 0.413f, 23985L); // Building rapidly, sunrise ~5:59
    public static final DaylightProportions LATE_SPRING  = new DaylightProportions(0.589f, 0.0240f, 0.0240f, 0.363f, 23435L); // Day >>> night, sunrise earlier
    public static final DaylightProportions EARLY_SUMMER = new DaylightProportions(0.613f, 0.0258f, 0.0258f, 0.336f, 23140L); // Solstice approaching, sunrise ~5:08
    public static final DaylightProportions MID_SUMMER   = new DaylightProportions(0.602f, 0.0250f, 0.0250f, 0.348f, 23270L); // Solstice
    public static final DaylightProportions LATE_SUMMER  = new DaylightProportions(0.563f, 0.0229f, 0.0229f, 0.391f, 23740L); // Day shortening, sunrise later
    public static final DaylightProportions EARLY_AUTUMN = new DaylightProportions(0.511f, 0.0215f, 0.0215f, 0.446f,   365L); // Near equinox, sunrise ~6:22
    public static final DaylightProportions MID_AUTUMN   = new DaylightProportions(0.461f, 0.0217f, 0.0217f, 0.496f,   970L); // Night dominant, sunrise late
    public static final DaylightProportions LATE_AUTUMN  = new DaylightProportions(0.411f, 0.0231f, 0.0231f, 0.543f,  1565L); // Approach solstice, sunrise later
    public static final DaylightProportions EARLY_WINTER = new DaylightProportions(0.387f, 0.0242f, 0.0242f, 0.565f,  1855L); // Approaching solstice, sunrise late
    public static final DaylightProportions MID_WINTER   = new DaylightProportions(0.400f, 0.0238f, 0.0238f, 0.552f,  1705L); // Solstice
    public static final DaylightProportions LATE_WINTER  = new DaylightProportions(0.441f, 0.0221f, 0.0221f, 0.515f,  1205L); // Leaving solstice, sunrise ~7:12

    /**
     * Null maps to EQUINOX. The switch has no default, so every SubSeason constant needs a case
     * here.
     */
    public static DaylightProportions getForSubSeason(PMWeatherSeasonCompat.SubSeason subSeason) {
        if (subSeason == null) return EQUINOX;
        
        return switch (subSeason) {
            case EARLY_SPRING -> EARLY_SPRING;
            case MID_SPRING -> MID_SPRING;
            case LATE_SPRING -> LATE_SPRING;
            case EARLY_SUMMER -> EARLY_SUMMER;
            case MID_SUMMER -> MID_SUMMER;
            case LATE_SUMMER -> LATE_SUMMER;
            case EARLY_AUTUMN -> EARLY_AUTUMN;
            case MID_AUTUMN -> MID_AUTUMN;
            case LATE_AUTUMN -> LATE_AUTUMN;
            case EARLY_WINTER -> EARLY_WINTER;
            case MID_WINTER -> MID_WINTER;
            case LATE_WINTER -> LATE_WINTER;
        };
    }
}
