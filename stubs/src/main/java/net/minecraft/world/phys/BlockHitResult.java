// Stand-in for Minecraft's BlockHitResult: the block a player's click hit.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public record BlockHitResult(Vec3 location, BlockPos blockPos) {
    public BlockPos getBlockPos() { return blockPos; }

}
