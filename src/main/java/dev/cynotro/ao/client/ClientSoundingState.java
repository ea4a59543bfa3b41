/*
 * Holds the latest sounding and its risk label as one immutable snapshot, swapped in by a single
 * volatile write.
 */
package dev.cynotro.ao.client;

import dev.cynotro.ao.sounding.SoundingData;

public class ClientSoundingState {

    private static volatile Snapshot current = Snapshot.EMPTY;

    public record Snapshot(SoundingData sounding, String risk) {
        /** Shared empty snapshot. */
        public static final Snapshot EMPTY = new Snapshot(null, null);
    }

    public static void set(SoundingData data, String risk) {
        current = new Snapshot(data, risk);
    }

    public static void clear() {
        current = Snapshot.EMPTY;
    }

    /**
     * getSnapshot returns a matching pair, while calling the two getters below one after the other
     * can read from two different snapshots.
     */
    public static Snapshot getSnapshot() {
        return current;
    }

    /**
     * Before any set, or after clear, both getters return null from the empty snapshot.
     */
    public static SoundingData getCurrentSounding() {
        return current.sounding;
    }

    public static String getCurrentRisk() {
        return current.risk;
    }
}
