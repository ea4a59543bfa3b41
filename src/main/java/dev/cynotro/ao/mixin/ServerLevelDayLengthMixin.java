package dev.cynotro.ao.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.cynotro.ao.daylight.DaylightCycleManager;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerLevel.class)
public class ServerLevelDayLengthMixin {

    /**
     * Stretches the day: game time still advances every tick, but dayTime advances only on every
     * getEffectiveMultiplier-th game tick, so a multiplier of 6 makes a day last six times as many
     * ticks and the night speed-up shortens the night again.
     */
    @WrapOperation(
            method = "tickTime",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;setDayTime(J)V"))
    private void pmwuao$scaleDayTime(ServerLevel self, long newDayTime, Operation<Void> original) {
        int multiplier = DaylightCycleManager.getEffectiveMultiplier(self.getDayTime());
        if (multiplier <= 1 || self.getGameTime() % multiplier == 0) {
            original.call(self, newDayTime);
        }
    }
}
