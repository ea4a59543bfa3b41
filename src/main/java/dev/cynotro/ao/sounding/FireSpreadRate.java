package dev.cynotro.ao.sounding;

public enum FireSpreadRate {

    VERY_SLOW("Very Slow", "§a"),
    SLOW("Slow", "§e"),
    FAST("Fast", "§6"),
    VERY_FAST("Very Fast", "§c");

    private final String label;
    private final String colorCode;

    FireSpreadRate(String label, String colorCode) {
        this.label = label;
        this.colorCode = colorCode;
    }

    public String getLabel() { return label; }
    public String getColorCode() { return colorCode; }

    /**
     * Classify fire spread rate from surface RH and wind speed (knots).
     * Uses surface RH as the primary driver and applies a windspeed bump.
     */
    public static FireSpreadRate classify(float surfaceRh, float surfaceWindKts) {
        // RH is a 0..1 fraction; NaN or negative RH falls back to SLOW.
        if (Float.isNaN(surfaceRh) || surfaceRh < 0) {
            return SLOW;
        }

        FireSpreadRate rate;
        if (surfaceRh >= 0.80f) {
            rate = VERY_SLOW;
        } else if (surfaceRh >= 0.55f) {
            rate = SLOW;
        } else if (surfaceRh < 0.35f && !Float.isNaN(surfaceWindKts) && surfaceWindKts > 20f) {
            rate = VERY_FAST;
        } else {
            rate = FAST;
        }

        return rate;
    }
}
