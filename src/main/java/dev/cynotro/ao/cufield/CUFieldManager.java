package dev.cynotro.ao.cufield;

import dev.cynotro.ao.client.ClientSoundingState;
import dev.cynotro.ao.outlook.OutlookManager;
import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.cynotro.ao.sounding.SoundingData;

/**
 * Manages a smoothed overcast boost driven by convective risk categories,
 * gated by an envelope around each outbreak peak.
 *
 * Around each outbreak peak a 6000-tick envelope window is built:
 *   - Risk categories map to a 0.08–0.55 peak boost;
 *   - Smoothed values rise at 0.015/tick and fall at 0.03/tick.
 *
 * The overcast fraction from the sky regime is smoothed at a much slower
 * rate so clouds build and clear gradually.
 *
 * CLIENT SIDE — updated via {@link #onClientTick(long)}.
 */
public class CUFieldManager {

    /**
     * Baseline overcast fraction for a clear sky regime.
     */
    public static final float BASELINE_CLEAR  = 0.00f;

    /** Minimal baseline used when no sounding is available and outside outbreaks. */
    public static final float BASELINE_THIN   = 0.05f;

    /**
     * Extra cloud thickness for the Stratiform regime, giving a thick,
     * blanketing overcast.
     */
    public static final float STRATIFORM_OVERCAST = 0.85f;

    /** Overcast fraction at full Winter Day 1 envelope strength. */
    public static final float WINTER_OVERCAST = 2.0f;

    /**
     * lerpToward rises by 0.015 per tick and falls by 0.03 per tick. Going from 0 to BOOST_HIGH
     * 0.55 takes about 37 ticks.
     */
    private static final float LERP_RATE          = 0.03f;   // per-tick step for boost smoothing
    /** Slower ramp rate for large overcast changes (clear→overcast, winter events). */
    private static final float OVERCAST_LERP_RATE = 0.0007f; // ~1430 ticks (~71 s) ramp time — clouds build over the event
    /**
     * For this many ticks after start or reset, values snap straight to their targets. Joining
     * mid-outbreak therefore shows the current state immediately instead of ramping up from zero.
     */
    private static final int   PRIME_TICKS        = 100;

    /**
     * These are written by the client tick and read by the getters. Until the first tick, the
     * getters return their defaults.
     */
    private static volatile boolean enabled      = false;
    private static volatile int     primeTicks   = PRIME_TICKS;

    private static volatile float currentBoost      = 0.0f;
    private static volatile float targetBoost        = 0.0f;

    /** Smoothed live-data values used for computing the cloud envelope boost. */
    private static volatile float currentEnvelope    = 0.0f;
    private static volatile float currentPeakTarget  = 0.0f;

    /** Smoothed live-data value for the raw overcast fraction. */
    private static volatile float currentOvercast    = BASELINE_THIN;

    private enum SkyRegime { CLEAR, CU_FIELD, STRATIFORM }
    /**
     * Starting as CU_FIELD means the first classification uses only the strict thresholds, without
     * hysteresis.
     */
    private static volatile SkyRegime    lastRegime        = SkyRegime.CU_FIELD;
    private static volatile SoundingData lastClassifiedSounding = null;
    /**
     * -1 serves both as "unset" and as the CU_FIELD signal. Either way the risk-based blend in
     * computeRegimeTarget is used.
     */
    private static volatile float        lastRegimeTarget  = -1f; // -1 = unset

    // ==================== Envelope parameters ====================

    // Peak cloud boost per risk category.

    private static final float BOOST_TSTM = 0.08f;
    private static final float BOOST_MRGL = 0.15f;
    private static final float BOOST_SLGT = 0.25f;
    private static final float BOOST_ENH  = 0.35f;
    private static final float BOOST_MDT  = 0.45f;
    private static final float BOOST_HIGH = 0.55f;

    // ==================== Envelope computation ====================

    /**
     * Returns the peak-based envelope strength [0-1] for the given dayTime,
     * used to drive the cloud boost ramp.
     *
     * The window spans 6000 ticks total:
     * - 3000–1000 before peak: ramp up (0 → 1)
     * - 1000 before–2000 after: hold  (1)
     * - 2000–3000 after:       fade  (1 → 0)
     */
    private static float getEnvelope(long dayTime) {
        long peakDayTime = ServerSoundingManager.getPeakDayTime();
        // A negative peak dayTime means no peak is scheduled.
        if (peakDayTime < 0) return 0.0f;
        // Positive distance is after the peak. For example, dist 2500 gives 0.5 while fading, and
        // dist -2000 gives 0.5 while ramping. The curve is continuous and reaches 0 at ±3000.
        long dist = ServerSoundingManager.tickDistance(peakDayTime, dayTime);
        // 6000-tick total window: ramp up 2000 → hold 3000 → fade 1000
        if (dist >  3000L) return 0.0f;
        if (dist < -3000L) return 0.0f;
        if (dist >  2000L) return 1.0f - (dist - 2000L) / 1000.0f;  // fade out
        if (dist >= -1000L) return 1.0f;                              // hold
        return 1.0f - ((-dist - 1000L) / 2000.0f);                   // ramp up
    }

