/*
 * Intercepts the getCloudDensity calls that PMW's onLevelTick makes and substitutes a constant, so
 * any density check in that tick sees a clear sky while the rest of the tick runs normally.
 */
package dev.cynotro.ao.mixin;

import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.weather.WeatherHandler;

import org.joml.Vector2f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Reports zero cloud density to PMW's level tick, so its native ambient
 * lightning never fires.
 */
@Mixin(value = GameBusEvents.class, remap = false)
public class GameBusEventsLightningMixin {

    /**
     * With no ordinal set, the redirect covers every matching getCloudDensity call in onLevelTick.
     */
    @Redirect(
        method = "onLevelTick",
        at = @At(value = "INVOKE",
            target = "Ldev/protomanly/pmweather/weather/Clouds;getCloudDensity(Ldev/protomanly/pmweather/weather/WeatherHandler;Lorg/joml/Vector2f;FZ)F")
    )
    private static float pmwuao$killAmbientLightning(
        WeatherHandler handler, Vector2f pos, float partialTicks, boolean getThunder
    ) {
        // All arguments are ignored, so position and thunder flag make no difference.
        return 0.0f;
    }
}
