/*
 * Holds fixed seven-day risk trajectories for three hazard families (severe, fire and winter),
 * built once by the static blocks into immutable lists grouped by final category. Every shape ends
 * on its own category's peak role at slot 6, and the earlier slots step up toward it. The pick
 * methods take an integer category (0 is quiet) and return one shape from that pool uniformly at
 * random. The count and shapeAt methods walk the same pools deterministically. The returned arrays
 * are the instances held in the lists, so writing into one changes it for every later caller.
 */
package dev.cynotro.ao.outlook.regime;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Hardcoded trajectory shapes per category. Each shape array has seven
 * slots describing the role each day plays on the way to the category's
 * peak.
 *
 * <p>Variety comes from each category being realized by one or more shapes
 * picked uniformly at random per roll. Unknown categories fall back to the
 * quiet (NONE) shapes.</p>
 */
public final class TrajectoryLibrary {
    /**
     * Only static members exist, so no instance is ever needed.
     */
    private TrajectoryLibrary() {}

    /* ------------------------------------------------------------------ */
    /* Severe categorical slot roles                                       */
    /* ------------------------------------------------------------------ */

    public enum SevereSlot {
        /**
         * Constants run from quiet to strongest, and each shape climbs through them in this order,
         * for example N, P15, P30, then EN.
         */
        NONE,
        PROB_15,
        PROB_30,
        TSTM,
        MRGL,
        SLGT,
        ENH,
        MDT,
        HIGH
    }

    /* ------------------------------------------------------------------ */
    /* Fire weather slot roles                                             */
    /* ------------------------------------------------------------------ */

    public enum FireSlot {
        NONE,
        PCT_40,
        PCT_70,
        ELEV,
        CRIT,
        EXTM
    }

    /* ------------------------------------------------------------------ */
    /* Winter storm slot roles                                             */
    /* ------------------------------------------------------------------ */

    public enum WinterSlot {
        NONE,
        PCT_40,
        PCT_70,
        CATEGORICAL
    }

    /* ================================================================== */
    /* Severe shapes                                                       */
    /* ================================================================== */

    private static final List<SevereSlot[]> SEVERE_NONE;
    private static final List<SevereSlot[]> SEVERE_TSTM;
    private static final List<SevereSlot[]> SEVERE_MRGL;
    private static final List<SevereSlot[]> SEVERE_SLGT;
    private static final List<SevereSlot[]> SEVERE_ENH;
    private static final List<SevereSlot[]> SEVERE_MDT;
    private static final List<SevereSlot[]> SEVERE_HIGH;
    static {
        // Short aliases keep each seven-slot literal on one line; this block runs once at class
        // load, so every pool is set before any picker can read it.
        SevereSlot N = SevereSlot.NONE, P15 = SevereSlot.PROB_15, P30 = SevereSlot.PROB_30,
                T = SevereSlot.TSTM, MG = SevereSlot.MRGL, SL = SevereSlot.SLGT,
                EN = SevereSlot.ENH, MD = SevereSlot.MDT, HI = SevereSlot.HIGH;

        // No severe risk all week.
        SEVERE_NONE = List.<SevereSlot[]>of(
                new SevereSlot[]{N, N, N, N, N, N, N}
        );

        // Quiet with TSTM at the tail.
        SEVERE_TSTM = List.of(
                new SevereSlot[]{N, N, N, N, N, N, T},
                new SevereSlot[]{N, N, N, N, N, T, T}
        );

        // MRGL peak preceded by a TSTM tease.
        SEVERE_MRGL = List.of(
                new SevereSlot[]{N, N, N, N, N, T, MG},
                new SevereSlot[]{N, N, N, N, T, MG, MG}
        );

        // All three SLGT shapes hold SL for the last three days but differ in their run-up: one
        // P15 day, one MRGL day, or two P15 days.
        SEVERE_SLGT = List.of(
                new SevereSlot[]{N, N, N, P15, SL, SL, SL},
                // 1-day MRGL in run-up, then SLGT.
                new SevereSlot[]{N, N, N, N, MG, SL, SL},
                new SevereSlot[]{N, N, P15, P15, SL, SL, SL}
        );

        // The third ENH shape has no probability run-up and goes from four quiet days straight to
        // SL, then EN.
        SEVERE_ENH = List.of(
                new SevereSlot[]{N, N, P15, P30, EN, EN, EN},
                new SevereSlot[]{N, N, P15, P15, SL, EN, EN},
                new SevereSlot[]{N, N, N, N, SL, EN, EN}
        );

        // The second MDT shape reaches MD only on the final day, while the third holds MD for
        // three days after a P15/P30 run-up.
        SEVERE_MDT = List.of(
                new SevereSlot[]{N, N, P15, P30, EN, MD, MD},
                new SevereSlot[]{N, N, N, N, SL, EN, MD},
                new SevereSlot[]{N, P15, P30, P30, MD, MD, MD}
        );

        // Every HIGH shape reaches HI only on slot 6, always with MD on slot 5.
        SEVERE_HIGH = List.of(
                new SevereSlot[]{N, P15, P30, P30, MD, MD, HI},
                new SevereSlot[]{N, N, N, P15, EN, MD, HI},
                new SevereSlot[]{N, N, P15, P30, MD, MD, HI}
        );
    }

