// Stand-in for PMWeather's Storm: a storm cell that grows through stages with energy, holds its
// wind speed, width and rain, and drifts with its velocity.
package dev.protomanly.pmweather.weather;

import dev.protomanly.pmweather.weather.storms.StormType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Storm {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<String, Float> STRENGTH_BY_NAME = Map.of(
        "Glass", 60f, "Oak Leaves", 65f, "Oak Planks", 110f, "Oak Log", 130f, "Dirt", 150f,
        "Grass Block", 150f, "Cobblestone", 180f, "Bricks", 190f, "Stone", 220f, "Obsidian", 400f);

    public final long ID = NEXT_ID.getAndIncrement();
    public StormType stormType;
    public WeatherHandler handler;
    public Level level;
    public Vec3 position;
    public Vec3 velocity = Vec3.ZERO;
    public float risk;
    public int stage;
    public int maxStage;
    public int energy;
    public int windspeed;
    public int maxWindspeed;
    /** Ticks per knot of wind growth. */
    public int growthSpeed = 40;
    public float width;
    public int maxWidth;
    public float rainIntensity;
    public int tornadoOnGroundTicks;
    public boolean isDying;
    public int ticksSinceDying;
    public boolean dead;

    public Storm(StormType type, WeatherHandler handler, Level level, Vec3 position, float risk) {
        this.stormType = type;
        this.handler = handler;
        this.level = level;
        this.position = position;
        this.risk = risk;
    }

    /** Sets the storm's targets once its maximum stage is known. */
    public void initFirstTime() {
        rainIntensity = 0.4f + 0.2f * maxStage;
        maxWidth = maxStage >= 3 ? 30 + maxWindspeed : 0;
    }

    /** Recomputes the wind and width targets from a new risk. */
    public void recalc(Float newRisk) {
        risk = newRisk;
        maxWindspeed = maxStage >= 3 ? 60 + (int) (Math.min(2.5f, newRisk) * 50) : 0;
        maxWidth = maxStage >= 3 ? 30 + maxWindspeed : 0;
    }

    /** The wind speed (MPH) at which a block is damaged: a fixed value per kind of block. */
    public static float getBlockStrength(Block block, Level level, BlockPos pos) {
        return STRENGTH_BY_NAME.getOrDefault(block.getName().getString(), 140f);
    }

    /** Whether this storm is of the given kind. */
    public boolean is(StormType type) { return stormType == type; }
}
