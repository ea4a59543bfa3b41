/*
 * Substitutes the overcast value that PMW's renderShaders reads with whatever
 * CUFieldManager.getCurrentOvercast returns.
 */
package dev.cynotro.ao.mixin;

import dev.cynotro.ao.cufield.CUFieldManager;
import dev.protomanly.pmweather.shaders.ModShaders;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * PMW visual-only mixin: drives the shaders' overcast input from
 * {@link dev.cynotro.ao.cufield.CUFieldManager#getCurrentOvercast()} instead of the config value.
 */
@Mixin(value = ModShaders.class, remap = false)
public class ModShadersOvercastMixin {

    /**
     * Only the GETSTATIC reads of overcastPercent inside renderShaders are redirected;
     * getCloudDensity's own read is handled by CloudsOvercastMixin.
     */
    @Redirect(
        method = "renderShaders",
        at = @At(value = "FIELD",
            target = "Ldev/protomanly/pmweather/config/ServerConfig;overcastPercent:D",
            opcode = Opcodes.GETSTATIC)
    )
    private static double pmwuao$driveCUField() {
        return CUFieldManager.getCurrentOvercast();
    }
}
