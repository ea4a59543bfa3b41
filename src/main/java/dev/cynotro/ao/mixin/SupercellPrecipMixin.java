/*
 * Rewrites a supercell's precipitation value after PMWeather has computed it, choosing by the
 * storm's stage field; any stage other than 0 or 1 keeps the original value.
 */
package dev.cynotro.ao.mixin;

import dev.protomanly.pmweather.weather.storms.Supercell;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stage 0 supercells produce no precipitation; stage 1 scales it by energy/100.
 */
@Mixin(value = Supercell.class, remap = false)
public class SupercellPrecipMixin {

    @Inject(method = "getPrecipitation(Lnet/minecraft/world/phys/Vec3;)F",
            at = @At("RETURN"),
            cancellable = true)
    private void pmwuao$rampStage1(Vec3 gridPos, CallbackInfoReturnable<Float> cir) {
        Supercell self = (Supercell)(Object)this;
        if (self.stage == 0) {
            cir.setReturnValue(0.0f);
        } else if (self.stage == 1) {
            float energyPct = self.energy / 100.0f;
            // Clamping keeps the factor in [0, 1]: energy 50 gives 0.5, energy 150 gives 1.0 and
            // energy -20 gives 0, so stage 1 never raises or negates the original.
            float multiplier = Math.max(0.0f, Math.min(1.0f, energyPct));
            cir.setReturnValue(cir.getReturnValueF() * multiplier);
        }
    }
}
