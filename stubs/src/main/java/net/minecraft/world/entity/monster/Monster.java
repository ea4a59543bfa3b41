// Stand-in for Minecraft's Monster: a hostile mob that spawns only where it is dark enough.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.dimension.DimensionType;

public class Monster extends Mob {
    public Monster(Level level) { super(level); }

    /** Dark enough when block light is under the dimension's limit and the sky light, dimmed at night, is low. */
    public static boolean isDarkEnoughToSpawn(ServerLevelAccessor level, BlockPos pos, RandomSource random) {
        if (level.getBrightness(LightLayer.SKY, pos) > random.nextInt(32)) return false;
        DimensionType dim = level.dimensionType();
        int blockLimit = dim.monsterSpawnBlockLightLimit();
        if (blockLimit < 15 && level.getBrightness(LightLayer.BLOCK, pos) > blockLimit) return false;
        int light = level.getLevel().getRawBrightness(pos);
        return light <= dim.monsterSpawnLightTest().sample(random);
    }
}
