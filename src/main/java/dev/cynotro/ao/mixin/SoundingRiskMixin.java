package dev.cynotro.ao.mixin;

import dev.cynotro.ao.outlook.OutlookManager;
import dev.protomanly.pmweather.weather.Sounding;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Anchors PMWeather's Sounding.getRisk(int advance) to AO's binding day-1
 * risk category, regardless of which advance slot was being asked about.
 * An active day-1 fire category takes precedence over the convective risk.
 */
@Mixin(value = Sounding.class, remap = false)
public class SoundingRiskMixin {

    /**
     * Setting a return value at HEAD cancels the original, so PMWeather's risk code never runs and
     * advance is ignored.
     */
    @Inject(method = "getRisk", at = @At("HEAD"), cancellable = true)
    private void pmwuao$overrideRisk(int advance, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(riskValueForDay1());
    }

    private static float riskValueForDay1() {
        OutlookManager.FireCategory fire = OutlookManager.getFireDay1();
        if (fire != null && fire != OutlookManager.FireCategory.NONE) {
            // Any fire category skips the convective lookup; only an active IDRT flag gives a
            // nonzero value, equal to TSTM.
            return OutlookManager.isFireIdrtActive() ? 0.14f : 0.0f;
        }
        OutlookManager.RiskCategory day1 = OutlookManager.getDay1();
        if (day1 == null) {
            return 0.0f;
        }
        // The switch has no default, so a new RiskCategory constant won't compile until mapped
        // here.
        return switch (day1) {
            case NONE -> 0.0f;
            case TSTM -> 0.14f;
            case MRGL -> 0.88f;
            case SLGT -> 1.15f;
            case ENH -> 1.55f;
            case MDT -> 2.0f;
            case HIGH -> 2.3f;
        };
    }
}
