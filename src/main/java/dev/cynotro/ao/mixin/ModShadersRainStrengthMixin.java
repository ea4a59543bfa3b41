package dev.cynotro.ao.mixin;

import dev.cynotro.ao.outlook.OutlookManager;
import dev.protomanly.pmweather.config.ServerConfig;
import dev.protomanly.pmweather.shaders.ModShaders;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Zeroes the {@code rainStrength} the shaders read while a winter outlook is
 * active; otherwise the configured value is used.
 */
@Mixin(value = ModShaders.class, remap = false)
public class ModShadersRainStrengthMixin {

    @Redirect(
        method = "renderShaders",
        at = @At(value = "FIELD",
            target = "Ldev/protomanly/pmweather/config/ServerConfig;rainStrength:D",
            opcode = Opcodes.GETSTATIC)
    )
    private static double pmwuao$winterRainStrength() {
        // Only NONE falls through, so a null category also zeroes rain. Other readers of
        // rainStrength keep the configured value.
        if (OutlookManager.getWinterDay1() != OutlookManager.WinterCategory.NONE) return 0.0;
        return ServerConfig.rainStrength;
    }
}
