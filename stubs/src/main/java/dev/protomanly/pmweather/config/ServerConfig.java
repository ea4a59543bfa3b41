// Stand-in for PMWeather's ServerConfig: the server settings the mod reads, with defaults that let
// its features run (seasons on).
package dev.protomanly.pmweather.config;

import net.minecraft.world.level.block.Block;

import java.util.HashMap;
import java.util.Map;

public class ServerConfig {
    /** Wind speed (MPH) at which each listed block is damaged; blocks not listed use Storm.getBlockStrength. */
    public static Map<Block, Float> blockStrengths = new HashMap<>();
    public static boolean doSeasons = true;
    /** Days in a month of the season calendar. */
    public static int monthLength = 10;
    public static int maxStorms = 5;
    /** Storms spawn this many blocks around a player at most. */
    public static int spawnRange = 1024;
    public static double stormSpawnChancePerMinute = 0.6;
    public static boolean environmentSystem = true;
    public static boolean doSqualls = true;
    public static double overcastPercent = 0.0;
    public static double rainStrength = 1.0;
    public static double maxTornadoWidth = 600.0;
}
