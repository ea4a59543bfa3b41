package dev.cynotro.ao.mixin;

import dev.cynotro.ao.outlook.OutlookManager;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces PMWeather's precipitation-type solver to winter types based on
 * {@link OutlookManager#getWinterDay1()}. Hooks
 * {@link ThermodynamicEngine#getPrecipitationType(WeatherHandler, net.minecraft.world.phys.Vec3,
 * net.minecraft.world.level.Level, int, int)} at {@code HEAD}:
 *
 * <ul>
 *   <li>{@link OutlookManager.WinterCategory#ICE_STORM} ⇒ return {@code FREEZING_RAIN}</li>
 *   <li>{@link OutlookManager.WinterCategory#SNOW_STORM} / {@link
 *       OutlookManager.WinterCategory#BLIZZARD} ⇒ return {@code SNOW}</li>
 *   <li>any other category ⇒ defer to the original method</li>
 * </ul>
 */
@Mixin(value = ThermodynamicEngine.class, remap = false)
public class ThermodynamicEnginePrecipTypeMixin {

    /**
     * For ice storms, snow storms and blizzards the result is set before the solver runs, so
     * position, level, advance and delta are ignored and every point gets the same type.
     */
    @Inject(method = "getPrecipitationType(Ldev/protomanly/pmweather/weather/WeatherHandler;"
                        + "Lnet/minecraft/world/phys/Vec3;"
                        + "Lnet/minecraft/world/level/Level;II)"
                        + "Ldev/protomanly/pmweather/weather/ThermodynamicEngine$Precipitation;",
            at = @At("HEAD"),
            cancellable = true)
    private static void pmwuao$forceWinterPrecipType(
            WeatherHandler weatherHandler,
            Vec3 pos,
            Level level,
            int advance,
            int delta,
            CallbackInfoReturnable<ThermodynamicEngine.Precipitation> cir
    ) {
        // Any other category, including null, leaves the callback uncancelled and the original
        // solver runs.
        OutlookManager.WinterCategory winter = OutlookManager.getWinterDay1();
        if (winter == OutlookManager.WinterCategory.ICE_STORM) {
            cir.setReturnValue(ThermodynamicEngine.Precipitation.FREEZING_RAIN);
        } else if (winter == OutlookManager.WinterCategory.SNOW_STORM
                || winter == OutlookManager.WinterCategory.BLIZZARD) {
            cir.setReturnValue(ThermodynamicEngine.Precipitation.SNOW);
        }
    }
}
