// Stand-in for Minecraft's Mob: a living mob that can catch fire in sunlight.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class Mob extends Entity {
    public boolean isInPowderSnow;
    private final RandomSource random = RandomSource.create();
    private int remainingFireTicks;

    public Mob(Level level) { super(level); }

    public RandomSource getRandom() { return random; }

    public boolean isInWaterRainOrBubble() { return false; }

    public boolean isOnFire() { return remainingFireTicks > 0; }

    public void igniteForSeconds(float seconds) {
        if (!isOnFire()) {
            System.out.println("[World] " + describe() + " caught fire at " + blockPosition().toShortString());
        }
        remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20));
    }

    /**
     * True on a tick when the sun sets this mob alight: in the day, out of water, under open sky
     * in bright light, by chance.
     */
    protected boolean isSunBurnTick() {
        if (level.isDay() && !level.isClientSide) {
            BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
            float brightness = level.getBrightness(LightLayer.SKY, eye) / 15.0f;
            boolean shielded = isInWaterRainOrBubble() || isInPowderSnow;
            return brightness > 0.5f && random.nextFloat() * 30.0f < (brightness - 0.4f) * 2.0f
                && !shielded && level.canSeeSky(eye);
        }
        return false;
    }

    /** One mob tick: burning counts down. */
    public void tick() {
        if (remainingFireTicks > 0) remainingFireTicks--;
    }
}
