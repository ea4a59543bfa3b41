/*
 * Takes over the METAR block's empty-hand use so that a click shows this mod's sounding analysis
 * or outlook text instead of PMW's own response, with the text built and sent only on the server.
 */
package dev.cynotro.ao.mixin;

import dev.cynotro.ao.command.PMWUAOCommand;
import dev.cynotro.ao.outlook.OutlookCommand;
import dev.protomanly.pmweather.block.MetarBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Plain-text override for the METAR block: cancels with {@code SUCCESS} to
 * suppress the native {@code useWithoutItem}.
 *
 * <p>On the server the player receives the sounding analysis, or the outlook
 * when no analysis is available.
 */
@Mixin(value = MetarBlock.class, remap = false)
public class MetarBlockOutlookMixin {

    /**
     * require = 1 makes Mixin fail at load if useWithoutItem cannot be matched, instead of
     * silently dropping the override.
     */
    @Inject(method = "useWithoutItem",
            at = @At("HEAD"),
            cancellable = true,
            require = 1, remap = false)
    private void pmwuao$showAnalysisOrOutlook(BlockState state,
                                              Level level,
                                              BlockPos pos,
                                              Player player,
                                              BlockHitResult hitResult,
                                              CallbackInfoReturnable<InteractionResult> cir) {
        // The client skips the message but still reaches the SUCCESS result below, so both sides
        // treat the click as handled.
        if (!level.isClientSide) {
            // A null result means no analysis could be built for this server, which selects the
            // outlook message instead.
            Component analysis = PMWUAOCommand.buildSoundingAnalysis(level.getServer());
            player.sendSystemMessage(analysis != null
                ? analysis
                : OutlookCommand.buildOutlookMessage());
        }
        // Set outside the server branch, so the native handler is skipped on the client as well.
        cir.setReturnValue(InteractionResult.SUCCESS);
    }
}
