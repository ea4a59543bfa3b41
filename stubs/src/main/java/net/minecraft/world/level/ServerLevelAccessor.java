// Stand-in for Minecraft's ServerLevelAccessor: what spawning code reads of a server level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;

public interface ServerLevelAccessor {
    ServerLevel getLevel();

    DimensionType dimensionType();

    int getBrightness(LightLayer layer, BlockPos pos);
}
