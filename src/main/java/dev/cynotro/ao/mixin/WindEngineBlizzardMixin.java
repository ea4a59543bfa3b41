package dev.cynotro.ao.mixin;

import dev.cynotro.ao.outlook.OutlookManager;
import dev.cynotro.ao.outlook.regime.EventIntensity;
import dev.protomanly.pmweather.weather.WindEngine;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds blizzard-band wind to PMWeather's wind vector query.
 *
 * <p>Composes onto the result of
 * {@link WindEngine#getWind(Vec3, net.minecraft.world.level.Level, boolean, boolean,
 * boolean, boolean, boolean)} rather than replacing it, and only while the day-1
 * winter category is {@link OutlookManager.WinterCategory#BLIZZARD}.</p>
 *
 * <p>When no blizzard is active, the level is null, or the blizzard wind is
 * negligible, the original result is returned untouched.</p>
 */
@Mixin(value = WindEngine.class, remap = false)
public class WindEngineBlizzardMixin {

    /**
     * MPH→m/s conversion factor; intensity tier values are in mph.
     */
    private static final float MPH_TO_MS = 0.447f;

    /**
     * Adds the blizzard band wind contribution to the returned wind vector.
     */
    @Inject(
            method = "getWind(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;"
                    + "ZZZZZ)Lnet/minecraft/world/phys/Vec3;",
            at = @At("RETURN"),
            cancellable = true)
    private static void pmwuao$addBlizzardWind(
            Vec3 position,
            Level level,
            boolean ignoreStorms,
            boolean ignoreTornadoes,
            boolean windCheck,
            boolean windAnyway,
            boolean forParticles,
            CallbackInfoReturnable<Vec3> cir) {
        // Cheap checks come first; nothing is computed unless a blizzard is active and a level
        // exists.
        if (!isBlizzardActive()) return;
        if (level == null) return;

        Vec3 blizzardWind = computeBlizzardWind(position, level);
        // A squared length under 1e-6 means about 0.001 m/s or less, so the original vector is
        // returned unchanged.
        if (blizzardWind.lengthSqr() < 1.0e-6) return;

        cir.setReturnValue(cir.getReturnValue().add(blizzardWind));
    }

    private static boolean isBlizzardActive() {
        try {
            // Any Throwable from the lookup counts as no blizzard, so getWind never throws from
            // this hook.
            return OutlookManager.getWinterDay1() == OutlookManager.WinterCategory.BLIZZARD;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Horizontal blizzard wind along the intensity's direction, with speed varied
     * between the tier's min and max by simplex noise.
     */
    private static Vec3 computeBlizzardWind(Vec3 position, Level level) {
        EventIntensity intensity = OutlookManager.getDay1Intensity();
        int mphMin = intensity.windMphMin();
        int mphMax = intensity.windMphMax();
        // A tier maximum of zero or below adds no blizzard wind.
        if (mphMax <= 0) return Vec3.ZERO;

        double dirRad = intensity.windDirRadians();

        SimplexNoise noise = WindEngine.simplexNoise;
        double mph;
        if (noise == null) {
            // Fallback at the tier midpoint when noise isn't initialized.
            mph = (mphMin + mphMax) * 0.5;
        } else {
            // Noise uses block position divided by 600 and game time divided by 800, so gust
            // strength changes over hundreds of blocks and ticks.
            final float gustScale = 600.0f;
            final float gustTimeScale = 800.0f;
            double gust = noise.getValue(
                    -position.z / gustScale,
                    position.x / gustScale,
                    (double) level.getGameTime() / gustTimeScale
            );
            // getValue ∈ [-1, 1] → nudge into [0, 1] and lerp.
            double t = Math.max(0.0, Math.min(1.0, (gust + 1.0) * 0.5));
            // Example: a 35–55 mph tier with gust 0 gives t 0.5 and 45 mph.
            mph = mphMin + (mphMax - mphMin) * t;
        }

        // Example: 45 mph × 0.447 ≈ 20.1 m/s.
        double speed = mph * MPH_TO_MS;
        // Y is 0, so only horizontal wind is added. dirRad 0 points along +X and π/2 along +Z.
        return new Vec3(
                Math.cos(dirRad) * speed,
                0.0,
                Math.sin(dirRad) * speed
        );
    }
}