    /* ================================================================== */
    /* Fire weather shapes                                                 */
    /* ================================================================== */

    private static final List<FireSlot[]> FIRE_NONE;
    private static final List<FireSlot[]> FIRE_ELEV;
    private static final List<FireSlot[]> FIRE_CRIT;
    private static final List<FireSlot[]> FIRE_EXTM;
    static {
        // Aliases for the fire roles; F4 and F7 are the PCT_40 and PCT_70 run-up roles.
        FireSlot N = FireSlot.NONE, F4 = FireSlot.PCT_40, F7 = FireSlot.PCT_70,
                EV = FireSlot.ELEV, CR = FireSlot.CRIT, EX = FireSlot.EXTM;

        FIRE_NONE = List.<FireSlot[]>of(
                new FireSlot[]{N, N, N, N, N, N, N}
        );

        // Each ELEV shape ends with two ELEV days; the third has no percentage run-up.
        FIRE_ELEV = List.of(
                new FireSlot[]{N, N, N, F4, F4, EV, EV},
                new FireSlot[]{N, N, F4, F4, F4, EV, EV},
                new FireSlot[]{N, N, N, N, N, EV, EV}
        );

        // Each CRIT shape passes through at least one PCT_70 day before the two CRIT days.
        FIRE_CRIT = List.of(
                new FireSlot[]{N, N, F4, F7, F7, CR, CR},
                new FireSlot[]{N, F4, F7, F7, F7, CR, CR},
                // 40% run-up, then 70% before CRIT.
                new FireSlot[]{N, N, N, F4, F7, CR, CR}
        );

        // EXTM shapes end with two EXTM days, except the second, which spends slot 5 at CRIT.
        FIRE_EXTM = List.of(
                new FireSlot[]{N, N, F4, F7, F7, EX, EX},
                // EXTM with a CRIT lead-in.
                new FireSlot[]{N, N, F4, F7, F7, CR, EX},
                // Long quiet prefix, then 70% straight into EXTM.
                new FireSlot[]{N, N, N, N, F7, EX, EX}
        );
    }

    /* ================================================================== */
    /* Winter storm shapes (ladder-index buckets)                          */
    /* ================================================================== */

    private static final List<WinterSlot[]> WINTER_NONE;
    private static final List<WinterSlot[]> WINTER_LOW;
    private static final List<WinterSlot[]> WINTER_HIGH;
    static {
        // Aliases for the winter roles; WC marks the categorical days.
        WinterSlot N = WinterSlot.NONE, W4 = WinterSlot.PCT_40, W7 = WinterSlot.PCT_70,
                WC = WinterSlot.CATEGORICAL;

        WINTER_NONE = List.<WinterSlot[]>of(
                new WinterSlot[]{N, N, N, N, N, N, N}
        );

        // LOW shapes use only 40% run-up days before the two categorical days.
        WINTER_LOW = List.of(
                // 40% run-up into a 2-day categorical window.
                new WinterSlot[]{N, N, N, W4, W4, WC, WC},
                new WinterSlot[]{N, N, W4, W4, W4, WC, WC},
                new WinterSlot[]{N, N, N, N, W4, WC, WC}
        );

        // HIGH shapes add 70% days to the run-up, which is the only difference from the LOW pool.
        WINTER_HIGH = List.of(
                // 40% then 70% run-up into a 2-day categorical window.
                new WinterSlot[]{N, N, W4, W7, W7, WC, WC},
                new WinterSlot[]{N, W4, W7, W7, W7, WC, WC},
                new WinterSlot[]{N, N, N, W4, W7, WC, WC}
        );
    }

    /* ================================================================== */
    /* Pickers                                                             */
    /* ================================================================== */

