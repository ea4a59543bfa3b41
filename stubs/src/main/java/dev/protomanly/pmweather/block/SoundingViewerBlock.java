// Stand-in for PMWeather's SoundingViewerBlock: a screen that shows the sounding of the weather
// platform it is connected to; using it with an item does nothing of its own.
package dev.protomanly.pmweather.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class SoundingViewerBlock extends Block {
    public SoundingViewerBlock() { super("Sounding Viewer"); }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** The way the viewer's screen faces; NORTH when placed without one. */
    public static final DirectionProperty FACING = DirectionProperty.create("facing");

    @Override
    public BlockState defaultBlockState() { return super.defaultBlockState().setValue(FACING, Direction.NORTH); }
}
