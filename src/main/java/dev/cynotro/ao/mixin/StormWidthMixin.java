package dev.cynotro.ao.mixin;

import dev.cynotro.ao.sizing.StormWidthCalculator;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.storms.StormType;
import dev.protomanly.pmweather.weather.storms.StormTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies AO supercell width.
 * Hooks initFirstTime() and recalc() to override maxWidth after PMWeather calculates it.
 * Supercells with no wind speed keep PMWeather's width.
 */
@Mixin(value = Storm.class, remap = false)
public class StormWidthMixin {

    /** From PMWeather's Storm — maximum width. */
    @Shadow
    public int maxWidth;

    /** From PMWeather's Storm — maximum wind speed. */
    @Shadow
    public int maxWindspeed;

    /** From PMWeather's Storm — storm type. */
    @Shadow
    public StormType stormType;

    /**
     * Both hooks run at TAIL so PMWeather assigns maxWidth first and this overwrites it.
     */
    @Inject(method = "initFirstTime", at = @At("TAIL"))
    private void pmwuao$adjustWidthOnInit(CallbackInfo ci) {
        pmwuao$adjustWidth();
    }

    @Inject(method = "recalc", at = @At("TAIL"))
    private void pmwuao$adjustWidthOnRecalc(Float risk, CallbackInfo ci) {
        pmwuao$adjustWidth();
    }

    @Unique
    private void pmwuao$adjustWidth() {
        // Non-supercells and storms with zero or negative wind speed return early and keep
        // PMWeather's width.
        if (this.stormType != StormTypes.SUPERCELL) return;
        if (this.maxWindspeed <= 0) return;

        // The double cast is needed because the compiler sees the mixin class; at runtime this is
        // the Storm.
        Storm self = (Storm)(Object)this;
        StormWidthCalculator.WidthResult preCalc = StormWidthCalculator.getPreCalculated(self);
        // A pre-calculated result wins over the wind-speed path.
        if (preCalc != null) {
            this.maxWidth = preCalc.finalWidth;
            return;
        }
        // Storms without a pre-calculated width take the natural-compression path.
        this.maxWidth = StormWidthCalculator.calculateNatural(this.maxWindspeed);
    }
}
