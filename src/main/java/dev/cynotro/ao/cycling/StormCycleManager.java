package dev.cynotro.ao.cycling;

import dev.cynotro.ao.Config;
import dev.cynotro.ao.PMWUAtmosphericOverhaul;
import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.cynotro.ao.sounding.SoundingData;
import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.WeatherHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Storm cycling decision driver — runs each server tick on the main thread.
 *
 * Cycling is decided ONCE PER STORM at first observation (when the storm is
 * a supercell with maxStage 3+). The random number of cycles (0..cap) is fixed
 * for the life of the <em>family</em>; each cycle rolls its OWN growth length,
 * tornado duration, decay duration and occlusion duration.
 *
 * End-of-cycle transitions:
 *  - decay end → OCCLUDING (windspeed=0 for occlusion_ticks,
 *    width=0, tornadoOnGroundTicks=0, isDying=false), then NORMAL again.
 *
 * Only storms whose stormType has shader id 0 (supercells) are cycled.
 */
public class StormCycleManager {
    /**
     * The same 40 kt marks a tornado as active, sets the floor of the decay ramp, and seeds
     * windspeed after occlusion.
     */
    private static final int TORNADO_WIND_THRESHOLD = 40;   // knots
    private static final int STAGE_SUPERCELL_STRONG = 3;

    private static final int DEFAULT_MIN_OCCLUSION_TICKS = 2400;  // 2 min
    private static final int DEFAULT_MAX_OCCLUSION_TICKS = 6000;  // 5 min
    private static final int OCCLUSION_CONFIG_WARN_INTERVAL = 300;
    /**
     * Ticks since the bad occlusion config was first seen. The post-increment below makes the
     * first warning fire at once, then every 300 ticks.
     */
    private static int occlusionConfigWarnTicks = 0;

    /**
     * Keyed by storm ID. A concurrent map, because the public getters below may read it while the
     * tick mutates it.
     */
    private static final Map<Long, StormCycleTracker> TRACKERS = new ConcurrentHashMap<>();

    /**
     * Growth ends when windspeed reaches 90% of its max OR 450 s elapsed,
     * whichever comes first.
     */
    private static final double PEAK_THRESHOLD = 0.90;
    /**
     * 9000 ticks is 450 s at the 20 ticks per second used in every log division here.
     */
    private static final int PEAK_GROWTH_FALLBACK_TICKS = 9000;  // 450 s

    /**
     * Per-cycle decay multiplier, capped at {@link Config#getMaxCycleCap()}.
     * Formula: chance(cycle) = BASE * DECAY^cycle.
     */
    private static final double CYCLE_DECAY_PER_STEP = 0.65;

    public static void onServerTick(MinecraftServer server) {
        // Turning cycling off drops every tracker. Turning it back on re-rolls each family from
        // scratch.
        if (!Config.isTornadoCyclingEnabled()) {
            if (!TRACKERS.isEmpty()) TRACKERS.clear();
            return;
        }

        // Checked every tick. Resetting the counter once the values are valid makes a later
        // breakage warn immediately.
        if (Config.getMinOcclusionTicks() > Config.getMaxOcclusionTicks()) {
            if (occlusionConfigWarnTicks++ % OCCLUSION_CONFIG_WARN_INTERVAL == 0) {
                warnOcclusionConfigDamaged(server);
            }
        } else {
            occlusionConfigWarnTicks = 0;
        }

        // IDs of the storms handled this tick, across every level. Any tracker not listed here is
        // dropped after the loop.
        Set<Long> liveStormIds = new HashSet<>();

        for (ServerLevel level : server.getAllLevels()) {
            WeatherHandler handler = GameBusEvents.MANAGERS.get(level.dimension());
            if (handler == null) continue;

            for (Storm storm : handler.getStorms()) {
                if (storm == null || storm.dead) continue;
                // Only the supercell storm family is cycled.
                if (!isSupercell(storm)) continue;
                // maxStage is a storm's best stage so far, not its current one, so a storm that
                // has hit stage 3 stays tracked after it drops back.
                if (storm.maxStage < STAGE_SUPERCELL_STRONG) continue;

                liveStormIds.add(storm.ID);
                tickStorm(storm);
            }
        }

        // Removing through the key-set iterator removes the whole map entry.
        Iterator<Long> iter = TRACKERS.keySet().iterator();
        while (iter.hasNext()) {
            long id = iter.next();
            if (!liveStormIds.contains(id)) iter.remove();
        }
    }

