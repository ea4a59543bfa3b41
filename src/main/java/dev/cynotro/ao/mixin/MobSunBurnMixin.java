package dev.cynotro.ao.mixin;

import dev.cynotro.ao.Config;
import dev.cynotro.ao.daylight.DaylightCycleManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ties mob sun burning to the seasonal daylight hours instead of vanilla
 * daytime. Outside daylight hours mobs never burn; during them the usual roll
 * applies (unshielded by water, rain, bubbles or powder snow, eye under open
 * sky). Only active when the seasonal cycle is enabled and
 * {@code Config.isSunBurnTiedToSeasonalDay()} is set, and only in dimensions
 * with sky light and no fixed time.
 */
@Mixin(Mob.class)
public class MobSunBurnMixin {

    @Inject(method = "isSunBurnTick", at = @At("HEAD"), cancellable = true)
    private void pmwuao$tieSunBurnToSeasonalDay(CallbackInfoReturnable<Boolean> cir) {
        if (!DaylightCycleManager.enabled) {

            return;
        }
        if (!Config.isSunBurnTiedToSeasonalDay()) {

            return;
        }

        Mob self = (Mob) (Object) this;
        Level level = self.level();
        // Client-side calls keep the vanilla result.
        if (level.isClientSide) {
            return;
        }
        DimensionType dim = level.dimensionType();
        // Fixed-time or skyless dimensions fall through to vanilla.
        if (dim.hasFixedTime() || !dim.hasSkyLight()) {

            return;
        }

        long dayTime = level.getDayTime();
        // Outside seasonal daylight mobs never burn, even where vanilla would count it as day.
        if (!DaylightCycleManager.isDaylightHours(dayTime)) {

            cir.setReturnValue(false);
            return;
        }

        // Water, rain, bubble columns and powder snow shield the mob whatever the sky.
        boolean shielded = self.isInWaterRainOrBubble() || self.isInPowderSnow;
        BlockPos eyePos = BlockPos.containing(self.getX(), self.getEyeY(), self.getZ());
        // nextFloat() * 30 < 1.2 means nextFloat() < 0.04, about one call in 25.
        if (!shielded && level.canSeeSky(eyePos)
                && self.getRandom().nextFloat() * 30.0F < 1.2F) {

            cir.setReturnValue(true);
            return;
        }

        cir.setReturnValue(false);
    }
}
