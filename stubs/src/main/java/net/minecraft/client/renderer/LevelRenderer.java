// Stand-in for Minecraft's LevelRenderer: the packed light at a position, as weather and blocks are
// lit with.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }

    public static int getLightColor(Level level, BlockPos.MutableBlockPos pos) {
        return getLightColor(level, pos.immutable());
    }
}