    /**
     * Server-log + ops-chat warning (repeated every
     * {@link #OCCLUSION_CONFIG_WARN_INTERVAL} ticks) when {@code minOcclusionTicks} is
     * greater than {@code maxOcclusionTicks} in {@code pmwu-ao.toml}, so
     * the server owner notices the damaged value instead of silently getting
     * {@link #DEFAULT_MIN_OCCLUSION_TICKS} / {@link #DEFAULT_MAX_OCCLUSION_TICKS}.
     */
    private static void warnOcclusionConfigDamaged(MinecraftServer server) {
        PMWUAtmosphericOverhaul.LOGGER.warn(
                "[PMWU-AO] minOcclusionTicks ({}) > maxOcclusionTicks ({}) in pmwu-ao.toml — using defaults ({}–{}) until fixed.",
                Config.getMinOcclusionTicks(), Config.getMaxOcclusionTicks(),
                DEFAULT_MIN_OCCLUSION_TICKS, DEFAULT_MAX_OCCLUSION_TICKS);
        Component msg = Component.literal(
                        "[PMWU-AO] The Min/Max Tornado Occlusion Time in your configuration is damaged, please fix ASAP.")
                .withStyle(ChatFormatting.RED);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only players with permission level 2 or higher get the chat warning.
            if (player.hasPermissions(2)) {
                player.sendSystemMessage(msg);
            }
        }
    }

    private static boolean isSupercell(Storm storm) {
        try {
            // A failure while reading the storm type counts as not a supercell, so the storm is
            // skipped, not left to break the tick.
            return storm.stormType != null && storm.stormType.getShaderId() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    // --- Core per-storm tick ----------------------------------------------------

    private static void tickStorm(Storm storm) {
        // The tracker and its family length are rolled only the first time an ID is seen.
        StormCycleTracker tracker = TRACKERS.computeIfAbsent(storm.ID,
                id -> createTracker(storm));

        // Mode-multiplier tick (every tick): smooth transition + apply to rainIntensity.
        applyModeMultiplier(storm, tracker);

        switch (tracker.state) {
            case NORMAL:
                tickNormal(storm, tracker);
                break;
            case OCCLUDING:
                tickOccluding(storm, tracker);
                break;
        }
    }

    /**
     * Apply the effective mode precip multiplier to the storm's rainIntensity.
     * Reads the linear-interpolated multiplier (current → target during transition).
     * Also handles transition-complete: once elapsed, current = target.
     */
    private static void applyModeMultiplier(Storm storm, StormCycleTracker tracker) {
        // With no level, rainIntensity is left as it is.
        if (storm.level == null) return;
        long now = storm.level.getGameTime();
        float mult = tracker.getEffectivePrecipMultiplier(now);
        // A value the weather system set since the last tick becomes the new base. Multiplying
        // the base, not the current value, keeps repeated ticks from compounding the multiplier.
        if (storm.rainIntensity != tracker.appliedRainIntensity) tracker.baseRainIntensity = storm.rainIntensity;
        storm.rainIntensity = tracker.appliedRainIntensity = tracker.baseRainIntensity * mult;
    }

    /**
     * Growing / peak / decaying phases of a tornado cycle.
     *
     *  # Growing:
     *    Each active tick we count growthTicks up; growth ends (peakReached = true) when
     *      windspeed >= max * PEAK_THRESHOLD  OR  growthTicks >= 450s (9000).
     *    During growing PMW's windspeed isn't touched — we only observe.
     *
     *  # Peak hold:
     *    windspeed is pinned at maxWindspeed for currentTornadoDurationTicks.
     *
     *  # Decay:
     *    We OVERRIDE PMW's windspeed. For decayDurationTicks we linearly
     *    interpolate windspeed from maxWindspeed → 40 kt, then set windspeed to 0.
     *
     *  # Occlusion handoff:
     *    Once decay ends, the occlusion timer starts (if the family allows another
     *    cycle); when it expires, NORMAL resumes.
     */
    private static void tickNormal(Storm storm, StormCycleTracker tracker) {
        // Active needs stage exactly 3 and at least 40 kt, so a stage above 3 never counts as
        // active.
        boolean currentlyActive = storm.stage == STAGE_SUPERCELL_STRONG
                && storm.windspeed >= TORNADO_WIND_THRESHOLD;

        // Fires only on the first active tick after tracker creation or after an occlusion, and
        // resets the per-cycle counters once.
        if (tracker.awaitingSpinUp && currentlyActive && !tracker.peakReached) {
            tracker.awaitingSpinUp = false;
            // Duration timer starts counting from here — occlusion/drizzle
            // time is excluded.
            tracker.currentTornadoElapsedTicks = 0;
            tracker.growthTicks = 0;
            tracker.decayElapsedTicks = 0;
            tracker.decayAnnounced = false;
            PMWUAtmosphericOverhaul.LOGGER.info(
                    "[CYCLING] Storm {} tornado spun up (GROWTH) — peak {}s, decay {}s",
                    storm.ID, tracker.currentTornadoDurationTicks / 20,
                    tracker.decayDurationTicks / 20);
        }

        // Branch order matters. Terminated wins over everything, and peakReached decides growth
        // against peak/decay.
        if (tracker.terminated) {
            // Post-family state: do nothing, PMW keeps running.
        } else if (!currentlyActive && !tracker.peakReached) {
            // Pre-growth (waiting for spin-up)
        } else if (!tracker.peakReached) {
            // === GROWING PHASE ===
            if (currentlyActive) {
                tracker.growthTicks++;
                // With maxWindspeed 150 the peak is reached at 135 kt. If maxWindspeed is 0, only
                // the 9000-tick fallback ends growth.
                boolean atPeak = (storm.maxWindspeed > 0
                        && storm.windspeed >= storm.maxWindspeed * PEAK_THRESHOLD)
                        || (tracker.growthTicks >= PEAK_GROWTH_FALLBACK_TICKS);
                if (atPeak) {
                    tracker.peakReached = true;
                    PMWUAtmosphericOverhaul.LOGGER.info(
                            "[CYCLING] Storm {} reached PEAK ({}s growth, {} kt)",
                            storm.ID, tracker.growthTicks / 20, storm.windspeed);
                }
            }
        } else if (tracker.currentTornadoElapsedTicks < tracker.currentTornadoDurationTicks) {
            // === PEAK HOLD PHASE === keep windspeed pinned at maxWindspeed
            // so the tornado stays strong at the top for the duration the
            // cycle rolled.
            tracker.currentTornadoElapsedTicks++;
            // Storms reporting no max wind are not pinned, but the hold timer still runs.
            if (storm.maxWindspeed > 0) {
                storm.windspeed = storm.maxWindspeed;
            }
        } else if (tracker.decayElapsedTicks < tracker.decayDurationTicks) {
            // === DECAY PHASE === override PMW's windspeed, linear maxWindspeed → 40 kt.
            tracker.currentTornadoElapsedTicks++;   // keep counter monotonic
            // currentTornadoElapsedTicks is already at or past the duration here, so the peak-hold
            // branch is never re-entered.
            tracker.decayElapsedTicks++;

            if (!tracker.decayAnnounced) {
                tracker.decayAnnounced = true;
                PMWUAtmosphericOverhaul.LOGGER.info(
                        "[CYCLING] Storm {} peak ended; OCCLUSION over {}s",
                        storm.ID, tracker.decayDurationTicks / 20);
            }

            // A zero decay duration skips the ramp. The tick after it then goes straight to decay
            // end.
            if (storm.maxWindspeed > 0 && tracker.decayDurationTicks > 0) {
                // Example: max 120 kt, decay 800 ticks, elapsed 400. Progress 0.5 and range 80
                // give 40 + 40 = 80 kt. The last decay tick gives 40 kt.
                float progress = tracker.decayElapsedTicks / (float) tracker.decayDurationTicks;
                int range = storm.maxWindspeed - TORNADO_WIND_THRESHOLD;
                int newWindspeed = TORNADO_WIND_THRESHOLD + Math.round(range * (1.0f - progress));
                // If maxWindspeed is below 40 the range is negative. The clamp then holds
                // windspeed at 40 for the whole decay.
                storm.windspeed = Math.max(TORNADO_WIND_THRESHOLD, newWindspeed);
            }
        } else {
            // === DECAY END === windspeed=0 → occlusion → restart cycle.
            storm.windspeed = 0;
            // currentCycle only grows in finishOcclusion. With maxCycles 0, the family ends after
            // the first decay.
            if (tracker.canCycleAgain()) {
                storm.isDying = false;
                storm.ticksSinceDying = 0;
                // Order matters. The occlusion and the mode transition must read
                // pendingOcclusionTicks before rollCyclePlan overwrites it with the next gap.
                tracker.beginOcclusion(tracker.pendingOcclusionTicks);
                // Mode re-roll happens as the occlusion begins.
                maybeRerollMode(storm, tracker);
                // Captured before the re-roll so the log reports the gap that is actually
                // starting.
                int finishedGap = tracker.pendingOcclusionTicks;
                int finishedDecay = tracker.decayDurationTicks;
                // This also resets decayElapsedTicks for the next cycle.
                rollCyclePlan(tracker, storm);   // re-roll for next cycle
                tracker.currentTornadoElapsedTicks = 0;
                tracker.peakReached = false;
                tracker.decayAnnounced = false;
                // The next active tick after occlusion restarts the growth counters through the
                // spin-up block above.
                tracker.awaitingSpinUp = true;
                // currentCycle + 1 is logged because finishOcclusion increments it only when the
                // gap ends.
                PMWUAtmosphericOverhaul.LOGGER.info(
                        "[CYCLING] Storm {} cycling to {}/{} — gap {}s, next: "
                                + "growth ~{}s + peak {}s + decay {}s = total {}s",
                        storm.ID, tracker.currentCycle + 1, tracker.maxCycles,
                        finishedGap / 20,
                        tracker.estimatedGrowthTicks / 20,
                        tracker.currentTornadoDurationTicks / 20,
                        tracker.decayDurationTicks / 20,
                        tracker.totalCycleTicks / 20);
                currentlyActive = false;
            } else {
                // Family exhausted — stop managing this storm. Once the storm
                // reports dead / removed, the tracker is swept in onServerTick.
                tracker.terminated = true;
                PMWUAtmosphericOverhaul.LOGGER.info(
                        "[CYCLING] Storm {} family complete ({}/{} cycles)",
                        storm.ID, tracker.currentCycle, tracker.maxCycles);
                currentlyActive = false;
            }
        }

        tracker.wasTornadoActive = currentlyActive;
    }

    /**
     * Roll all the per-cycle random values in one go:
     *   - tornado duration bucket (10% / 80% / 10%)
     *   - decay duration = growth-estimate
     *   - occlusion ticks uniform in [min, max]
     * Called when a tracker is created AND at every decay end before the
     * next cycle starts. Also stamps estimatedGrowthTicks from
     * the storm's current growthSpeed + maxWindspeed.
     */
    private static void rollCyclePlan(StormCycleTracker tracker, Storm storm) {
        tracker.currentTornadoDurationTicks = rollTornadoDuration();

        // Occlusion ticks: uniform across [min, max].
        // If pmwu-ao.toml is damaged (min > max), fall back to
        // hard-coded defaults instead of letting nextInt throw.
        // onServerTick already pushes an op-chat warning.
        int minOcc = Config.getMinOcclusionTicks();
        int maxOcc = Config.getMaxOcclusionTicks();
        // Without this fallback, min > max would make nextInt throw.
        if (minOcc > maxOcc) {
            minOcc = DEFAULT_MIN_OCCLUSION_TICKS;
            maxOcc = DEFAULT_MAX_OCCLUSION_TICKS;
        }
        // The bound is exclusive, so +1 makes max reachable. Equal min and max always give that
        // value.
        tracker.pendingOcclusionTicks =
                ThreadLocalRandom.current().nextInt(minOcc, maxOcc + 1);

        // Reset per-cycle decay / growth aggregates that depend on the storm's
        // current maxWindspeed + growthSpeed. Decay duration = growth
        // estimate = (ceil(0.9 * maxWindspeed) − 40) * max(1, growthSpeed/2), at least 100.
        tracker.decayElapsedTicks = 0;
        int maxWindspeed = storm.maxWindspeed;
        if (maxWindspeed > TORNADO_WIND_THRESHOLD) {
            // Example: max 150 kt, growthSpeed 6. Target 135 and 3 ticks/kt give (135 - 40) * 3 =
            // 285 ticks. Max 45 gives 1 kt of climb, so the 100-tick floor applies.
            int target = (int) Math.ceil(maxWindspeed * PEAK_THRESHOLD);
            // Any growthSpeed below 4 gives 1 tick per kt.
            int ticksPerKt = Math.max(1, storm.growthSpeed / 2);
            tracker.estimatedGrowthTicks =
                    Math.max(100, (target - TORNADO_WIND_THRESHOLD) * ticksPerKt);
            tracker.decayDurationTicks = tracker.estimatedGrowthTicks;
        } else {
            // 600..1799 ticks when maxWindspeed does not exceed the 40 kt threshold.
            tracker.estimatedGrowthTicks = 600 + ThreadLocalRandom.current().nextInt(1200);
            tracker.decayDurationTicks = tracker.estimatedGrowthTicks;
        }

        // An estimate only. Real growth can end earlier, at the 90% mark, or later, up to the
        // 9000-tick fallback.
        tracker.totalCycleTicks = tracker.estimatedGrowthTicks
                + tracker.currentTornadoDurationTicks
                + tracker.decayDurationTicks
                + tracker.pendingOcclusionTicks;
    }

    /**
     * Bucket distribution for a cycle's tornado duration:
     *  - 10 %: [300,    2380]   (SHORT)
     *  - 80 %: [2400,   6000]   (NORMAL)
     *  - 10 %: [6020,   9000]   (LONG)
     */
    private static int rollTornadoDuration() {
        // Values between buckets (2381..2399, 6001..6019) are never rolled.
        double r = ThreadLocalRandom.current().nextDouble();
        if (r < 0.1) {
            // 300..2380 (inclusive)
            return 300 + ThreadLocalRandom.current().nextInt(2081);
        } else if (r < 0.9) {
            // 2400..6000 (inclusive)
            return 2400 + ThreadLocalRandom.current().nextInt(3601);
        } else {
            // 6020..9000 (inclusive)
            return 6020 + ThreadLocalRandom.current().nextInt(2981);
        }
    }

    /**
     * Occlusion phase — hold windspeed and width at 0, clear
     * tornadoOnGroundTicks and the dying flags until the gap expires.
     */
    private static void tickOccluding(Storm storm, StormCycleTracker tracker) {
        // Forced every tick so the storm's own update cannot bring the wind or the dying state
        // back mid-gap.
        storm.windspeed = 0;
        // Keep dying flags low so PMW doesn't fight back.
        storm.width = 0f;
        storm.tornadoOnGroundTicks = 0;
        storm.isDying = false;
        storm.ticksSinceDying = 0;

        // Ends on the first tick where the count reaches 0. A rolled gap of 0 or 1 still lasts one
        // tick.
        tracker.occlusionTicksRemaining--;
        if (tracker.occlusionTicksRemaining <= 0) {
            tracker.finishOcclusion();
            // Seed windspeed at the tornado threshold (40 kt) so the next
            // cycle starts immediately.
            // If the storm is still at stage 3, the 40 kt seed makes the next NORMAL tick count as
            // active, ending the spin-up wait.
            storm.windspeed = TORNADO_WIND_THRESHOLD;
            // currentCycle has already been incremented here, so this log shows the new cycle's
            // index.
            PMWUAtmosphericOverhaul.LOGGER.info(
                    "[CYCLING] Storm {} finished gap, starting cycle {}/{} — windspeed seeded at {}",
                    storm.ID, tracker.currentCycle, tracker.maxCycles, TORNADO_WIND_THRESHOLD);
        }
    }


    private static int rollFamilyLength() {
        double baseChance = Config.getBaseCycleChance();
        int cap = Config.getMaxCycleCap();
        int length = 0;
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // Self-decay: each added cycle multiplies chance by DECAY^length.
        // Hard cap: also stop if we reach `cap` regardless of luck.
        while (length < cap) {
            // Example with base 0.8: the first extra cycle has chance 0.8, the second 0.52, the
            // third 0.338. A cap of 0 always gives 0.
            double chance = baseChance * Math.pow(CYCLE_DECAY_PER_STEP, length);
            // One failed roll ends the family, so later cycles cannot be reached without every
            // earlier one.
            if (rng.nextDouble() < chance) {
                length++;
            } else {
                break;
            }
        }
        return length;
    }

    private static StormCycleTracker createTracker(Storm storm) {
        int maxCycles = rollFamilyLength();
        StormCycleTracker tracker = new StormCycleTracker(storm.ID, maxCycles);
        rollCyclePlan(tracker, storm);   // sets duration + decay + occlusion + estimatedGrowthTicks
        // Initial mode classification + capture base rainIntensity.
        tracker.baseRainIntensity = storm.rainIntensity;
        StormMode initial = classifyMode(ServerSoundingManager.getCurrentSounding());
        tracker.currentMode = initial;
        tracker.targetMode = initial;
        // A negative hour is kept as is. maybeRerollMode ignores negative hours.
        tracker.lastClassifiedUtcHour = ServerSoundingManager.getCurrentUtcHour();

        PMWUAtmosphericOverhaul.LOGGER.info(
                "[CYCLING] New supercell {} tracked (cap {} cycles, mode {}, " +
                        "first cycle: growth ~{}s + peak {}s + occlusion {}s = total {}s)",
                storm.ID, maxCycles, initial.getDisplayName(),
                tracker.estimatedGrowthTicks / 20,
                tracker.currentTornadoDurationTicks / 20,
                tracker.pendingOcclusionTicks / 20,
                tracker.totalCycleTicks / 20);
        return tracker;
    }

    /**
     * Re-roll the storm's Mode if the currently-loaded sounding hour has
     * advanced since the last classification. Called from tickNormal when
     * an occlusion begins; the transition spans the pending occlusion.
     */
    private static void maybeRerollMode(Storm storm, StormCycleTracker tracker) {
        int nowHour = ServerSoundingManager.getCurrentUtcHour();
        // Runs only when the sounding hour has changed since the last classification and is valid.
        if (nowHour < 0 || nowHour == tracker.lastClassifiedUtcHour) return;
        StormMode newMode = classifyMode(ServerSoundingManager.getCurrentSounding());
        // An unchanged mode still records the hour, so the same hour is not classified again.
        if (newMode == tracker.currentMode) {
            tracker.lastClassifiedUtcHour = nowHour;
            return;   // no change — skip transition overhead
        }
        // With no level the transition is anchored at tick 0.
        long now = storm.level != null ? storm.level.getGameTime() : 0L;
        tracker.targetMode = newMode;
        tracker.transitionStartTick = now;
        // The precip change is spread over exactly the occlusion that is starting.
        tracker.transitionEndTick = now + tracker.pendingOcclusionTicks;
        tracker.lastClassifiedUtcHour = nowHour;
        PMWUAtmosphericOverhaul.LOGGER.info(
                "[CYCLING] Storm {} mode transition: {} → {} over {}s (sounding hour rolled to {}z)",
                storm.ID, tracker.currentMode.getDisplayName(),
                newMode.getDisplayName(),
                tracker.pendingOcclusionTicks / 20, nowHour);
    }

    /**
     * Mode classification table: 6x8 = 48-combo HUMIDITY × shear grid.
     *
     * classifyMode reads SoundingData.indices.humidity
     * + indices.shear08. Older Shear_05_7km is accepted
     * if shear_0_8km is absent.
     *
     * HUMIDITY (low to high):
     *   0: <0.50    1: 0.50-0.60   2: 0.60-0.70   3: 0.70-0.80   4: 0.80-0.90   5: ≥0.90
     * Shear (kt): 0: <35   1: 35-40   2: 40-45   3: 45-50   4: 50-55   5: 55-60   6: 60-65   7: ≥65
     */
    private static final StormMode[][] MODE_TABLE = {
        // shear:              <35         35-40       40-45       45-50       50-55       55-60       60-65       ≥65
        /* HM <0.50     */ { StormMode.LP2,      StormMode.LP2,      StormMode.LP1,      StormMode.LP1,      StormMode.LP1,      StormMode.LP1,      StormMode.LP1,      StormMode.LP1 },
        /* HM 0.50-0.60 */ { StormMode.CLASSIC1, StormMode.CLASSIC1, StormMode.LP2,      StormMode.LP2,      StormMode.LP2,      StormMode.LP1,      StormMode.LP1,      StormMode.LP1 },
        /* HM 0.60-0.70 */ { StormMode.CLASSIC2, StormMode.CLASSIC2, StormMode.CLASSIC1, StormMode.CLASSIC1, StormMode.CLASSIC1, StormMode.LP2,      StormMode.LP2,      StormMode.LP2 },
        /* HM 0.70-0.80 */ { StormMode.CLASSIC2, StormMode.CLASSIC2, StormMode.CLASSIC1, StormMode.CLASSIC1, StormMode.CLASSIC1, StormMode.CLASSIC1, StormMode.CLASSIC1, StormMode.CLASSIC1 },
        /* HM 0.80-0.90 */ { StormMode.HP2,      StormMode.HP2,      StormMode.HP2,      StormMode.HP2,      StormMode.HP1,      StormMode.HP1,      StormMode.HP1,      StormMode.HP1 },
        /* HM ≥0.90     */ { StormMode.HP2,      StormMode.HP2,      StormMode.HP2,      StormMode.HP2,      StormMode.HP2,      StormMode.HP2,      StormMode.HP1,      StormMode.HP1 },
    };

    /** Bin humidity into [0-5] (10 % buckets from 0.5). */
    private static int humidityBin(float h) {
        // Lower bounds are inclusive, so 0.50 falls in bin 1. NaN fails every comparison and lands
        // in bin 5.
        if (h < 0.50f) return 0;
        if (h < 0.60f) return 1;
        if (h < 0.70f) return 2;
        if (h < 0.80f) return 3;
        if (h < 0.90f) return 4;
        return 5;
    }

    /** Bin shear (kt) into 0..7 (5 kt buckets from 35). */
    private static int shearBin(int kt) {
        if (kt < 35) return 0;
        if (kt < 40) return 1;
        if (kt < 45) return 2;
        if (kt < 50) return 3;
        if (kt < 55) return 4;
        if (kt < 60) return 5;
        if (kt < 65) return 6;
        return 7;
    }

    /**
     * One fallback warning per sounding source for the server's lifetime. Nothing here ever clears
     * the set.
     */
    private static final Set<String> CLASSIFY_WARNED = ConcurrentHashMap.newKeySet();

    /** Classify storm Mode. Anything missing → CLASSIC1. */
    private static StormMode classifyMode(SoundingData sounding) {
        if (sounding == null || sounding.getIndices() == null) {
            warnFallback(sounding, "no indices");
            return StormMode.CLASSIC1;
        }
        SoundingData.Indices idx = sounding.getIndices();
        if (!idx.hasHumidity()) {
            warnFallback(sounding, "missing HUMIDITY — run scripts/bake_storm_indices.py");
            return StormMode.CLASSIC1;
        }
        // Prefers shear08, falls back to the 0.5–7 km value, and uses -1 to mean neither is
        // present.
        int shear = idx.hasShear08()
                ? idx.getShear08()
                : idx.hasShear05To7km()
                        ? idx.getShear05To7km()
                        : -1;
        if (shear < 0) {
            warnFallback(sounding, "missing Shear_0_8km_kts — run scripts/bake_storm_indices.py");
            return StormMode.CLASSIC1;
        }
        return MODE_TABLE[humidityBin(idx.getHumidity())][shearBin(shear)];
    }

    private static void warnFallback(SoundingData sounding, String reason) {
        String key = sounding == null
                ? "<null>"
                : sounding.getSourceFolder() + "/" + sounding.getSourceFileName();
        if (CLASSIFY_WARNED.add(key)) {
            PMWUAtmosphericOverhaul.LOGGER.warn(
                    "[CYCLING] classifyMode falling back to CLASSIC1 for {}: {}",
                    key, reason);
        }
    }

    // --- Public API ------------------------------------------------------------

    public static Collection<StormCycleTracker> getTrackers() {
        // A read-only live view. It reflects later adds and removals.
        return Collections.unmodifiableCollection(TRACKERS.values());
    }

    public static int getLiveTrackerCount() {
        return TRACKERS.size();
    }

    public static StormCycleTracker getTracker(long stormId) {
        return TRACKERS.get(stormId);
    }

    /**
     * Every tracker is cleared, even those whose storm was not found in any level.
     */
    public static int killAllTrackedStorms() {
        int killed = 0;
        for (ServerLevel level : ServerLifecycleHooks.getCurrentServer().getAllLevels()) {
            WeatherHandler handler = GameBusEvents.MANAGERS.get(level.dimension());
            if (handler == null) continue;
            for (Storm s : handler.getStorms()) {
                // Only tracked storms that are still alive are killed and counted.
                if (s != null && !s.dead && TRACKERS.containsKey(s.ID)) {
                    s.windspeed = 0;
                    s.dead = true;
                    killed++;
                }
            }
        }
        TRACKERS.clear();
        return killed;
    }

    public static void clear() {
        TRACKERS.clear();
    }
}
