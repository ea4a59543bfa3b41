package dev.cynotro.ao.mixin;

import dev.cynotro.ao.client.ClientSoundingState;
import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.cynotro.ao.sounding.SoundingData;
import dev.cynotro.ao.sounding.SoundingInterpolator;
import dev.protomanly.pmweather.block.entity.RadarBlockEntity;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WeatherHandler;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.util.thread.EffectiveSide;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts ThermodynamicEngine.samplePoint to return AO sounding data
 * instead of PMWeather's sounding when an AO sounding is active.
 *
 * <p>When no valid sounding is active, or interpolation yields nothing, falls
 * through to PMWeather's normal sounding generation.
 */
@Mixin(value = ThermodynamicEngine.class, remap = false)
public class ThermodynamicEngineSoundingMixin {

    /**
     * With require = 0, a signature mismatch does not stop loading; the hook is then absent and
     * PMWeather's sounding is always used.
     */
    @Inject(method = "samplePoint(Ldev/protomanly/pmweather/weather/WeatherHandler;"
                   + "Lnet/minecraft/world/phys/Vec3;"
                   + "Lnet/minecraft/world/level/Level;"
                   + "Ldev/protomanly/pmweather/block/entity/RadarBlockEntity;"
                   + "ILjava/lang/Integer;ZZ)"
                   + "Ldev/protomanly/pmweather/weather/ThermodynamicEngine$AtmosphericDataPoint;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void pmwuao$injectSounding(
            WeatherHandler weatherHandler,
            Vec3 pos,
            Level level,
            @Nullable RadarBlockEntity radarBlockEntity,
            int advance,
            @Nullable Integer groundHeight,
            boolean doFireAffect,
            boolean stormsAffect,
            CallbackInfoReturnable<ThermodynamicEngine.AtmosphericDataPoint> cir
    ) {
        SoundingData sounding = getActiveSounding();
        // An invalid sounding is treated like none: returning without a value lets PMWeather
        // generate its own.
        if (sounding == null || !sounding.isValid()) {
            return;
        }

        // Compute altitude AGL (height above ground at pos)
        int ground = groundHeight != null ? groundHeight : level.getSeaLevel();
        // A null groundHeight falls back to sea level. Points below ground clamp to 0 AGL and read
        // the surface layer; for example y 60 over sea level 63 gives -3, then 0.
        float heightAGL = (float)pos.y - ground;
        if (heightAGL < 0) {
            heightAGL = 0;
        }

        // Interpolate AO sounding for all point-queryable params
        float[] data = SoundingInterpolator.interpolateForPMWeather(sounding, heightAGL);
        if (data == null) {
            return;           // no data — fall through to PMWeather
        }

        // The four entries are passed in constructor order, so interpolateForPMWeather must return
        // at least four values in that order.
        cir.setReturnValue(new ThermodynamicEngine.AtmosphericDataPoint(
                data[0], data[1], data[2], data[3]
        ));
    }

    /** Picks client or server cache based on effective side. */
    private static SoundingData getActiveSounding() {
        // EffectiveSide checks the current thread, so on an integrated server the client and
        // server threads each read their own cache.
        if (EffectiveSide.get() == LogicalSide.CLIENT) {
            return ClientSoundingState.getCurrentSounding();
        }
        return ServerSoundingManager.getCurrentSounding();
    }
}
