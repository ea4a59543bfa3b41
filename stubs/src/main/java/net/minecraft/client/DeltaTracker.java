// Stand-in for Minecraft's DeltaTracker: how far the game is between two ticks, for frames drawn in
// between.
package net.minecraft.client;

public interface DeltaTracker {
    /** Whole ticks the last frame advanced by, with the fraction. */
    float getGameTimeDeltaTicks();

    /** The fraction of a tick since the last tick, 0 to 1. There is no pause here, so the flag changes nothing. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** Counts ticks from wall-clock time at a fixed tick rate. */
    final class Timer implements DeltaTracker {
        private final float msPerTick;
        private long lastMs;
        private float deltaTicks;
        private float partialTick;

        public Timer(float ticksPerSecond, long timeMillis) {
            this.msPerTick = 1000.0f / ticksPerSecond;
            this.lastMs = timeMillis;
        }

        /** Moves to timeMillis and returns the whole ticks that have passed; the rest is the partial tick. */
        public int advanceTime(long timeMillis) {
            deltaTicks = (timeMillis - lastMs) / msPerTick;
            lastMs = timeMillis;
            partialTick += deltaTicks;
            int ticks = (int) partialTick;
            partialTick -= ticks;
            return ticks;
        }

        @Override public float getGameTimeDeltaTicks() { return deltaTicks; }

        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
    }
}
