package dev.cynotro.ao.mixin;

import com.mojang.datafixers.util.Either;

import dev.cynotro.ao.daylight.DaylightCycleManager;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Server-side: restricts sleeping in a bed to the seasonal night hours.
 *
 * <p>When vanilla would let the player sleep but it is not seasonal night,
 * the result is replaced with {@code NOT_POSSIBLE_NOW}.
 */
@Mixin(Player.class)
public class PlayerSleepWindowMixin {

    /**
     * Injected at RETURN so vanilla's bed checks run first and their result can be inspected.
     */
    @Inject(method = "startSleepInBed", at = @At("RETURN"), cancellable = true)
    private void pmwuao$restrictToNightSpeedupWindow(BlockPos pos,
            CallbackInfoReturnable<Either<Player.BedSleepingProblem, Unit>> cir) {
        Either<Player.BedSleepingProblem, Unit> result = cir.getReturnValue();

        // Only successful results are narrowed; a problem vanilla already reported is left as is.
        if (result == null || result.left().isPresent()) {
            return;
        }
        Player self = (Player) (Object) this;
        // Client-side results are not overridden.
        if (self.level().isClientSide) {
            return;
        }
        if (!DaylightCycleManager.enabled) {

            return;
        }
        long dayTime = self.level().getDayTime();
        // Sleep is allowed only in seasonal night hours, even when vanilla would allow it.
        if (!DaylightCycleManager.isNightHours(dayTime)) {
            // Vanilla has already laid the player down by RETURN; a refused player must get up.
            self.stopSleeping();
            cir.setReturnValue(Either.left(Player.BedSleepingProblem.NOT_POSSIBLE_NOW));
        }
    }
}
