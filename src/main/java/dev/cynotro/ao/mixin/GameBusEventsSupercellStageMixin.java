package dev.cynotro.ao.mixin;

import dev.cynotro.ao.outlook.OutlookManager;
import dev.protomanly.pmweather.event.GameBusEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces one of PMW's {@code 1.5f} thresholds in {@code onLevelTick}
 * (selected by ordinal) with a value chosen by the day-1 risk category, so the
 * supercell stage-3 gate follows the outlook tier.
 */
@Mixin(value = GameBusEvents.class, remap = false)
public class GameBusEventsSupercellStageMixin {

    /**
     * Ordinal 2 is the third 1.5f literal in onLevelTick; if its constants shift, a different
     * threshold is replaced.
     */
    @ModifyConstant(
            method = "onLevelTick",
            constant = @Constant(floatValue = 1.5f, ordinal = 2)
    )
    private static float pmwuao$tierStage3Threshold(float original) {
        OutlookManager.RiskCategory day1 = OutlookManager.getDay1();
        // No day-1 category keeps PMW's own 1.5f.
        if (day1 == null) {
            return original;
        }
        // No default branch, so a new RiskCategory constant fails compilation here.
        return switch (day1) {
            case NONE -> original;
            case TSTM -> 0.357f;
            case MRGL -> 0.114f;
            case SLGT -> 0.217f;
            case ENH  -> 0.387f;
            case MDT  -> 0.375f;
            case HIGH -> 0.391f;
        };
    }
}
