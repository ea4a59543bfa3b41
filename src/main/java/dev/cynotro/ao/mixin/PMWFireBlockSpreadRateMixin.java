package dev.cynotro.ao.mixin;

import dev.cynotro.ao.sounding.FireSpreadRate;
import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.protomanly.pmweather.block.PMWFireBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes the event day's surface relative humidity and wind control PMW fire
 * spread through a {@link FireSpreadRate} tier.
 *
 * <p><b>Moisture redirect</b> ({@code Math.max} in {@code randomTick}): raises
 * the moisture floor for slow tiers and caps it for fast ones.
 *
 * <p><b>Extinguish injection</b> ({@code randomTick} head): removes the fire
 * with a tier-dependent chance and skips the rest of the tick.
 *
 * <p>All injections are {@code require=0} so an upstream signature change
 * no-ops rather than crashing.
 */
@Mixin(value = PMWFireBlock.class, remap = false)
public class PMWFireBlockSpreadRateMixin {


    /**
     * Chance per random tick of removing the fire before PMW's own tick; at 0.95 a VERY_SLOW fire
     * usually dies on its first tick.
     */
    private static final float SNUFF_VERY_SLOW = 0.95f;

    private static final float SNUFF_SLOW = 0.40f;

    private static final float SNUFF_FAST = 0.24f;

    /**
     * Zero turns off early removal for VERY_FAST; the snuff > 0 check then skips the roll.
     */
    private static final float SNUFF_VERY_FAST = 0.0f;



    /**
     * No-op when no tier is available or under {@link FireSpreadRate#VERY_FAST}.
     */
    @Inject(method = "randomTick",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void pmwuao$acceleratedDecay(BlockState state, ServerLevel level, BlockPos pos,
                                         RandomSource random, CallbackInfo ci) {
        FireSpreadRate rate = activeRate();
        if (rate == null) {
            return;
        }
        float snuff = switch (rate) {
            case VERY_SLOW -> SNUFF_VERY_SLOW;
            case SLOW      -> SNUFF_SLOW;
            case FAST      -> SNUFF_FAST;
            case VERY_FAST -> SNUFF_VERY_FAST;
        };
        if (snuff > 0 && random.nextFloat() < snuff) {

            // Cancelling after removal keeps PMW's spread code from running on the removed block.
            level.removeBlock(pos, false);
            ci.cancel();
        }
    }



    /**
     * Clamps the fire's moisture reading by tier: a raised floor for the slow
     * tiers, a lowered cap for the fast ones.
     */
    @Redirect(method = "randomTick",
            at = @At(value = "INVOKE",
                    target = "Ljava/lang/Math;max(FF)F"),
            require = 0)
    private float pmwuao$tierMoisture(float roughHumidityScaled, float chunkMoisture) {
        // The original max is recomputed first, so the tier only clamps the value PMW would have
        // used.
        float natural = Math.max(roughHumidityScaled, chunkMoisture);
        FireSpreadRate rate = activeRate();
        if (rate == null) {
            return natural;
        }
        return switch (rate) {

            // Examples: natural 40 becomes 95 under VERY_SLOW; natural 50 becomes 35 under FAST,
            // 10 under VERY_FAST.
            case VERY_SLOW -> Math.max(natural, 95f);

            case SLOW      -> Math.max(natural, 65f);

            case FAST      -> Math.min(natural, 35f);

            case VERY_FAST -> Math.min(natural, 10f);
        };
    }



    /**
     * Current event-day tier, or {@link FireSpreadRate#SLOW} when no surface
     * humidity is available.
     */
    private static FireSpreadRate activeRate() {
        ServerSoundingManager.EventDayIndex idx = ServerSoundingManager.getCurrentEventDayIndex();
        if (idx == null || !idx.hasSurfaceRh()) {
            // Missing event day or surface RH falls back to SLOW: a 40% snuff chance and a
            // moisture floor of 65.
            return FireSpreadRate.SLOW;
        }
        // Missing wind is passed as NaN rather than zero.
        float wind = idx.hasSurfaceWindKts() ? idx.getSurfaceWindKts() : Float.NaN;
        return FireSpreadRate.classify(idx.getSurfaceRh(), wind);
    }
}
