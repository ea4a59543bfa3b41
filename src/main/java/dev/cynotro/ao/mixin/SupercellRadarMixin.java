/*
 * Applies the same stage gating to the radar reflectivity a supercell reports, rewriting the value
 * PMWeather already returned; stages other than 0 and 1 pass through unchanged.
 */
package dev.cynotro.ao.mixin;

import dev.cynotro.ao.cycling.Stage1Ramp;
import dev.protomanly.pmweather.block.entity.RadarBlockEntity;
import dev.protomanly.pmweather.weather.storms.Supercell;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gates Supercell.getRadarReflectivityReturn.
 * Stage 0: return 0.0.
 * Stage 1: scale return value by energy via Stage1Ramp.
 */
@Mixin(value = Supercell.class, remap = false)
public class SupercellRadarMixin {

    @Inject(method = "getRadarReflectivityReturn(Ldev/protomanly/pmweather/block/entity/RadarBlockEntity;Lnet/minecraft/world/phys/Vec3;)F",
            at = @At("RETURN"),
            cancellable = true)
    private void pmwuao$gateRadar(RadarBlockEntity radarBlockEntity, Vec3 gridPos,
                                   CallbackInfoReturnable<Float> cir) {
        // The cast through Object lets the mixin read the target Supercell's stage and energy
        // fields on this instance.
        Supercell self = (Supercell)(Object)this;
        if (self.stage == 0) {
            cir.setReturnValue(0.0f);
        } else if (self.stage == 1) {
            // The factor is whatever Stage1Ramp gives for this energy, with no clamp applied here,
            // and it multiplies the original reflectivity.
            cir.setReturnValue(cir.getReturnValueF() * Stage1Ramp.scaleAtStage1(self.energy));
        }
    }
}
