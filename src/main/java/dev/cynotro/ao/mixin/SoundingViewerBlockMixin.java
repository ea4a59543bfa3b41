package dev.cynotro.ao.mixin;

import dev.cynotro.ao.client.SoundingDisplayMode;
import dev.protomanly.pmweather.block.SoundingViewerBlock;
import dev.protomanly.pmweather.block.entity.SoundingViewerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds right-click toggle between Skew-T and Hodograph display modes on the Sounding Viewer.
 *
 * <p>Injects at HEAD on {@code useItemOn} and handles the empty-hand case itself.
 * Non-empty hands and other block entities return without setting a value and
 * let the original method run. A disconnected viewer shows a message and passes
 * to the default block interaction; a connected one toggles the display mode.
 */
@Mixin(value = SoundingViewerBlock.class, remap = false)
public class SoundingViewerBlockMixin {

    @SuppressWarnings("unused")
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void pmwuao$onUseItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult,
            CallbackInfoReturnable<ItemInteractionResult> cir
    ) {
        // Returning without a value leaves the callback uncancelled, so the original useItemOn
        // handles held items.
        if (!stack.isEmpty()) {
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof SoundingViewerBlockEntity viewer)) {
            return;
        }
        if (!viewer.isConnected) {
            // Messages and toggling happen only on the client, but both sides set the same result,
            // so they agree on the interaction outcome.
            if (level.isClientSide()) {
                player.displayClientMessage(Component.literal("§cNot connected to a Balloon Platform"), true);
            }
            // This still cancels the original, then lets the game fall through to the block's
            // item-less use.
            cir.setReturnValue(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION);
            return;
        }
        if (level.isClientSide()) {
            // State is keyed by position, so each viewer keeps its own mode; the returned flag is
            // the new mode.
            boolean isHodograph = SoundingDisplayMode.toggle(pos);
            String mode = isHodograph ? "Hodograph" : "Skew-T";
            player.displayClientMessage(Component.literal("Display mode: " + mode), true);
        }
        // SUCCESS cancels the original, so PMWeather's empty-hand handling never runs for a
        // connected viewer.
        cir.setReturnValue(ItemInteractionResult.SUCCESS);
    }
}
