package dev.cynotro.ao.outlook;

import dev.cynotro.ao.sounding.ServerSoundingManager;

/**
 * Shared half-bell weight for the time-of-day window that lays winter
 * precip around the active event peak.
 */
public final class WinterPrecipWindow {

    /**
     * Half of the active window. Total window = ±6000 ticks around peak =
     * 12000 ticks = 10 real-world minutes at 20 TPS, or 12h game time.
     */
    public static final long HALF_TICKS = 6000L;

    private WinterPrecipWindow() {}

    /**
     * Half-bell envelope at the supplied day time. Routes through
     * {@link ServerSoundingManager#getPeakDayTime}. Returns 0 at edges
     * ±{@link #HALF_TICKS} off-peak (and when no peak is set); smoothstep
     * climb toward 1.0 at peak.
     */
    public static float envelope(long dayTime) {
        long peak = ServerSoundingManager.getPeakDayTime();
        // A negative peak means no peak is set.
        if (peak < 0L) return 0f;
        long dist = ServerSoundingManager.tickDistance(dayTime, peak);
        // Linear weight: 1 at peak, 0 at ±6000. For example, 3000 ticks off gives t = 0.5 and
        // envelope 0.5; 1500 ticks off gives t = 0.75 and envelope 0.84375.
        float t = 1f - Math.abs(dist) / (float) HALF_TICKS;
        if (t <= 0f) return 0f;
        return t * t * (3f - 2f * t); // smoothstep
    }

    /** True while the envelope is above zero. */
    public static boolean active(long dayTime) {
        return envelope(dayTime) > 0f;
    }
}
