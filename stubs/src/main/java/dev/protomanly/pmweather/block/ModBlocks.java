// Stand-in for PMWeather's block registrations: its blocks in the block registry under "pmweather".
package dev.protomanly.pmweather.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class ModBlocks {
    public static final Block FIRE = register("fire", new PMWFireBlock());
    public static final Block METAR = register("metar", new MetarBlock());
    public static final Block SOUNDING_VIEWER = register("sounding_viewer", new SoundingViewerBlock());
    public static final Block WEATHER_PLATFORM = register("weather_platform", new Block("Weather Platform"));
    public static final Block RADAR = register("radar", new Block("Radar"));

    private static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("pmweather", id), block);
    }

    /** Loads this class, which registers the blocks. */
    public static void init() { }
}
