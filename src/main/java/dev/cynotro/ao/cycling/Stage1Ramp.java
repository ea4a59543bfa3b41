package dev.cynotro.ao.cycling;

/**
 * PMWU-AO custom Stage-1 dBZ ramp.
 *
 * Computes a scale factor that, applied to PMW's natural Stage-1 peak,
 * yields the desired dBZ peak for a given cell energy.
 *
 * Energy → desired dBZ peak:
 *
 *     low  cell (E = 0..25)   : peak = 43 * (E/25)
 *     high cell (E = 25..100) : peak = 43 + 15 * ((E-25)/75)
 */
public final class Stage1Ramp {

    private Stage1Ramp() {}

    /** Energy at which we transition from the "low cell" to "high cell" branch. */
    public static final int STAGE1_FAST_END = 25;

    /** Peak dBZ at the end of the low-cell branch. */
    public static final float STAGE1_FAST_END_DBZ = 43.0f;

    /** Peak dBZ at full energy. */
    public static final float STAGE1_DBZ_CAP = 58.0f;

    /**
     * Compute a scale factor {@code s} such that PMW's natural Stage-1 peak
     * multiplied by {@code s} gives the desired dBZ peak for the given energy.
     *
     * @param energy cell energy (0-100)
     * @return scale value
     */
    public static float scaleAtStage1(int energy) {
        // Out-of-range energy is clamped, so -5 behaves as 0 and 140 as 100.
        int e = Math.max(0, Math.min(100, energy));

        // Intensity from energy, with a soft (quarter) slope above 0.8.
        float intensity = 0.1f + 0.7f * (e / 100.0f);
        if (intensity > 0.8f) {
            intensity = 0.8f + (intensity - 0.8f) / 4.0f;
        }
        // Energy 100 gives intensity 0.8, core 1.5 * sqrt(0.4) ≈ 0.949, and a natural peak of
        // about 57.98.
        float coreIntensity = 1.5f * (float) Math.sqrt(intensity / 2.0f);
        // Natural reflectivity peak: 60 * pow(coreIntensity, 0.65)
        float pmwNaturalPeak = 60.0f * (float) Math.pow(coreIntensity, 0.65);
        // Guards the division below. With energy clamped, intensity is at least 0.1, so the
        // natural peak is at least about 29.5.
        if (pmwNaturalPeak < 0.001f) return 0.0f;

        float desiredPeak;
        // Both branches give 43 at E = 25, so the ramp has no step there.
        if (e <= STAGE1_FAST_END) {
            // E = 10 gives 43 * 0.4 = 17.2 dBZ; E = 0 gives 0, so the scale is 0.
            desiredPeak = STAGE1_FAST_END_DBZ * (e / (float) STAGE1_FAST_END);
        } else {
            // E = 50 gives 43 + 15 * (25 / 75) = 48 dBZ; E = 100 gives 58.
            desiredPeak = STAGE1_FAST_END_DBZ + (STAGE1_DBZ_CAP - STAGE1_FAST_END_DBZ)
                    * ((e - STAGE1_FAST_END) / (float) (100 - STAGE1_FAST_END));
        }
        // E = 100 gives about 58 / 57.98 ≈ 1.0003, so full energy keeps roughly the natural peak.
        return desiredPeak / pmwNaturalPeak;
    }
}
