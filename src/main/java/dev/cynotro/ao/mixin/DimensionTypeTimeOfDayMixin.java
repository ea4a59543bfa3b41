package dev.cynotro.ao.mixin;

import dev.cynotro.ao.daylight.DaylightCycleManager;
import dev.cynotro.ao.daylight.SeasonalDaylightData;

import java.util.OptionalLong;

import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Remaps the sky angle so the seasonal day, dusk, night and dawn proportions
 * line up with vanilla's sun path, starting at the seasonal sunrise.
 */
@Mixin(DimensionType.class)
public class DimensionTypeTimeOfDayMixin {

    @Inject(method = "timeOfDay", at = @At("HEAD"), cancellable = true)
    private void pmwuao$seasonalTimeOfDay(long dayTime, CallbackInfoReturnable<Float> cir) {
        if (!DaylightCycleManager.enabled) {
            return;
        }
        DimensionType self = (DimensionType) (Object) this;
        OptionalLong fixedTime = self.fixedTime();
        // Fixed-time dimensions keep the vanilla sky angle.
        if (fixedTime.isPresent()) {

            return;
        }

        SeasonalDaylightData.DaylightProportions proportions = DaylightCycleManager.currentProportions;
        // Until proportions are available the vanilla angle is used.
        if (proportions == null) {

            return;
        }

        double realFrac = Mth.frac(dayTime / 24_000.0);

        double sunriseFrac = proportions.sunriseDayTime() / 24_000.0;
        // Mth.frac wraps negatives: sunrise at 23000 gives sunriseFrac 0.9583, so dayTime 0
        // becomes 0.0417 into the seasonal day.
        double shiftedFrac = Mth.frac(realFrac - sunriseFrac);

        double vanillaFrac = remapToVanilla(shiftedFrac, proportions);

        // Same curve as vanilla timeOfDay, fed with the remapped fraction instead of dayTime /
        // 24000.
        double angleFrac = Mth.frac(vanillaFrac - 0.25);
        double eased = 0.5 - Math.cos(angleFrac * Math.PI) / 2.0;
        cir.setReturnValue((float) (angleFrac * 2.0 + eased) / 3.0F);
    }

    /**
     * Maps a fraction of the seasonal cycle (measured from sunrise) onto the
     * matching segment of the vanilla cycle.
     */
    private static double remapToVanilla(double seasonalFrac, SeasonalDaylightData.DaylightProportions p) {

        // Segments land on vanilla fractions day 0–0.5, dusk to 0.5417, night to 0.9583, dawn to
        // 1.0. With dayPct 0.6, seasonalFrac 0.3 gives t 0.5 and vanilla 0.25.
        if (seasonalFrac < p.dayPct()) {
            double t = seasonalFrac / p.dayPct();
            return t * 0.5;
        }

        double afterDay = seasonalFrac - p.dayPct();
        if (afterDay < p.duskPct()) {
            double t = afterDay / p.duskPct();
            return 0.50 + t * 0.0417;
        }

        double afterDusk = afterDay - p.duskPct();
        if (afterDusk < p.nightPct()) {
            double t = afterDusk / p.nightPct();
            return 0.5417 + t * 0.4166;
        }

        double afterNight = afterDusk - p.nightPct();
        double t = afterNight / p.dawnPct();
        return 0.9583 + t * 0.0417;
    }
}
