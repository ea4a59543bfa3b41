package dev.cynotro.ao.daylight;

import dev.cynotro.ao.Config;
import dev.cynotro.ao.PMWUAtmosphericOverhaul;
import dev.cynotro.ao.compat.PMWeatherSeasonCompat;
import dev.cynotro.ao.cycling.StormCycleManager;
import dev.cynotro.ao.network.SoundingNetworkHandler;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Manages the extended daylight cycle system.
 * Handles day length multipliers, seasonal daylight proportions and the night speedup.
 * 
 * Key features:
 * - Day length multiplier (2x, 3x, 4x, etc.)
 * - Seasonal daylight proportions with sunrise/sunset interpolation
 * - Enabled/multiplier config changes are queued and applied at the next midnight
 * - Midnight is at 18000 ticks (vanilla constant)
 */
public class DaylightCycleManager {
    
    /**
     * State machine for the extended-night speedup feature.
     */
    public enum NightState {
        /** Feature disabled or nightSpeed set to 1 */
        OFF,
        /** Feature enabled, waiting for night to begin */
        READY,
        /** Night is in progress and speedup is engaged */
        ACTIVE,
        /** Speedup was blocked by an active storm; retry pending removal */
        BLOCKED
    }
    
    /**
     * Written by both the server tick and the client setters. Being volatile, a read on another
     * thread sees the latest write.
     */
    public static volatile boolean enabled = false;
    private static volatile int multiplier = 1;
    public static volatile SeasonalDaylightData.DaylightProportions currentProportions = SeasonalDaylightData.EQUINOX;
    
    /** Extended-night speed multiplier (1 = off, 2-4 = speedup). Pushed to players via network. */
    public static volatile int nightSpeed = 1;
    /** Current state of the extended-night system. */
    public static volatile NightState nightState = NightState.OFF;
    /** Whether the server was in night at the previous tick (for crossing detection). */
    private static boolean lastInNight = false;
    
    // Queued changes (applied at next midnight)
    private static boolean pendingEnabled = false;
    /**
     * Overwritten by init before it is first applied.
     */
    private static int pendingMultiplier = 6;
    private static boolean hasPendingChanges = false;
    
    // Midnight tick — 18000 (vanilla constant).
    private static final long MIDNIGHT_TICKS = 18000L;
    /**
     * The same value is hard-coded in SeasonalDaylightData.lerpTickWrap, and the two must stay
     * equal.
     */
    private static final long TICKS_PER_DAY = 24000L;
    
    // Track last day time to detect midnight
    private static long lastDayTime = -1L;
    
    // Season check counter
    private static int seasonCheckCounter = 0;
    /**
     * Server ticks between season checks. At the usual 20 ticks per second that is every 5
     * seconds.
     */
    private static final int SEASON_CHECK_INTERVAL = 100;
    
    /**
     * Checks if the given day-time falls within seasonal night hours.
     * Night starts after the season's day and dusk portions following sunrise,
     * and lasts for the season's night portion.
     *
     * Day-time values are normalized defensively, so un-wrapped values are accepted.
     */
    public static boolean isNightHours(long dayTime) {
        // Normalize to [0, TICKS_PER_DAY) — defensive against un-wrapped values
        long t = ((dayTime % TICKS_PER_DAY) + TICKS_PER_DAY) % TICKS_PER_DAY;
        // With EQUINOX the night window is 13071 to 23919. With MID_WINTER it wraps and runs from
        // about 11876 to 1124.
        long nightStart = getNightStartTick();
        long nightEnd = getNightEndTick();

        // Equal start and end falls to the else branch, which then counts every tick as night.
        if (nightStart < nightEnd) {
            return t >= nightStart && t < nightEnd;
        } else {
            return t >= nightStart || t < nightEnd;
        }
    }
    
    /**
     * Returns the tick at which night begins: sunrise + day + dusk length
     * for the current seasonal proportions.
     */
    public static long getNightStartTick() {
        // Read once, so every field comes from one record even if currentProportions is swapped
        // meanwhile.
        SeasonalDaylightData.DaylightProportions p = currentProportions;
        // dawnPct is left out here, so night ends dawnPct of a day before the next sunrise. For
        // EQUINOX: 435 + round(0.5265 × 24000) = 13071.
        long offset = Math.round((p.dayPct() + p.duskPct()) * TICKS_PER_DAY);
        // The double modulo keeps the result in [0, 24000) even for a negative sunriseDayTime.
        return ((p.sunriseDayTime() + offset) % TICKS_PER_DAY + TICKS_PER_DAY) % TICKS_PER_DAY;
    }
    
