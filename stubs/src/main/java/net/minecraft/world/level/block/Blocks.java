// Stand-in for Minecraft's Blocks: a handful of vanilla blocks, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * All but snow are plain Blocks without state properties here, while Minecraft gives the log,
 * leaves, grass and bed their own classes and properties.
 */
public class Blocks {
    public static final Block AIR = register("air", new Block("Air"));
    public static final Block STONE = register("stone", new Block("Stone"));
    public static final Block DIRT = register("dirt", new Block("Dirt"));
    public static final Block GRASS_BLOCK = register("grass_block", new Block("Grass Block"));
    public static final Block OAK_PLANKS = register("oak_planks", new Block("Oak Planks"));
    public static final Block OAK_LOG = register("oak_log", new Block("Oak Log"));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block("Oak Leaves"));
    public static final Block GLASS = register("glass", new Block("Glass"));
    public static final Block COBBLESTONE = register("cobblestone", new Block("Cobblestone"));
    public static final Block BRICKS = register("bricks", new Block("Bricks"));
    public static final Block OBSIDIAN = register("obsidian", new Block("Obsidian"));
    public static final Block SNOW = register("snow", new SnowLayerBlock("Snow"));
    public static final Block WHITE_BED = register("white_bed", new Block("White Bed"));

    static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", id), block);
    }
}
