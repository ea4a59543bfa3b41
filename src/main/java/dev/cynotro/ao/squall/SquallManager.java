package dev.cynotro.ao.squall;

import dev.cynotro.ao.PMWUAtmosphericOverhaul;
import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.protomanly.pmweather.config.ServerConfig;
import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.weather.Sounding;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;
import dev.protomanly.pmweather.weather.WeatherHandlerServer;
import dev.protomanly.pmweather.weather.WindEngine;
import dev.protomanly.pmweather.weather.storms.StormSpawnProperties;
import dev.protomanly.pmweather.weather.storms.StormTypes;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side squall-line spawner.
 *
 * <p>At most one attempt per in-game day (reset at midnight): when the current risk
 * category is active and neither winter nor fire, and the server time is within the
 * window just before the predicted peak from {@link ServerSoundingManager#getPeakDayTime()},
 * a {@link #SQUALL_CHANCE} roll decides whether a squall storm is spawned near a random player.</p>
 */
public final class SquallManager {
    /**
     * All state is static and shared across the server, so there are no instances.
     */
    private SquallManager() {}

    // --- day timing ---

    /** Overworld day-time tick at which midnight falls. */
    private static final long MIDNIGHT_TICKS = 18_000L;
    private static final long TICKS_PER_DAY = 24_000L;

    /**
     * Earliest tick distance from the peak (negative = before the peak) at which an attempt is made.
     */
    private static final long EARLIEST_PEAK_DISTANCE_TICKS = -1_000L;

    // --- spawn chance ---

    /**
     * Chance that a day's squall attempt actually spawns a storm.
     */
    private static final float SQUALL_CHANCE = 0.25F;

    // --- state ---
    private static boolean attemptedThisDay = false;
    /**
     * Set only after a successful spawn; cleared at midnight or by clear().
     */
    private static boolean spawnLatched = false;
    /**
     * -1 means no tick has been seen yet, so the first tick never triggers a midnight reset.
     */
    private static long lastDayTime = -1L;

    // --- public API ---

    public static boolean isSpawnLatched() {
        return spawnLatched;
    }

    public static void clear() {
        attemptedThisDay = false;
        spawnLatched = false;
        lastDayTime = -1L;
    }

    // --- server tick ---

    public static void onServerTick(MinecraftServer server) {
        if (server == null) return;

        ServerLevel overworld = server.overworld();
        if (overworld == null) return;

        long dayTime = overworld.getDayTime();
        // The reset must compare against the previous tick's time, so lastDayTime is updated only
        // after this call.
        handleMidnightReset(dayTime);
        lastDayTime = dayTime;

        if (attemptedThisDay) return;

        long peak = ServerSoundingManager.getPeakDayTime();
        if (peak < 0L) return; // no peak available today

        // Only spawn for an active, non-winter, non-fire risk category.
        ServerSoundingManager.RiskCategory risk = ServerSoundingManager.calculateCurrentRisk();
        if (risk == null || risk == ServerSoundingManager.RiskCategory.NONE
                || risk.isWinter() || risk.isFire()) {
            return;
        }

        long dist = ServerSoundingManager.tickDistance(peak, ServerSoundingManager.getServerDayTime());
        // An attempt is made only when now is between 1000 ticks before the peak and the peak
        // itself.
        if (dist > 0 || dist < EARLIEST_PEAK_DISTANCE_TICKS) return;

        List<ServerPlayer> players = overworld.players();
        // Returning before the attempt flag is set lets a later tick in the window retry once a
        // player is present.
        if (players.isEmpty()) return;

        // The attempt is consumed once per day, whether or not the roll succeeds.
        attemptedThisDay = true;
        if (ThreadLocalRandom.current().nextFloat() >= SQUALL_CHANCE) {
            PMWUAtmosphericOverhaul.LOGGER.info("[SQUALL] Attempt failed the 25% roll — no squall today.");
            return;
        }

        // If the spawn is refused, for example because the storm cap is reached, the day's attempt
        // is still spent but not latched.
        if (trySpawnSquall(overworld, players)) {
            spawnLatched = true;
            PMWUAtmosphericOverhaul.LOGGER.info("[SQUALL] Capstone squall line spawned — spawn window latched closed for the day.");
        }
    }

    private static void handleMidnightReset(long dayTime) {
        if (lastDayTime < 0L) return;
        // For example, dayTime 17999 has index -1, 18000 has 0 and 42000 has 1. If time moves
        // backward the index drops and nothing resets.
        if (midnightIndex(dayTime) > midnightIndex(lastDayTime)) {
            attemptedThisDay = false;
            spawnLatched = false;
        }
    }

    private static long midnightIndex(long dayTime) {
        return Math.floorDiv(dayTime - MIDNIGHT_TICKS, TICKS_PER_DAY);
    }

    // --- spawn creation ---

    private static boolean trySpawnSquall(ServerLevel level, List<ServerPlayer> players) {
        WeatherHandler handlerBase = GameBusEvents.MANAGERS.get(level.dimension());
        if (!(handlerBase instanceof WeatherHandlerServer handler)) return false;
        // No storm is added once the configured storm cap is reached.
        if (handler.getStorms().size() >= ServerConfig.maxStorms) return false;

        ThreadLocalRandom rng = ThreadLocalRandom.current();
        ServerPlayer player = players.get(rng.nextInt(players.size()));

        // Spawn at build height, offset upwind of the player so the storm drifts toward them.
        int top = level.getMaxBuildHeight();
        // nextInt's upper bound is exclusive, so each offset lies in [-spawnRange, spawnRange].
        Vec3 position = new Vec3(player.getX(), top, player.getZ()).add(
                rng.nextInt(-ServerConfig.spawnRange, ServerConfig.spawnRange + 1), 0,
                rng.nextInt(-ServerConfig.spawnRange, ServerConfig.spawnRange + 1));

        Vec3 wind = WindEngine.getWind(new Vec3(player.getX(), top + 1, player.getZ()), level, true, true, false);
        // This gives 1536 to just under 3072 blocks upwind.
        double windDistance = rng.nextDouble(256, 512) * 6.0D;
        // Near-zero wind falls back to +X, so the later normalize and multiply never act on a zero
        // vector.
        Vec3 unitWind = wind.length() < 0.001D ? new Vec3(1.0D, 0.0D, 0.0D) : wind.normalize();
        position = position.add(unitWind.multiply(-windDistance, 0.0D, -windDistance));

        Vec3 surface = level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE_WG, player.blockPosition()).getCenter();
        Sounding sounding = new Sounding(handler, surface, level, 250, 16000);

        ThermodynamicEngine.AtmosphericDataPoint comparisonAir =
                ThermodynamicEngine.samplePoint(handler, surface, level, null, 0);
        float risk = sounding.getRisk(0);
        // For example, a surface at 0 °C adds 0.125, and -3 °C or colder adds the full 0.25.
        if (comparisonAir.temperature() < 3.0F) {
            // Below 3 C at the surface, add up to 0.25 to the risk.
            risk += clamp((comparisonAir.temperature() - 3.0F) / -6.0F, 0.0F, 1.0F) * 0.25F;
        }

        Storm storm = StormTypes.SQUALL.create(new StormSpawnProperties(handler, level, position, risk));

        // Start small and weak, with a minimum drift speed.
        storm.width = 0.0F;
        storm.windspeed = 0;
        storm.stage = 0;
        storm.energy = 0;
        // Drift speed is raised to at least 6 along the wind's heading, which gives a velocity of
        // at least 0.6 after scaling.
        Vec3 correctedWind = wind.length() < 6.0D ? unitWind.multiply(6.0D, 0.0D, 6.0D) : wind;
        storm.velocity = correctedWind.multiply(0.1D, 0.0D, 0.1D);

        if (ServerConfig.environmentSystem) {
            // The rolls are independent and maxStage only rises. Risk ≥ 0.4 always reaches stage
            // 1, ≥ 0.5 stage 2, and ≥ about 0.67 stage 3.
            if (rng.nextFloat() <= risk * 2.5F) storm.maxStage = Math.max(storm.maxStage, 1);
            if (rng.nextFloat() <= risk * 2.0F) storm.maxStage = Math.max(storm.maxStage, 2);
            if (rng.nextFloat() <= risk * 1.5F) storm.maxStage = Math.max(storm.maxStage, 3);
            storm.recalc(risk);
        }

        // Initialise only after maxStage is final.
        storm.initFirstTime();
        handler.addStorm(storm);
        handler.syncStormNew(storm);
        return true;
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
