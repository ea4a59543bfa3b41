package dev.cynotro.ao.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.cynotro.ao.daylight.DaylightCycleManager;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ClientLevel.class)
public class ClientLevelDayLengthMixin {

    /**
     * Stretches the client's day like ServerLevelDayLengthMixin does the server's, so the sky
     * keeps pace between time updates; on a remote client the multiplier comes from the mirror
     * kept by DaylightCycleManager.setClientState.
     */
    @WrapOperation(
            method = "tickTime",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/multiplayer/ClientLevel;setDayTime(J)V"))
    private void pmwuao$scaleDayTime(ClientLevel self, long newDayTime, Operation<Void> original) {
        int multiplier = DaylightCycleManager.getEffectiveMultiplier(self.getDayTime());
        if (multiplier <= 1 || self.getGameTime() % multiplier == 0) {
            original.call(self, newDayTime);
        }
    }
}
