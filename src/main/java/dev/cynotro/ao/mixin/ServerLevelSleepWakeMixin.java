package dev.cynotro.ao.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.cynotro.ao.daylight.DaylightCycleManager;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerLevel.class)
public class ServerLevelSleepWakeMixin {
    private static final long TICKS_PER_DAY = 24000L;

    /**
     * Adjusts the sleep-skip destination to wake at the current season's sunrise
     * tick. No-op when the seasonal cycle is disabled.
     */
    @WrapOperation(
            method = "tick(Ljava/util/function/BooleanSupplier;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;setDayTime(J)V"))
    private void pmwuao$wakeAtSeasonalSunrise(ServerLevel self, long vanillaNewDayTime, Operation<Void> original) {
        if (!DaylightCycleManager.enabled) {
            original.call(self, vanillaNewDayTime);
            return;
        }
        long current = self.getDayTime();
        long sunriseTick = DaylightCycleManager.getSunriseTick();

        // Advance from current position to the next occurrence of sunriseTick
        long currentMod = ((current % TICKS_PER_DAY) + TICKS_PER_DAY) % TICKS_PER_DAY;
        // The add-then-modulo keeps delta in [0, 24000) when sunrise is behind the current time.
        // Example: currentMod 18000 and sunrise 1000 give -17000, then 7000 ticks ahead.
        long delta = ((sunriseTick - currentMod) % TICKS_PER_DAY + TICKS_PER_DAY) % TICKS_PER_DAY;
        if (delta == 0L) delta = TICKS_PER_DAY; // already at sunrise — advance a full day
        // Adds to the absolute time, so the day count carries forward; vanillaNewDayTime is
        // ignored.
        original.call(self, current + delta);
    }
}
