package dev.cynotro.ao.mixin;

import dev.cynotro.ao.Config;
import dev.cynotro.ao.daylight.DaylightCycleManager;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ties {@code Monster.isDarkEnoughToSpawn} to the seasonal night. During the
 * seasonal night only the block-light limit applies; outside it the sky light,
 * block light and the dimension's light test decide as at noon. Only active
 * when the seasonal cycle is enabled and
 * {@code Config.isSpawningTiedToSeasonalNight()} is set, and only in dimensions
 * with sky light and no fixed time.
 */
@Mixin(Monster.class)
public class MonsterNightSpawnMixin {

    @Inject(method = "isDarkEnoughToSpawn", at = @At("HEAD"), cancellable = true)
    private static void pmwuao$tieSpawnToSeasonalNight(ServerLevelAccessor level, BlockPos pos,
                                                       RandomSource random,
                                                       CallbackInfoReturnable<Boolean> cir) {
        if (!DaylightCycleManager.enabled) {

            return;
        }
        if (!Config.isSpawningTiedToSeasonalNight()) {

            return;
        }

        DimensionType dim = level.dimensionType();
        if (dim.hasFixedTime() || !dim.hasSkyLight()) {

            return;
        }

        long dayTime = level.getLevel().getDayTime();
        // Outside seasonal night the check runs as at noon, using real sky light whatever the
        // vanilla time.
        if (!DaylightCycleManager.isNightHours(dayTime)) {

            int skyLight = level.getBrightness(LightLayer.SKY, pos);
            // Brighter sky rejects more often: sky light 15 rejects 15 of the 32 possible rolls.
            if (skyLight > random.nextInt(32)) {
                cir.setReturnValue(false);
                return;
            }
            int dayBlockLimit = dim.monsterSpawnBlockLightLimit();
            int dayBlockLight = level.getBrightness(LightLayer.BLOCK, pos);
            // A limit of 15 or more disables the block-light cap.
            if (dayBlockLimit < 15 && dayBlockLight > dayBlockLimit) {
                cir.setReturnValue(false);
                return;
            }
            int noonBrightness = Math.max(dayBlockLight, skyLight);
            // The brighter of block and sky light is compared with the dimension's sampled
            // threshold.
            cir.setReturnValue(noonBrightness <= dim.monsterSpawnLightTest().sample(random));
            return;
        }

        // During seasonal night only the block-light cap is checked, so open-sky spots pass
        // regardless of sky light.
        int blockLimit = dim.monsterSpawnBlockLightLimit();
        if (blockLimit < 15 && level.getBrightness(LightLayer.BLOCK, pos) > blockLimit) {
            cir.setReturnValue(false);
            return;
        }
        cir.setReturnValue(true);
    }
}
