// Stand-in for PMWeather's GameBusEvents: each level's weather handler, and the weather's level tick:
// ambient lightning under thunder clouds, a storm spawn roll once a minute, native squalls, and each
// storm's growth through its stages, drift and death.
package dev.protomanly.pmweather.event;

import dev.protomanly.pmweather.config.ServerConfig;
import dev.protomanly.pmweather.weather.Clouds;
import dev.protomanly.pmweather.weather.Sounding;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;
import dev.protomanly.pmweather.weather.WeatherHandlerServer;
import dev.protomanly.pmweather.weather.WindEngine;
import dev.protomanly.pmweather.weather.storms.StormSpawnProperties;
import dev.protomanly.pmweather.weather.storms.StormType;
import dev.protomanly.pmweather.weather.storms.StormTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import org.joml.Vector2f;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

public class GameBusEvents {
    public static final Map<ResourceKey<Level>, WeatherHandler> MANAGERS = new ConcurrentHashMap<>();

    /** Ticks a storm lives at its top stage before it starts dying. */
    private static final int MATURE_TICKS = 6000;
    private static final int DYING_TICKS = 1200;

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        WeatherHandler handler = MANAGERS.computeIfAbsent(level.dimension(), k -> new WeatherHandlerServer(level));
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        List<ServerPlayer> players = level.players();
        Vec3 center = players.isEmpty() ? new Vec3(0, level.getSeaLevel(), 0)
            : players.get(rng.nextInt(players.size())).position();

        // Ambient lightning under thunder clouds.
        float thunder = Clouds.getCloudDensity(handler, new Vector2f((float) center.x, (float) center.z), 0.0f, true);
        if (thunder * 1.5F > 1.0F && rng.nextInt(400) == 0) {
            System.out.println("[PMWeather] Lightning strikes near " + (int) center.x + ", " + (int) center.z);
        }

        if (level.getGameTime() % 1200 == 0) {
            boolean room = handler.getStorms().size() < ServerConfig.maxStorms;
            if (room && rng.nextDouble() < ServerConfig.stormSpawnChancePerMinute) {
                Vec3 pos = center.add(rng.nextInt(-ServerConfig.spawnRange, ServerConfig.spawnRange + 1), 0,
                    rng.nextInt(-ServerConfig.spawnRange, ServerConfig.spawnRange + 1));
                float risk = new Sounding(handler, pos, level, 250, 16000).getRisk(0);
                Storm storm = spawn(StormTypes.SUPERCELL, handler, level, pos, risk);
                storm.maxStage = rng.nextFloat() <= risk * 2.5F ? 1 : 0;
                if (storm.maxStage >= 1 && rng.nextFloat() <= risk * 1.5F) storm.maxStage = 2;
                if (storm.maxStage >= 2 && rng.nextFloat() <= risk * 1.5F) storm.maxStage = 3;
                storm.recalc(risk);
                storm.initFirstTime();
                handler.addStorm(storm);
                ((WeatherHandlerServer) handler).syncStormNew(storm);
            }
            if (room && ServerConfig.doSqualls && rng.nextDouble() < ServerConfig.stormSpawnChancePerMinute / 4) {
                Storm squall = spawn(StormTypes.SQUALL, handler, level, center.add(-ServerConfig.spawnRange, 0, 0), 0.3f);
                squall.maxStage = 1;
                squall.initFirstTime();
                handler.addStorm(squall);
                ((WeatherHandlerServer) handler).syncStormNew(squall);
            }
        }

        for (Storm storm : handler.getStorms()) {
            tickStorm(handler, level, storm);
            if (storm.dead) handler.removeStorm(storm);
        }
    }

    /** A stopping server's weather goes with it. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MANAGERS.clear();
    }

    private static Storm spawn(StormType type, WeatherHandler handler, ServerLevel level, Vec3 pos, float risk) {
        Storm storm = type.create(new StormSpawnProperties(handler, level, pos, risk));
        storm.velocity = WindEngine.getWind(pos, level, true, true, false).scale(0.01);
        return storm;
    }

    /**
     * Energy builds to 100 at each stage, then the storm moves up a stage until its maximum; at
     * stage 3 the wind grows a knot every growthSpeed ticks to its maximum. Cold air below 0 °C
     * drains energy. A mature storm dies after MATURE_TICKS, fading out over DYING_TICKS.
     */
    private static void tickStorm(WeatherHandler handler, ServerLevel level, Storm storm) {
        storm.position = storm.position.add(storm.velocity);
        if (storm.isDying) {
            storm.windspeed = Math.max(0, storm.windspeed - 1);
            storm.energy = Math.max(0, storm.energy - 1);
            if (++storm.ticksSinceDying >= DYING_TICKS) storm.dead = true;
            return;
        }
        if (level.getGameTime() % 20 == 0) {
            float t = ThermodynamicEngine.samplePoint(handler, storm.position, level, null, 0).temperature();
            storm.energy = t < 0.0f ? Math.max(0, storm.energy - 2) : Math.min(100, storm.energy + 2);
        }
        if (storm.energy >= 100 && storm.stage < storm.maxStage) {
            storm.stage++;
            storm.energy = 0;
            System.out.println("[PMWeather] " + storm.stormType.getName() + " #" + storm.ID + " reached stage " + storm.stage);
        }
        if (storm.stage >= 3 && storm.windspeed < storm.maxWindspeed
                && level.getGameTime() % Math.max(1, storm.growthSpeed / 4) == 0) {
            storm.windspeed++;
            storm.width = storm.maxWidth * (float) storm.windspeed / storm.maxWindspeed;
        }
        if (storm.stage == storm.maxStage && storm.energy >= 100 && ++storm.tornadoOnGroundTicks >= MATURE_TICKS) {
            storm.isDying = true;
        }
    }
}