    public static SevereSlot[] pickSevereShape(int finalCat) {
        // Categories 0 to 6 map to NONE through HIGH; for example, finalCat 4 selects the three
        // ENH shapes, and nextInt(3) returns 0, 1 or 2, so each is equally likely.
        List<SevereSlot[]> pool;
        switch (finalCat) {
            case 0: pool = SEVERE_NONE; break;
            case 1: pool = SEVERE_TSTM; break;
            case 2: pool = SEVERE_MRGL; break;
            case 3: pool = SEVERE_SLGT; break;
            case 4: pool = SEVERE_ENH;  break;
            case 5: pool = SEVERE_MDT;  break;
            case 6: pool = SEVERE_HIGH; break;
            // Negative or too-large categories yield the single all-quiet shape rather than
            // throwing.
            default: pool = SEVERE_NONE; break;
        }
        // The nextInt bound is exclusive and every pool holds at least one shape, so the index is
        // always valid.
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    /**
     * Categories 0 to 3 map to NONE, ELEV, CRIT and EXTM; any other value falls back to the quiet
     * pool.
     */
    public static FireSlot[] pickFireShape(int finalCat) {
        List<FireSlot[]> pool;
        switch (finalCat) {
            case 0: pool = FIRE_NONE; break;
            case 1: pool = FIRE_ELEV; break;
            case 2: pool = FIRE_CRIT; break;
            case 3: pool = FIRE_EXTM; break;
            default: pool = FIRE_NONE; break;
        }
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    /**
     * Bucket 0 is quiet, 1 picks from the LOW pool and 2 from the HIGH pool; other values give the
     * quiet shape.
     */
    public static WinterSlot[] pickWinterShape(int bucket) {
        List<WinterSlot[]> pool;
        switch (bucket) {
            case 0: pool = WINTER_NONE; break;
            case 1: pool = WINTER_LOW; break;
            case 2: pool = WINTER_HIGH; break;
            default: pool = WINTER_NONE; break;
        }
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    /* ================================================================== */
    /* Index accessors — deterministic enumeration of the library.        */
    /* ================================================================== */

    public static int severeShapeCount(int finalCat) {
        // Returns the size of the pool that severeShapeAt reads for the same category; the default
        // of 1 matches the single-entry quiet pool that unknown categories fall back to.
        switch (finalCat) {
            case 0: return SEVERE_NONE.size();
            case 1: return SEVERE_TSTM.size();
            case 2: return SEVERE_MRGL.size();
            case 3: return SEVERE_SLGT.size();
            case 4: return SEVERE_ENH.size();
            case 5: return SEVERE_MDT.size();
            case 6: return SEVERE_HIGH.size();
            default: return 1;
        }
    }

    /**
     * Mirrors fireShapeAt, including the fallback count of 1 for unknown categories.
     */
    public static int fireShapeCount(int finalCat) {
        switch (finalCat) {
            case 0: return FIRE_NONE.size();
            case 1: return FIRE_ELEV.size();
            case 2: return FIRE_CRIT.size();
            case 3: return FIRE_EXTM.size();
            default: return 1;
        }
    }

    /**
     * Mirrors winterShapeAt, returning 1 for unknown buckets to match the quiet pool.
     */
    public static int winterShapeCount(int bucket) {
        switch (bucket) {
            case 0: return WINTER_NONE.size();
            case 1: return WINTER_LOW.size();
            case 2: return WINTER_HIGH.size();
            default: return 1;
        }
    }

    /**
     * Deterministic counterpart of pickSevereShape, using the same category mapping and fallback.
     */
    public static SevereSlot[] severeShapeAt(int finalCat, int index) {
        List<SevereSlot[]> pool;
        switch (finalCat) {
            case 0: pool = SEVERE_NONE; break;
            case 1: pool = SEVERE_TSTM; break;
            case 2: pool = SEVERE_MRGL; break;
            case 3: pool = SEVERE_SLGT; break;
            case 4: pool = SEVERE_ENH;  break;
            case 5: pool = SEVERE_MDT;  break;
            case 6: pool = SEVERE_HIGH; break;
            default: pool = SEVERE_NONE; break;
        }
        // floorMod wraps any index into range; for the three SLGT shapes, index 4 gives 1 and
        // index -1 gives 2, so callers can loop past the count or go negative without an
        // exception.
        return pool.get(Math.floorMod(index, pool.size()));
    }

    /**
     * Same mapping as pickFireShape, with the index wrapped by floorMod.
     */
    public static FireSlot[] fireShapeAt(int finalCat, int index) {
        List<FireSlot[]> pool;
        switch (finalCat) {
            case 0: pool = FIRE_NONE; break;
            case 1: pool = FIRE_ELEV; break;
            case 2: pool = FIRE_CRIT; break;
            case 3: pool = FIRE_EXTM; break;
            default: pool = FIRE_NONE; break;
        }
        return pool.get(Math.floorMod(index, pool.size()));
    }

    /**
     * Same mapping as pickWinterShape, with the index wrapped by floorMod.
     */
    public static WinterSlot[] winterShapeAt(int bucket, int index) {
        List<WinterSlot[]> pool;
        switch (bucket) {
            case 0: pool = WINTER_NONE; break;
            case 1: pool = WINTER_LOW; break;
            case 2: pool = WINTER_HIGH; break;
            default: pool = WINTER_NONE; break;
        }
        return pool.get(Math.floorMod(index, pool.size()));
    }
}
