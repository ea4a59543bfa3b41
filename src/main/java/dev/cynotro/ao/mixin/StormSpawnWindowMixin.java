package dev.cynotro.ao.mixin;

import dev.cynotro.ao.cufield.CUFieldManager;
import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.cynotro.ao.squall.SquallManager;
import dev.protomanly.pmweather.config.ServerConfig;
import dev.protomanly.pmweather.event.GameBusEvents;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Gates PMWeather's stochastic storm spawn attempt in
 * {@link GameBusEvents#onLevelTick}.
 *
 * <p>Strategy: {@link Redirect} on the static field load ({@code GETSTATIC})
 * of {@code ServerConfig.stormSpawnChancePerMinute}, returning either 0.0
 * (closed window) or the original value (open window).
 *
 * <p>While a squall spawn is latched, or when no sounding peak has been set,
 * it returns 0.0 outright.
 */
@Mixin(value = GameBusEvents.class, remap = false)
public class StormSpawnWindowMixin {

    /**
     * Only this field read inside onLevelTick is replaced; the config value is never changed, so
     * other readers still see it.
     */
    @Redirect(
            method = "onLevelTick",
            at = @At(
                    value = "FIELD",
                    target = "Ldev/protomanly/pmweather/config/ServerConfig;stormSpawnChancePerMinute:D",
                    opcode = Opcodes.GETSTATIC
            )
    )
    private static double pmwuao$gateSpawnChance() {
        // The latch is checked first and overrides every other condition.
        if (SquallManager.isSpawnLatched()) {
            return 0.0;
        }
        long peakDayTime = ServerSoundingManager.getPeakDayTime();
        // Negative means no peak has been set; spawning stays closed until one is.
        if (peakDayTime < 0) {
            return 0.0;
        }
        long dayTime = ServerSoundingManager.getServerDayTime();
        // Unlike a missing peak, a missing day time leaves the window open.
        if (dayTime < 0) {
            // No server day time recorded yet — keep the configured spawn chance.
            return ServerConfig.stormSpawnChancePerMinute;
        }
        if (CUFieldManager.isInSpawnWindow(dayTime)) {
            return ServerConfig.stormSpawnChancePerMinute;
        }
        return 0.0;
    }
}