    /**
     * Returns the tick at which night ends: sunrise + day + dusk + night length
     * for the current seasonal proportions.
     */
    public static long getNightEndTick() {
        SeasonalDaylightData.DaylightProportions p = currentProportions;
        // For EQUINOX: 435 + round(0.9785 × 24000) = 23919. That is 516 ticks (0.0215 of a day)
        // before the next sunrise at 24435.
        long offset = Math.round((p.dayPct() + p.duskPct() + p.nightPct()) * TICKS_PER_DAY);
        return ((p.sunriseDayTime() + offset) % TICKS_PER_DAY + TICKS_PER_DAY) % TICKS_PER_DAY;
    }
    
    /**
     * Returns sunrise tick — just the season's sunriseDayTime value.
     * Each season defines when sunrise occurs in raw day-time terms.
     */
    public static long getSunriseTick() {
        SeasonalDaylightData.DaylightProportions p = currentProportions;
        return ((p.sunriseDayTime() % TICKS_PER_DAY) + TICKS_PER_DAY) % TICKS_PER_DAY;
    }
    
    /**
     * Returns the computed sunset tick, accounting for seasonal day proportion.
     * Derived from sunrise + day length.
     */
    public static long getSunsetTick() {
        SeasonalDaylightData.DaylightProportions p = currentProportions;
        // Sunset marks the end of full daylight only, and dusk follows it. For EQUINOX: 435 +
        // 12120 = 12555.
        long offset = Math.round(p.dayPct() * TICKS_PER_DAY);
        return ((p.sunriseDayTime() + offset) % TICKS_PER_DAY + TICKS_PER_DAY) % TICKS_PER_DAY;
    }

    /**
     * Checks if it's daylight hours based on the interpolated current season.
     *
     * Day-time values are normalized defensively, so un-wrapped values are accepted.
     */
    public static boolean isDaylightHours(long dayTime) {
        // Normalize to [0, TICKS_PER_DAY) — defensive against un-wrapped values
        long t = ((dayTime % TICKS_PER_DAY) + TICKS_PER_DAY) % TICKS_PER_DAY;
        
        long sunrise = getSunriseTick();
        long sunset = getSunsetTick();
        // MID_SPRING wraps, with sunrise at 23985 and sunset at 13017. Equal sunrise and sunset
        // makes the whole day count as daylight.
        if (sunrise < sunset) {
            return t >= sunrise && t < sunset; // No wrap
        } else {
            return t >= sunrise || t < sunset; // Wraps past the end of the day
        }
    }
    
    /**
     * Gets the current effective multiplier for tick scaling.
     * While the night speedup is active during night hours, the multiplier is
     * divided by nightSpeed (never below 1).
     *
     * @param dayTime the overworld's current day-time; un-wrapped values are normalized
     *   (see {@link #isNightHours}).
     */
    public static int getEffectiveMultiplier(long dayTime) {
        // When disabled, time runs at vanilla pace whatever multiplier is stored.
        if (!enabled) return 1;
        // Night speedup: only active when nightState == ACTIVE and it's night
        if (nightState == NightState.ACTIVE && isNightHours(dayTime)) {
            // This is integer division: 6 / 4 gives 1, and 6 / 2 gives 3. The outer max keeps the
            // result at least 1 even if multiplier were 0.
            return Math.max(1, multiplier / Math.max(1, nightSpeed));
        }
        return multiplier;
    }
    
