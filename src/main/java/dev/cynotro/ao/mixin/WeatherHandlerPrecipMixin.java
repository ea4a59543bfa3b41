package dev.cynotro.ao.mixin;

import dev.cynotro.ao.outlook.OutlookManager;
import dev.protomanly.pmweather.weather.Clouds;
import dev.protomanly.pmweather.weather.WeatherHandler;

import org.joml.Vector2f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Gates PMWeather's ambient precipitation-by-cloud-density lookup based on the
 * AO winter-day-1 category.
 *
 * <p>The cloud density lookup inside getPrecipitation is short-circuited to
 * {@code 0} whenever the winter category is
 * {@link OutlookManager.WinterCategory#NONE}.
 */
@Mixin(value = WeatherHandler.class, remap = false)
public class WeatherHandlerPrecipMixin {

    /**
     * Replaces the {@link Clouds#getCloudDensity(WeatherHandler, Vector2f, float)}
     * call inside getPrecipitation with a conditional return.
     */
    @Redirect(
            method = "getPrecipitation",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/protomanly/pmweather/weather/Clouds;getCloudDensity"
                                + "(Ldev/protomanly/pmweather/weather/WeatherHandler;"
                                + "Lorg/joml/Vector2f;F)F"))
    private float pmwuao$gateAmbientRain(WeatherHandler handler, Vector2f pos, float time) {
        // With category NONE only this density read returns 0, suppressing ambient precipitation;
        // other getCloudDensity callers are unaffected. A null category is not NONE, so it uses
        // the real density.
        return OutlookManager.getWinterDay1() == OutlookManager.WinterCategory.NONE
                ? 0f
                : Clouds.getCloudDensity(handler, pos, time);
    }
}
