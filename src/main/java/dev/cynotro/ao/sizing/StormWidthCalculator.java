package dev.cynotro.ao.sizing;

import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.cynotro.ao.sounding.SoundingData;
import dev.protomanly.pmweather.config.ServerConfig;
import dev.protomanly.pmweather.weather.Storm;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Tornado width calculator: a base roll by windspeed, scaled by sounding, windspeed and random factors.
 */
public class StormWidthCalculator {

    // Widths computed ahead of time per storm; each entry is handed out once and then removed.
    private static final Map<Storm, WidthResult> PRE_CALCULATED = new WeakHashMap<>();

    public static int calculateNatural(int windspeed) {
        int baseWidth = calculateBaseWidth(windspeed);
        return applyPipeline(baseWidth, windspeed);
    }

    /**
     * Rolls the multipliers once and stores them, so getPreCalculated hands back this exact width.
     */
    public static WidthResult preCalculate(Storm storm, int baseWidth, int windspeed) {
        float soundingMult = soundingMultiplier();
        float windFactor = windspeedFactor(windspeed);
        // random variance between 0.5 and 1.1
        float variance = 0.5f + ThreadLocalRandom.current().nextFloat() * 0.6f;
        int finalWidth = roundAndClamp(baseWidth, soundingMult, windFactor, variance);

        WidthResult r = new WidthResult(baseWidth, finalWidth, soundingMult, windFactor, variance);
        // A second call for the same storm replaces the earlier entry; the weak key lets the entry
        // go once the storm is otherwise unreferenced.
        PRE_CALCULATED.put(storm, r);
        return r;
    }

    public static WidthResult getPreCalculated(Storm storm) {
        // Returns null if nothing was stored or it was already taken.
        return PRE_CALCULATED.remove(storm);
    }

    /**
     * Re-run the width pipeline for an existing base width and the given windspeed.
     */
    public static int recalculate(int baseWidth, int windspeed) {
        return applyPipeline(baseWidth, windspeed);
    }

    // everything after the base roll: three multipliers stacked on top of it,
    // all of them rolled fresh on every call.
    private static int applyPipeline(int baseWidth, int windspeed) {
        float soundingMult = soundingMultiplier();
        float windFactor = windspeedFactor(windspeed);
        // random variance between 0.5 and 1.1
        float variance = 0.5f + ThreadLocalRandom.current().nextFloat() * 0.6f;
        return roundAndClamp(baseWidth, soundingMult, windFactor, variance);
    }

    // round the raw product to the nearest 10, then clamp it to [10, maxTornadoWidth]
    private static int roundAndClamp(int baseWidth, float soundingMult, float windFactor, float variance) {
        // The cast truncates before rounding: 40 * 1.0 * 1.05 * 0.8 = 33.6 becomes 33, which then
        // rounds to 30.
        int newWidth = (int)(baseWidth * soundingMult * windFactor * variance);
        // Rounds half up, so 64 gives 60 and 65 gives 70.
        newWidth = ((newWidth + 5) / 10) * 10;
        newWidth = Math.max(10, newWidth);
        // Applied after the floor of 10, so a configured cap below 10 wins.
        newWidth = Math.min(newWidth, (int) ServerConfig.maxTornadoWidth);
        return newWidth;
    }

    private static float soundingMultiplier() {
        SoundingData sounding = ServerSoundingManager.getCurrentSounding();
        if (sounding != null && sounding.getIndices() != null) {
            float m = sounding.getIndices().getWidthMultiplier();
            // Keeps the sounding's effect within 0.5 to 2.5; with no sounding or no indices the
            // factor is 1.0.
            return Math.max(0.5f, Math.min(2.5f, m));
        }
        return 1.0f;
    }

    // base width roll by windspeed band, before any multipliers
    public static int calculateBaseWidth(int windspeed) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Band edges match the EF_WINDSPEED_RANGES lower bounds; nextInt excludes its bound, so
        // this band gives 10..19 and the top band 96..192.
        if (windspeed < 65) return 10 + r.nextInt(10);
        if (windspeed < 86) return 16 + r.nextInt(9);
        if (windspeed < 111) return 16 + r.nextInt(17);
        if (windspeed < 136) return 32 + r.nextInt(33);
        if (windspeed < 166) return 64 + r.nextInt(33);
        if (windspeed < 201) return 96 + r.nextInt(33);
        return 96 + r.nextInt(97);
    }

    // the wind correction: weak winds shrink the width, stronger winds give it a small boost
    public static float windspeedFactor(int windspeed) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Below 86 the factor is always under 1, at most 0.49 or 0.99; from 86 up it runs from 1.0
        // to at most 1.25.
        if (windspeed < 65) return 0.1f + r.nextFloat() * 0.39f;
        if (windspeed < 86) return 0.5f + r.nextFloat() * 0.49f;
        if (windspeed < 111) return 1.0f + r.nextFloat() * 0.05f;
        if (windspeed < 136) return 1.0f + r.nextFloat() * 0.1f;
        if (windspeed < 166) return 1.0f + r.nextFloat() * 0.15f;
        if (windspeed < 201) return 1.0f + r.nextFloat() * 0.2f;
        return 1.0f + r.nextFloat() * 0.25f;
    }

    // windspeed range per EF rating (EF0..EF5)
    public static final int[][] EF_WINDSPEED_RANGES = {
        {65, 85},   // EF0
        {86, 110},  // EF1
        {111, 135}, // EF2
        {136, 165}, // EF3
        {166, 200}, // EF4
        {201, 220}  // EF5
    };

    public static class WidthResult {
        public final int baseWidth;
        public final int finalWidth;
        public final float soundingMultiplier;
        public final float windspeedFactor;
        public final float variance;
        public WidthResult(int baseWidth, int finalWidth, float soundingMultiplier, float windspeedFactor, float variance) {
            this.baseWidth = baseWidth;
            this.finalWidth = finalWidth;
            this.soundingMultiplier = soundingMultiplier;
            this.windspeedFactor = windspeedFactor;
            this.variance = variance;
        }
    }
}
