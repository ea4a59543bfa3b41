// Stand-in for PMWeather's GameBusClientEvents: the client's weather handler, and each client tick
// the precipitation at the player turned into rain, snow or sleet particles. Particles are not
// drawn: each kind counts those it spawns, where the drop's column is open to the sky.
package dev.protomanly.pmweather.event;

import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public class GameBusClientEvents {
    /** The weather of the client's level; the host sets it when the client joins a level. */
    public static WeatherHandler weatherHandler;

    /** Particles spawned so far, per kind. */
    public static long rainParticles;
    public static long snowParticles;
    public static long sleetParticles;

    /** Drops tried per tick at full precipitation, and how far around the player. */
    private static final int RAIN_PER_TICK = 60;
    private static final int SNOW_PER_TICK = 30;
    private static final int SLEET_PER_TICK = 45;
    private static final int RADIUS = 16;

    private static final RandomSource RANDOM = RandomSource.create();

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Level level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null || weatherHandler == null) return;
        Vec3 pos = player.position();
        float precip = weatherHandler.getPrecipitation(pos);
        if (precip <= 0.0f) return;
        switch (ThermodynamicEngine.getPrecipitationType(weatherHandler, pos, level, 0, 0)) {
            case SNOW -> doSnowParticles(precip, minecraft, level);
            case SLEET -> doSleetParticles(precip, minecraft, level);
            case RAIN, FREEZING_RAIN, HAIL -> doRainParticles(precip, minecraft, level);
            default -> { }
        }
    }

    public static void doRainParticles(float precip, Minecraft minecraft, Level level) {
        rainParticles += spawn(precip, RAIN_PER_TICK, minecraft, level);
    }

    public static void doSnowParticles(float precip, Minecraft minecraft, Level level) {
        snowParticles += spawn(precip, SNOW_PER_TICK, minecraft, level);
    }

    public static void doSleetParticles(float precip, Minecraft minecraft, Level level) {
        sleetParticles += spawn(precip, SLEET_PER_TICK, minecraft, level);
    }

    public static void resetParticleCounts() {
        rainParticles = 0;
        snowParticles = 0;
        sleetParticles = 0;
    }

    /** Tries precip * perTick drops around the player, each a few blocks above it; counts those under open sky. */
    private static int spawn(float precip, int perTick, Minecraft minecraft, Level level) {
        LocalPlayer player = minecraft.player;
        if (player == null) return 0;
        int tries = Mth.floor(Mth.clamp(precip, 0.0f, 1.0f) * perTick);
        int spawned = 0;
        for (int i = 0; i < tries; i++) {
            int x = Mth.floor(player.getX()) + RANDOM.nextInt(2 * RADIUS + 1) - RADIUS;
            int z = Mth.floor(player.getZ()) + RANDOM.nextInt(2 * RADIUS + 1) - RADIUS;
            int y = Mth.floor(player.getY()) + RANDOM.nextInt(12) + 4;
            if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) <= y) spawned++;
        }
        return spawned;
    }
}