    /**
     * Winter Day 1 overcast envelope relative to the peak dayTime,
     * with a 2000-tick fade in and a 1000-tick fade out.
     *
     * Fade in:  8000–6000 ticks before peak
     * Full:     6000 before – 6000 after peak
     * Fade out: 6000–7000 ticks after peak
     * Inactive: otherwise
     */
    private static float winterOvercastEnvelope(long dayTime) {
        long peakDayTime = ServerSoundingManager.getPeakDayTime();
        if (peakDayTime < 0) return 0.0f;
        long dist = ServerSoundingManager.tickDistance(peakDayTime, dayTime);
        // At 6500 ticks after the peak this is 0.5. At 7000 before the peak it is also 0.5. It
        // reaches exactly 0 at +7000 and -8000.
        if (dist >= 7000L)  return 0.0f;
        if (dist >  6000L)  return (7000L - dist) / 1000.0f;  // fade out
        if (dist >= -6000L) return 1.0f;                        // full plateau
        if (dist >  -8000L) return 1.0f - ((-dist - 6000L) / 2000.0f); // fade in
        return 0.0f;
    }

    /**
     * Returns the cloud boost target for the current risk level.
     * Non-convective categories give no boost.
     */
    private static float getBoostForRisk() {
        ServerSoundingManager.RiskCategory risk = ServerSoundingManager.getCurrentRisk();
        // A missing risk uses the TSTM floor, while risk categories not listed below give 0.
        if (risk == null) return BOOST_TSTM; // no risk field yet — use floor
        return switch (risk) {
            case HIGH  -> BOOST_HIGH;
            case MDT   -> BOOST_MDT;
            case ENH   -> BOOST_ENH;
            case SLGT  -> BOOST_SLGT;
            case MRGL  -> BOOST_MRGL;
            case TSTM  -> BOOST_TSTM;
            default    -> 0.0f;
        };
    }

    // ==================== Tick update ====================

    /**
     * Called every client tick.
     * Computes the smoothed target boost from the current risk level, then
     * lerps currentBoost toward it.
     */
    public static void onClientTick(long dayTime) {
        enabled = true;

        // Compute rich target values from live data (zero when no outbreak).
        float rawEnvelope   = getEnvelope(dayTime);
        float rawPeakBoost  = getBoostForRisk();
        targetBoost = rawEnvelope * rawPeakBoost;

        // Computed every tick, including priming ticks, so the regime cache stays current.
        float rawOvercast = computeRegimeTarget(dayTime);

        if (primeTicks > 0) {
            primeTicks--;
            currentEnvelope   = rawEnvelope;
            currentPeakTarget = rawPeakBoost;
            currentBoost      = targetBoost;
            currentOvercast   = rawOvercast;
            return;
        }

        currentEnvelope   = lerpToward(currentEnvelope,   rawEnvelope);
        currentPeakTarget = lerpToward(currentPeakTarget, rawPeakBoost);
        currentBoost      = lerpToward(currentBoost,      targetBoost);
        // currentOvercast lerps at a slower rate so clouds build over minutes, not seconds.
        currentOvercast   = lerpTowardAtRate(currentOvercast, rawOvercast, OVERCAST_LERP_RATE);
    }

    /** Smoothly moves {@code current} one step toward {@code target}. */
    private static float lerpToward(float current, float target) {
        // Rises at half LERP_RATE, falls at full LERP_RATE.
        if (current < target) return Math.min(current + LERP_RATE * 0.5f, target);
        else                  return Math.max(current - LERP_RATE,         target);
    }

    /** Moves {@code current} toward {@code target} by at most {@code rate} per call. */
    private static float lerpTowardAtRate(float current, float target, float rate) {
        // A full winter swing from 0.05 to 2.0 at OVERCAST_LERP_RATE takes about 2786 ticks.
        if (current < target) return Math.min(current + rate, target);
        else                  return Math.max(current - rate, target);
    }

    // ==================== Overcast regime tracking ====================

