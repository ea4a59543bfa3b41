/*
 * Rolls a random per-day intensity for a winter event: the layer count depends on type and the
 * high-end flag, and only blizzards get a wind range and direction. Fire rolls always return the
 * all-zero NONE constant.
 */
package dev.cynotro.ao.outlook.regime;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Per-day intensity profile for winter and fire trajectories: snow/ice
 * layer count plus a wind speed range and direction (blizzards only).
 */
public record EventIntensity(int layerCount, int windMphMin, int windMphMax, double windDirRadians) {
    public static final EventIntensity NONE = new EventIntensity(0, 0, 0, 0);

    public static EventIntensity rollWinter(WinterEventType type, boolean highEnd) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        return switch (type) {
            case BLIZZARD -> {
                // nextInt(6) yields 0..5, so high-end gives 3..8 layers; otherwise 1..3.
                int layers = highEnd ? 3 + rng.nextInt(6) : 1 + rng.nextInt(3);
                int windMin = highEnd ? 50 : 30;
                int windMax = highEnd ? 75 : 50;
                // Uniform direction in [0, 2π) radians.
                double dir = rng.nextDouble() * Math.PI * 2.0;
                yield new EventIntensity(layers, windMin, windMax, dir);
            }
            case SNOW_STORM -> {
                int layers = highEnd ? 3 + rng.nextInt(6) : 1 + rng.nextInt(3);
                yield new EventIntensity(layers, 0, 0, 0);
            }
            case ICE_STORM -> {
                // Ice storms run thinner: 2..4 layers high-end, else 1..2.
                int layers = highEnd ? 2 + rng.nextInt(3) : 1 + rng.nextInt(2);
                yield new EventIntensity(layers, 0, 0, 0);
            }
        };
    }

    /**
     * Both arguments are ignored.
     */
    public static EventIntensity rollFire(int finalCat, boolean highEnd) {
        // This record carries no fire-specific intensity data.
        return NONE;
    }

    public enum WinterEventType { BLIZZARD, SNOW_STORM, ICE_STORM }
}
