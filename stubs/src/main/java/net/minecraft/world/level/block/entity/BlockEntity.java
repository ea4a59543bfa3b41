// Stand-in for Minecraft's BlockEntity: extra data kept for a block at a position in a level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;

    public BlockEntity(BlockPos pos) { this.worldPosition = pos; }

    public BlockPos getBlockPos() { return worldPosition; }

    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    /** The state of the block this entity belongs to, as its level holds it (air when not in a level). */
    public BlockState getBlockState() {
        return level != null ? level.getBlockState(worldPosition) : Blocks.AIR.defaultBlockState();
    }
}