    /**
     * Initializes the daylight cycle system.
     */
    public static void init(MinecraftServer server) {
        pendingEnabled = Config.isExtendedDaylightEnabled();
        pendingMultiplier = Config.getDayLengthMultiplier();
        nightSpeed = Math.max(1, Math.min(4, Config.getNightSpeedMultiplier()));
        // Uses pendingEnabled because enabled is only set by applyPendingChanges below.
        nightState = (nightSpeed > 1 && pendingEnabled) ? NightState.READY : NightState.OFF;
        lastInNight = isNightHours(server.overworld().getDayTime());
        // At startup the queued values apply at once instead of waiting for midnight.
        applyPendingChanges();
        
        if (PMWeatherSeasonCompat.isLoaded()) {
            PMWeatherSeasonCompat.addSeasonChangeListener(DaylightCycleManager::onSeasonChange);
            // The interpolated blend is preferred, then the fixed row for the last known
            // sub-season. If both are null the proportions stay as they are.
            SeasonalDaylightData.DaylightProportions interpolated = PMWeatherSeasonCompat.getInterpolatedProportions(server.overworld());
            if (interpolated != null) {
                currentProportions = interpolated;
            } else {
                PMWeatherSeasonCompat.SubSeason currentSub = PMWeatherSeasonCompat.getLastKnownSubSeason();
                if (currentSub != null) {
                    currentProportions = SeasonalDaylightData.getForSubSeason(currentSub);
                }
            }
        }
        
        PMWUAtmosphericOverhaul.LOGGER.info("[DAYLIGHT] System initialized (enabled={}, {}x multiplier, seasons={})",
                enabled, multiplier, PMWeatherSeasonCompat.isLoaded());
    }
    
    /**
     * Called every server tick.
     */
    public static void onServerTick(MinecraftServer server) {
        seasonCheckCounter++;
        if (seasonCheckCounter >= SEASON_CHECK_INTERVAL) {
            seasonCheckCounter = 0;
            if (enabled) {
                PMWeatherSeasonCompat.checkForSeasonChange(server.overworld());
            }
        }
        
        // Runs every tick and overrides whatever onSeasonChange stored. The listener's fixed row
        // therefore only lasts while interpolation returns null.
        if (enabled && PMWeatherSeasonCompat.isLoaded()) {
            SeasonalDaylightData.DaylightProportions interpolated = 
                PMWeatherSeasonCompat.getInterpolatedProportions(server.overworld());
            if (interpolated != null) {
                currentProportions = interpolated;
            }
        }
        
        // Config is polled every tick. A queued change waits for the midnight check below.
        checkForConfigChanges();
        
        if (hasPendingChanges) {
            long dayTime = server.overworld().getDayTime();
            // lastDayTime is -1 only before the first tick, and that tick just records the time.
            if (lastDayTime >= 0) {
                // Compares which midnight each time falls after. A jump forward past 18000, even
                // by several days, applies the queue once; a jump backward never does.
                if (midnightIndex(dayTime) > midnightIndex(lastDayTime)) {
                    PMWUAtmosphericOverhaul.LOGGER.info("[DAYLIGHT] Midnight reached - applying queued changes");
                    applyPendingChanges();
                }
            }
            lastDayTime = dayTime;
        } else {
            // Tracked even with nothing queued, so a change queued later is not compared against a
            // stale time.
            lastDayTime = server.overworld().getDayTime();
        }
        
        // Extended-night state machine
        tickNightState(server);
        // Runs after the state machine, so clients receive this tick's final state.
        broadcastIfChanged();
    }
    
    /**
     * Extended-night state machine tick.
     * Checks crossing into/out of night hours and manages storm-blocking.
     */
    private static void tickNightState(MinecraftServer server) {
        // Returns before lastInNight is updated, so it may be stale when the feature turns back
        // on. The READY-in-night check below covers that case.
        if (!enabled || nightSpeed <= 1) {
            nightState = NightState.OFF;
            return;
        }
        
        long dayTime = server.overworld().getDayTime();
        boolean inNight = isNightHours(dayTime);
        
        // Feature is live — READY means we're waiting for night
        if (nightState == NightState.OFF) {
            nightState = NightState.READY;
        }
        
        boolean crossedIntoNight = !lastInNight && inNight;
        boolean crossedOutOfNight = lastInNight && !inNight;
        
        // Night ended — reset an active or blocked state
        if (crossedOutOfNight && (nightState == NightState.ACTIVE || nightState == NightState.BLOCKED)) {
            PMWUAtmosphericOverhaul.LOGGER.info("[DAYLIGHT] Night ended at dayTime {} — resetting night state", dayTime);
            nightState = NightState.READY;
        }
        
        // Just crossed into night — check for storms then engage
        if (crossedIntoNight) {
            // Storms are counted only at the crossing. A BLOCKED night is rechecked every tick
            // below.
            int activeStorms = StormCycleManager.getLiveTrackerCount();
            if (activeStorms == 0) {
                nightState = NightState.ACTIVE;
                PMWUAtmosphericOverhaul.LOGGER.info("[DAYLIGHT] Night speedup engaged ({}x)", nightSpeed);
            } else {
                nightState = NightState.BLOCKED;
                PMWUAtmosphericOverhaul.LOGGER.info("[DAYLIGHT] Night speedup BLOCKED — {} storm(s) active", activeStorms);
                // Ops are told once per block, and later ticks in BLOCKED recheck without a
                // message.
                notifyBlocked(server, activeStorms);
            }
        }
        
        // Already in night but was BLOCKED — check if storms have cleared
        if (inNight && nightState == NightState.BLOCKED) {
            int activeStorms = StormCycleManager.getLiveTrackerCount();
            if (activeStorms == 0) {
                nightState = NightState.ACTIVE;
                PMWUAtmosphericOverhaul.LOGGER.info("[DAYLIGHT] Storms cleared — night speedup now active");
            }
        }
        
        // In night but READY (e.g. feature was enabled mid-night) — check immediately
        if (inNight && nightState == NightState.READY) {
            int activeStorms = StormCycleManager.getLiveTrackerCount();
            if (activeStorms == 0) {
                nightState = NightState.ACTIVE;
                PMWUAtmosphericOverhaul.LOGGER.info("[DAYLIGHT] Mid-night activation — speedup engaged");
            } else {
                nightState = NightState.BLOCKED;
                notifyBlocked(server, activeStorms);
            }
        }
        
        // Updated last, so the next tick's crossings compare against this tick.
        lastInNight = inNight;
    }
    