    /**
     * Determines the target overcast fraction from PMWeather sounding data.
     * Winter Day 1 takes priority. Classification is re-evaluated only when
     * a new sounding reference is seen.
     */
    private static float computeRegimeTarget(long dayTime) {
        // Winter takes priority only while its envelope is positive. Outside that window the
        // sounding regime applies even on winter days.
        if (OutlookManager.getWinterDay1() != OutlookManager.WinterCategory.NONE) {
            float winterEnvelope = winterOvercastEnvelope(dayTime);
            if (winterEnvelope > 0.0f) return WINTER_OVERCAST * winterEnvelope;
        }

        SoundingData sounding = ClientSoundingState.getCurrentSounding();
        // Returning early here leaves the cached regime untouched for when a sounding returns.
        if (sounding == null || sounding.getIndices() == null) return BASELINE_THIN;

        // This is a reference comparison, so reclassification happens only when a new sounding
        // object arrives.
        if (sounding != lastClassifiedSounding) {
            lastClassifiedSounding = sounding;
            SoundingData.Indices idx = sounding.getIndices();
            int   cape     = idx.getSBCAPE();
            // With the 0.5 default, STRATIFORM is unreachable. CLEAR holds only if the regime was
            // already CLEAR and CAPE is below 200.
            float humidity = idx.hasHumidity() ? idx.getHumidity() : 0.5f;

            SkyRegime regime = classifyRegime(cape, humidity);
            lastRegime = regime;
            lastRegimeTarget = switch (regime) {
                case CLEAR     -> BASELINE_CLEAR;
                case CU_FIELD  -> -1.0f; // signal: use risk-based calculation
                case STRATIFORM -> STRATIFORM_OVERCAST;
            };
        }

        // Cu-field regime: use risk-based rich values (envelope-gated).
        if (lastRegimeTarget < 0f) {
            float envelope = getEnvelope(dayTime);
            float peak     = getBoostForRisk();
            // Envelope 0 gives BASELINE_THIN, and envelope 1 gives the risk peak. With envelope
            // 0.5 and peak 0.25 the result is 0.025 + 0.125 = 0.15.
            return BASELINE_THIN * (1f - envelope) + peak * envelope;
        }
        return lastRegimeTarget;
    }

    /** Classifies sky regime with simple hysteresis to avoid rapid switching. */
    private static SkyRegime classifyRegime(int cape, float humidity) {
        // Leaving a regime needs stricter values than staying in it. Humidity 0.8 with CAPE 400
        // stays STRATIFORM only if the regime was already STRATIFORM, and becomes CU_FIELD
        // otherwise.
        SkyRegime prev = lastRegime;
        // Hysteresis: the previous Stratiform or Clear regime is kept under looser thresholds; CU_FIELD otherwise.
        if (prev == SkyRegime.STRATIFORM && humidity >= 0.75f && cape < 500)
            return SkyRegime.STRATIFORM;
        if (humidity >= 0.85f && cape < 300)
            return SkyRegime.STRATIFORM;
        if (prev == SkyRegime.CLEAR && humidity < 0.55f && cape < 200)
            return SkyRegime.CLEAR;
        if (humidity < 0.45f && cape < 100)
            return SkyRegime.CLEAR;
        return SkyRegime.CU_FIELD;
    }

    // ==================== Public getters ====================

    /** Smoothed cloud boost 0–1 for the shader uniform. */
    public static float getOvercastBoost() { return enabled ? currentBoost : 0.0f; }

    /** Envelope strength 0–1 (1 = mid-outbreak, 0 = no active outbreak). */
    public static float getEnvelopeStrength() { return enabled ? currentEnvelope : 0.0f; }

    /** Smoothed peak boost for the current risk category (0 when no risk). */
    public static float getPeakTarget() { return enabled ? currentPeakTarget : 0.0f; }

    public static boolean isEnabled() { return enabled; }

    /**
     * Returns the unsmoothed winter Day 1 overcast envelope [0-1],
     * or 0 when no Winter Day 1 category is active.
     */
    public static float winterSkyStrength(long dayTime) {
        if (OutlookManager.getWinterDay1() == OutlookManager.WinterCategory.NONE) return 0f;
        return winterOvercastEnvelope(dayTime);
    }

    /** Unsmoothed target boost. */
    public static float getTargetBoost() { return targetBoost; }

    /** True during the 6000-tick window around a convective outbreak peak. */
    public static boolean isCUFieldActive(long dayTime) {
        // True only strictly inside ±3000 ticks of the peak, because the envelope is exactly 0 at
        // both edges.
        return getEnvelope(dayTime) > 0f;
    }

    /** True during the 3000-tick cloud-spawn window around each outbreak peak. */
    public static boolean isInSpawnWindow(long dayTime) {
        long peakDayTime = ServerSoundingManager.getPeakDayTime();
        if (peakDayTime < 0) return false;
        long dist = ServerSoundingManager.tickDistance(peakDayTime, dayTime);
        // This window, from 1000 before to 2000 after the peak, inclusive, matches the hold
        // plateau of getEnvelope.
        return dist <= 2000L && dist >= -1000L;
    }

    /**
     * Returns the current smoothed overcast fraction driven by the sounding regime
     * and Winter Day 1 events. 0.0 = completely clear sky; BASELINE_THIN when not enabled.
     */
    public static float getCurrentOvercast() { return enabled ? currentOvercast : BASELINE_THIN; }

    /**
     * This clears the enabled flag and restarts priming. The getters return defaults until the
     * next onClientTick.
     */
    public static void reset() {
        currentBoost           = 0.0f;
        targetBoost            = 0.0f;
        currentEnvelope        = 0.0f;
        currentPeakTarget      = 0.0f;
        currentOvercast        = BASELINE_THIN;
        lastClassifiedSounding = null;
        lastRegimeTarget       = -1f;
        lastRegime             = SkyRegime.CU_FIELD;
        enabled                = false;
        primeTicks             = PRIME_TICKS;
    }
}
