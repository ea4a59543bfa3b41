// Stand-in for Minecraft's BuiltInRegistries: the block registry (air is its default entry).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(ResourceLocation.fromNamespaceAndPath("minecraft", "air"));

    static {
        // Fills the registry with the vanilla blocks (a no-op while Blocks itself is loading).
        try {
            Class.forName(Blocks.class.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
