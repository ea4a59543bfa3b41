package dev.cynotro.ao.mixin;

import dev.protomanly.pmweather.event.GameBusEvents;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Pins PMW's {@code doSqualls} gate in {@code onLevelTick} to false, so native
 * squall spawning never runs.
 */
@Mixin(value = GameBusEvents.class, remap = false)
public class GameBusEventsSquallSuppressMixin {

    @Redirect(method = "onLevelTick",
            at = @At(value = "FIELD",
                    target = "Ldev/protomanly/pmweather/config/ServerConfig;doSqualls:Z",
                    opcode = Opcodes.GETSTATIC))
    private static boolean pmwuao$suppressNativeSqualls() {
        // Only the read inside onLevelTick is replaced; other readers of doSqualls keep the
        // configured value.
        return false;
    }
}
