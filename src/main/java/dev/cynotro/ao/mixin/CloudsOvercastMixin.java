package dev.cynotro.ao.mixin;

import dev.cynotro.ao.outlook.OutlookManager;
import dev.cynotro.ao.outlook.WinterPrecipWindow;
import dev.protomanly.pmweather.config.ServerConfig;
import dev.protomanly.pmweather.weather.Clouds;
import dev.protomanly.pmweather.weather.WeatherHandler;

import org.joml.Vector2f;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the overcast value read by {@code getCloudDensity} while a winter
 * outlook is active. Outside the winter precipitation envelope the overcast is
 * zero; inside it ramps from 85% at the envelope edges to 140% at its peak.
 * Without a winter outlook the configured value is used unchanged.
 */
@Mixin(value = Clouds.class, remap = false)
public class CloudsOvercastMixin {


    private static final double WINTER_PEAK_OVERCAST = 1.40;

    private static final double WINTER_EDGE_OVERCAST = 0.85;

    /**
     * The handler takes getCloudDensity's own arguments so the envelope can be read from the
     * world's day time.
     */
    @Redirect(
            method = "getCloudDensity(Ldev/protomanly/pmweather/weather/WeatherHandler;Lorg/joml/Vector2f;FZ)F",
            at = @At(value = "FIELD",
                    target = "Ldev/protomanly/pmweather/config/ServerConfig;overcastPercent:D",
                    opcode = Opcodes.GETSTATIC))
    private static double pmwuao$winterRadarOvercast(WeatherHandler weatherHandler, Vector2f location, float partialTicks, boolean getThunder) {
        if (OutlookManager.getWinterDay1() != OutlookManager.WinterCategory.NONE) {

            float env = WinterPrecipWindow.envelope(weatherHandler.getWorld().getDayTime());

            // A zero or negative envelope means outside the precipitation window: no overcast at
            // all, not the 0.85 edge value.
            if (env <= 0) return 0.0;

            // At env 1 this gives 1.40; at env 0.5 it gives 0.85 + 0.55 * 0.5 = 1.125.
            return WINTER_EDGE_OVERCAST + (WINTER_PEAK_OVERCAST - WINTER_EDGE_OVERCAST) * env;
        }
        return ServerConfig.overcastPercent;
    }

}
