package dev.cynotro.ao.mixin;

import dev.cynotro.ao.outlook.OutlookManager;
import dev.protomanly.pmweather.render.RadarRenderer;
import dev.protomanly.pmweather.weather.Clouds;
import dev.protomanly.pmweather.weather.WeatherHandler;

import org.joml.Vector2f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Shows cloud density on the radar only while a winter outlook is active.
 */
@Mixin(value = RadarRenderer.class, remap = false)
public class RadarRendererCloudDbzMixin {

    /**
     * ordinal = 0 limits the redirect to the first three-argument getCloudDensity call in render;
     * any later calls keep their native result.
     */
    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/protomanly/pmweather/weather/Clouds;getCloudDensity(Ldev/protomanly/pmweather/weather/WeatherHandler;Lorg/joml/Vector2f;F)F",
                    ordinal = 0
            )
    )
    private float pmwuao$gateCloudDbz(WeatherHandler handler, Vector2f pos, float time) {
        // Day-1 winter category decides the branch; NONE hides this density outside winter.
        if (OutlookManager.getWinterDay1() != OutlookManager.WinterCategory.NONE) {

            // Forwards the unchanged arguments to the original static method, so a winter radar
            // shows PMW's own density.
            return Clouds.getCloudDensity(handler, pos, time);
        }
        // Zero density reports no cloud at this point.
        return 0.0f;
    }
}
