/*
 * Holds the daylight settings last received from the server in volatile fields that
 * DaylightCycleClientSync reads on the client tick.
 */
package dev.cynotro.ao.client;

import dev.cynotro.ao.daylight.DaylightCycleManager;

public final class ClientDaylightConfig {

    private ClientDaylightConfig() {}

    public static volatile boolean enabled = false;
    public static volatile int multiplier = 1;
    public static volatile int nightSpeed = 1;
    public static volatile DaylightCycleManager.NightState nightState = DaylightCycleManager.NightState.OFF;
    /**
     * Stays false until apply runs, which keeps the sync from acting on the defaults.
     */
    public static volatile boolean received = false;

    public static void apply(boolean enabled, int multiplier, int nightSpeed, byte nightStateOrdinal) {
        ClientDaylightConfig.enabled = enabled;
        ClientDaylightConfig.multiplier = multiplier;
        ClientDaylightConfig.nightSpeed = nightSpeed;
        DaylightCycleManager.NightState[] states = DaylightCycleManager.NightState.values();
        // Masking with 0xFF maps the byte to 0..255, so -1 becomes 255; an index past the enum
        // leaves the previous night state in place.
        int idx = nightStateOrdinal & 0xFF;
        if (idx >= 0 && idx < states.length) {
            ClientDaylightConfig.nightState = states[idx];
        }
        ClientDaylightConfig.received = true;
    }
}
