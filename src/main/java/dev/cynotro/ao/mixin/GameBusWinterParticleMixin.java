/*
 * Suppresses PMW's client-side snow, rain and sleet particles whenever the day-1 winter outlook is
 * anything other than NONE. Each of the three injections asks the same check and cancels its
 * target at the head. With no winter outlook they return and PMW's particles play as usual.
 */
package dev.cynotro.ao.mixin;

import dev.cynotro.ao.outlook.OutlookManager;
import dev.protomanly.pmweather.event.GameBusClientEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GameBusClientEvents.class, remap = false)
public class GameBusWinterParticleMixin {

    /**
     * Reads the outlook on every call, so a category change takes effect on the next particle
     * call.
     */
    private static boolean pmwuao$winterActive() {
        return OutlookManager.getWinterDay1() != OutlookManager.WinterCategory.NONE;
    }

    @Inject(method = "doSnowParticles(FLnet/minecraft/client/Minecraft;Lnet/minecraft/world/level/Level;)V",
            at = @At("HEAD"), cancellable = true)
    private static void pmwuao$snow(float precip, Minecraft minecraft, Level level, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole void method; the precip amount is not consulted.
        if (pmwuao$winterActive()) ci.cancel();
    }

    @Inject(method = "doRainParticles(FLnet/minecraft/client/Minecraft;Lnet/minecraft/world/level/Level;)V",
            at = @At("HEAD"), cancellable = true)
    private static void pmwuao$rain(float precip, Minecraft minecraft, Level level, CallbackInfo ci) {
        if (pmwuao$winterActive()) ci.cancel();
    }

    @Inject(method = "doSleetParticles(FLnet/minecraft/client/Minecraft;Lnet/minecraft/world/level/Level;)V",
            at = @At("HEAD"), cancellable = true)
    private static void pmwuao$sleet(float precip, Minecraft minecraft, Level level, CallbackInfo ci) {
        if (pmwuao$winterActive()) ci.cancel();
    }
}