    /** Notifies all ops that night speedup is blocked by storms. */
    private static void notifyBlocked(MinecraftServer server, int stormCount) {
        MutableComponent prefix = Component.literal("[PMWU-AO] ").withStyle(ChatFormatting.RED);
        MutableComponent body = Component.literal(
                "Night speedup paused — " + stormCount + " storm(s) active. "
                + "Click this message to force-kill storms to start speedup process.")
                .withStyle(ChatFormatting.WHITE);
        MutableComponent msg = Component.empty().append(prefix).append(body)
                .withStyle(style -> style
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pmwuao night force"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Kills all cycling supercells and engages night speedup now."))));
        broadcastToOps(server, msg);
    }
    
    /** Sends a message to all online ops. */
    private static void broadcastToOps(MinecraftServer server, Component msg) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only operators receive the prompt.
            if (server.getPlayerList().isOp(player.getGameProfile())) {
                player.sendSystemMessage(msg);
            }
        }
    }
    
    /**
     * Forces night speedup engagement by killing all storms.
     * Called from /pmwuao night force command (op-only).
     * @return number of storms killed
     */
    public static int forceNightEngagement(MinecraftServer server) {
        // Storms are killed even when the state is not changed, and the count is returned either
        // way.
        int killed = StormCycleManager.killAllTrackedStorms();
        long dayTime = server.overworld().getDayTime();
        // Outside night, or with the feature off, only the kill happens and the state machine
        // carries on as before.
        if (enabled && nightSpeed > 1 && isNightHours(dayTime)) {
            nightState = NightState.ACTIVE;
        }
        return killed;
    }

    private static void checkForConfigChanges() {
        // Enabled/multiplier changes apply at next midnight.
        // nightSpeed changes are instant (no midnight needed).
        try {
            boolean configEnabled = Config.isExtendedDaylightEnabled();
            int configMultiplier = Config.getDayLengthMultiplier();
            // Clamped to 1..4, the same range used by init and the client setter.
            int configNightSpeed = Math.max(1, Math.min(4, Config.getNightSpeedMultiplier()));

            // Compares against the applied values. The inner check re-queues and logs only when
            // the config differs from what is already queued.
            if (configEnabled != enabled || configMultiplier != multiplier) {
                if (!hasPendingChanges || configEnabled != pendingEnabled || configMultiplier != pendingMultiplier) {
                    pendingEnabled = configEnabled;
                    pendingMultiplier = configMultiplier;
                    hasPendingChanges = true;
                    PMWUAtmosphericOverhaul.LOGGER.info("[DAYLIGHT] Config change detected - queued for next midnight (enabled={}, {}x)",
                            pendingEnabled, pendingMultiplier);
                }
            } else {
                // Set back to the applied values before midnight: nothing is left to apply.
                hasPendingChanges = false;
            }

            // Night speed takes effect instantly
            if (configNightSpeed != nightSpeed) {
                nightSpeed = configNightSpeed;
                // Reset state if feature toggled mid-day
                if (nightSpeed <= 1 || !enabled) {
                    nightState = NightState.OFF;
                } else if (nightState == NightState.OFF) {
                    nightState = NightState.READY;
                }
                PMWUAtmosphericOverhaul.LOGGER.info("[DAYLIGHT] nightSpeed updated to {}x", nightSpeed);
            }
        } catch (IllegalStateException e) {
            // Config not loaded
        }
    }

    private static long midnightIndex(long dayTime) {
        // Index of the last midnight at or before dayTime: 17999 gives -1, 18000 gives 0, 42000
        // gives 1. floorDiv keeps negative times correct.
        return Math.floorDiv(dayTime - MIDNIGHT_TICKS, TICKS_PER_DAY);
    }
    
    private static void applyPendingChanges() {
        enabled = pendingEnabled;
        // Disabled always means multiplier 1, whatever was queued.
        multiplier = pendingEnabled ? pendingMultiplier : 1;
        hasPendingChanges = false;
        
        // onServerTick and onSeasonChange only refresh proportions while enabled.
        if (!enabled) {
            currentProportions = SeasonalDaylightData.EQUINOX;
        }
        
        PMWUAtmosphericOverhaul.LOGGER.info("[DAYLIGHT] Applied: enabled={}, multiplier={}x",
                enabled, multiplier);
    }
    
    private static void onSeasonChange(PMWeatherSeasonCompat.SeasonChangeInfo info) {
        if (!enabled) return;
        
        SeasonalDaylightData.DaylightProportions newProps = 
            SeasonalDaylightData.getForSubSeason(info.newSubSeason());
        currentProportions = newProps;
        
        // The percentages are truncated, so a dayPct of 0.589 logs as 58.
        PMWUAtmosphericOverhaul.LOGGER.info("[DAYLIGHT] Season changed to {} - day: {}%, night: {}%",
                info.newSubSeason(),
                (int)(newProps.dayPct() * 100),
                (int)(newProps.nightPct() * 100));
    }
    
    /**
     * Client-side mirror of the server state. Null proportions or a disabled state fall back to
     * EQUINOX.
     */
    public static void setClientState(boolean enable, int mult, 
                                     SeasonalDaylightData.DaylightProportions proportions) {
        enabled = enable;
        multiplier = enable ? mult : 1;
        currentProportions = (enable && proportions != null) ? proportions : SeasonalDaylightData.EQUINOX;
    }
    
    public static int getMultiplier() { return multiplier; }

    // ==================== Client-side night-state setters ====================

    /** Sets the client-side mirror of the night speed multiplier and night state. */
    public static void setClientNightState(int speed, NightState state) {
        // Same 1..4 clamp as the server. A null state keeps the previous one.
        nightSpeed = Math.max(1, Math.min(4, speed));
        if (state != null) nightState = state;
    }

    // ==================== State Broadcasting ====================

    private static volatile boolean lastBroadcastEnabled = false;
    /**
     * -1 and null never match live values, so the first tick always broadcasts.
     */
    private static volatile int lastBroadcastMultiplier = -1;
    private static volatile int lastBroadcastNightSpeed = -1;
    private static volatile NightState lastBroadcastNightState = null;

    private static void broadcastIfChanged() {
        if (enabled != lastBroadcastEnabled || multiplier != lastBroadcastMultiplier
                || nightSpeed != lastBroadcastNightSpeed || nightState != lastBroadcastNightState) {
            lastBroadcastEnabled = enabled;
            lastBroadcastMultiplier = multiplier;
            lastBroadcastNightSpeed = nightSpeed;
            lastBroadcastNightState = nightState;
            SoundingNetworkHandler.broadcastDaylightConfig(
                enabled, multiplier, nightSpeed, (byte) nightState.ordinal());
        }
    }

    /**
     * Sends regardless of the change tracking, so a joining player gets the current state.
     */
    public static void syncToPlayer(ServerPlayer player) {
        SoundingNetworkHandler.sendDaylightConfigToPlayer(
            player, enabled, multiplier, nightSpeed, (byte) nightState.ordinal());
    }

    /**
     * nightSpeed and nightState are left as they are, and init recomputes both.
     */
    public static void shutdown() {
        enabled = false;
        multiplier = 1;
        hasPendingChanges = false;
        currentProportions = SeasonalDaylightData.EQUINOX;
        PMWUAtmosphericOverhaul.LOGGER.info("[DAYLIGHT] System shutdown");
    }
}
