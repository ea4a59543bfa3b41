package dev.cynotro.ao.mixin;

import dev.protomanly.pmweather.shaders.ModShaders;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.storms.StormTypes;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Gates the supercell rain-shaft shader intensity to the storm stage: no shaft
 * before stage 1, scaled by energy at stage 1, full from stage 2 on. PMW's
 * storm state itself is left untouched.
 */
@Mixin(value = ModShaders.class, remap = false)
public class ModShadersRainShaftMixin {

    @Redirect(
            method = "renderShaders",
            at = @At(value = "FIELD",
                    target = "Ldev/protomanly/pmweather/weather/Storm;rainIntensity:F",
                    opcode = Opcodes.GETFIELD))
    private static float pmwuao$gateRainShaft(Storm storm) {
        // Non-supercell storms pass through unchanged.
        if (!storm.is(StormTypes.SUPERCELL)) {
            return storm.rainIntensity;
        }
        if (storm.stage <= 0) {
            return 0.0f;
        }
        if (storm.stage == 1) {
            // Energy is scaled against 100 and clamped: energy 40 gives 40% of rainIntensity, 100
            // or more the full value, negative zero.
            float scale = Math.max(0.0f, Math.min(1.0f, storm.energy / 100.0f));
            return storm.rainIntensity * scale;
        }
        return storm.rainIntensity;
    }
}
