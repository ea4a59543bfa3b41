package dev.cynotro.ao.cycling;

/**
 * Six mode buckets — each mode defines a precip multiplier that storm
 * cycling applies to {@code storm.rainIntensity}. Modes transition smoothly
 * during occlusion so the visible rain density never "jumps".
 */
public enum StormMode {
    /** Low precip — multiplier 0.25. */
    LP1(0.25f, "LP1"),
    /** Low precip — multiplier 0.5. */
    LP2(0.5f, "LP2"),
    /** Classic — multiplier 0.8. Fallback bucket for missing data. */
    CLASSIC1(0.8f, "Classic1"),
    /** Classic — multiplier 1.05. */
    CLASSIC2(1.05f, "Classic2"),
    /** High Precip — multiplier 1.3. */
    HP1(1.3f, "HP1"),
    /** High Precip — multiplier 1.7. */
    HP2(1.7f, "HP2");

    /**
     * Modes are ordered low to high multiplier. Interpolation between any two is linear, so order
     * does not matter to it.
     */
    private final float precipMultiplier;
    private final String displayName;

    StormMode(float precipMultiplier, String displayName) {
        this.precipMultiplier = precipMultiplier;
        this.displayName = displayName;
    }

    public float getPrecipMultiplier() { return precipMultiplier; }
    /**
     * The display name is used only in log lines in the shown code.
     */
    public String getDisplayName() { return displayName; }
}
