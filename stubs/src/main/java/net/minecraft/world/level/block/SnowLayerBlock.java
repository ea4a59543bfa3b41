// Stand-in for Minecraft's SnowLayerBlock: snow with 1 to 8 LAYERS.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Each call returns a new, equal state rather than Minecraft's single shared default instance.
 */
public class SnowLayerBlock extends Block {
    public static final IntegerProperty LAYERS = new IntegerProperty("layers", 1, 8);

    public SnowLayerBlock(String displayName) { super(displayName); }

    @Override public BlockState defaultBlockState() { return super.defaultBlockState().setValue(LAYERS, 1); }
}
