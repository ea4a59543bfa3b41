// Stand-in for Minecraft's DeltaTracker: how far the game is between two ticks, for frames drawn in
// between.
package net.minecraft.client;

public interface DeltaTracker {
    /** The fraction of a tick since the last tick, 0 to 1. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The host draws each frame right after a tick, so no fraction of a tick has passed. */
    DeltaTracker ON_TICK = runsNormally -> 0.0f;
}
