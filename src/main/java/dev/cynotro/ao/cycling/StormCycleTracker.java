package dev.cynotro.ao.cycling;

/**
 * Per-storm cycling state tracker.
 *
 * Cycling is rolled ONCE when the storm is first tracked as a supercell.
 * A family of CLC events: tornado → occlusion → tornado → ... → end.
 *
 * Per-cycle durations (rolled fresh for each cycle):
 *   occlusionTicksRemaining      ∈ [minOcclusionTicks, maxOcclusionTicks]
 *   currentTornadoDurationTicks  ∈ SHORT, NORMAL, or LONG bucket
 *
 * Timer cadence: {@link #currentTornadoElapsedTicks} is incremented every
 * server tick during the peak-hold and decay phases. The peak hold ends when
 * that counter reaches {@link #currentTornadoDurationTicks}.
 */
public class StormCycleTracker {

    public enum State {
        /** Growth, peak-hold and decay phases. */
        NORMAL,
        /** Forced windspeed = 0 during occlusion window. */
        OCCLUDING
    }

    /** Stable key for the map. */
    public final long stormId;

    /** Family length (0..cap) rolled ONCE when the tracker is created. Fixed thereafter. */
    public final int maxCycles;

    // Family progress counters.
    public int currentCycle = 0;           // 0-based index of the current cycle
    /**
     * Every tracker starts in NORMAL with spin-up pending.
     */
    public State state = State.NORMAL;
    public int occlusionTicksRemaining = 0;

    /** Whether the storm was in tornado mode on the last normal-state tick. */
    public boolean wasTornadoActive = false;

    /** True while waiting for windspeed to spin up after init or an occlusion. */
    public boolean awaitingSpinUp = true;

    // Per-CLC-event peak duration. Re-rolled at family init and at every
    // decay end before the next CLC event begins.
    /** Roll memory: total ticks rolled for the current CLC event's peak hold. */
    public int currentTornadoDurationTicks = 0;
    /** How many peak/decay ticks have elapsed in the current CLC event. */
    public int currentTornadoElapsedTicks = 0;

    /** How many active ticks the tornado has been growing since it spun up. */
    public int growthTicks = 0;
    /** Set once windspeed ≥ maxWindspeed × 0.9 OR grew for ≥ PEAK_GROWTH_FALLBACK_TICKS. After this, our mod drives the wind. */
    public boolean peakReached = false;
    /** Guards one-shot decay-start log message. */
    public boolean decayAnnounced = false;
    /**
     * Set once the last cycle's decay has finished and no further cycle is allowed.
     * After this, our mod stops touching the storm's wind.
     */
    public boolean terminated = false;

    /** Growth budget estimated from storm.maxWindspeed × storm.growthSpeed; also used as the decay duration. */
    public int estimatedGrowthTicks = 0;
    /**
     * Length of our decay phase, equal to {@link #estimatedGrowthTicks}.
     * We linearly interpolate windspeed from maxWindspeed → 40 kt over this many ticks.
     * Re-rolled per cycle because maxWindspeed can change between cycles.
     */
    public int decayDurationTicks = 0;
    /** How far through decayDurationTicks we are. Reset at Decay-phase entry. */
    public int decayElapsedTicks = 0;

    /** Occlusion time rolled for the next gap (between a cycle's decay and the next cycle's spin-up). */
    public int pendingOcclusionTicks = 0;
    /** Total ticks of the cycle: growth + tornado + decay + pendingOcclusion. Set at rollCyclePlan time. */
    public int totalCycleTicks = 0;

    /** Current precip multiplier mode. Smoothly transitions to {@link #targetMode} during occlusion. */
    public StormMode currentMode = StormMode.CLASSIC1;

    /** Target mode after the in-flight transition (or just `currentMode` when stable). */
    public StormMode targetMode = StormMode.CLASSIC1;

    /** Game-tick when the current → target transition started / will end. 0 if no transition. */
    public long transitionStartTick = 0;
    public long transitionEndTick = 0;

    /** Sounding hour that the current `currentMode` was rolled on. Used to detect hour rollover. */
    public int lastClassifiedUtcHour = -1;

    /** Original `storm.rainIntensity` (pre-mode-multiplier). Cached at tracker creation and on each change by the weather system, so we don't compound multipliers. */
    public float baseRainIntensity = 1.0f;

    /** The `storm.rainIntensity` last set from the base and multiplier; NaN before the first set. */
    public float appliedRainIntensity = Float.NaN;

    public StormCycleTracker(long stormId, int maxCycles) {
        this.stormId = stormId;
        this.maxCycles = maxCycles;
    }

    /** Effective precip multiplier, linearly interpolated between current and target if a transition is in flight. */
    public float getEffectivePrecipMultiplier(long levelGameTime) {
        // Example: LP1 (0.25) to HP2 (1.7), halfway through, gives 0.25 + 1.45 * 0.5 = 0.975.
        if (transitionEndTick > transitionStartTick && levelGameTime < transitionEndTick) {
            float t = (float) (levelGameTime - transitionStartTick)
                    / (transitionEndTick - transitionStartTick);
            // Clamped only below. t cannot exceed 1 here because the time is before the end tick.
            if (t < 0f) t = 0f;
            float a = currentMode.getPrecipMultiplier();
            float b = targetMode.getPrecipMultiplier();
            return a + (b - a) * t;
        }
        // Transition done (or none) → snap targetMode as the new current.
        if (transitionEndTick > transitionStartTick && levelGameTime >= transitionEndTick) {
            currentMode = targetMode;
            transitionEndTick = 0;
            transitionStartTick = 0;
        }
        // Both a finished and a missing transition use the target's multiplier.
        return targetMode.getPrecipMultiplier();
    }

    /** Whether another CLC event may follow the one that just ended. */
    public boolean canCycleAgain() {
        // currentCycle counts completed occlusions. maxCycles 2 allows the first tornado plus two
        // more.
        return currentCycle < maxCycles;
    }

    public void beginOcclusion(int ticks) {
        state = State.OCCLUDING;
        occlusionTicksRemaining = ticks;
        // The cleared flag keeps an occluding storm from reading as having an active tornado.
        wasTornadoActive = false;
    }

    public void finishOcclusion() {
        state = State.NORMAL;
        occlusionTicksRemaining = 0;
        // The only place the family counter advances.
        currentCycle++;
    }

    @Override
    public String toString() {
        return String.format(
                "StormCycleTracker[id=%d, cycle=%d/%d, state=%s, occluding=%d]",
                stormId, currentCycle, maxCycles, state, occlusionTicksRemaining);
    }
}
