// Stand-in for Minecraft's DimensionType: sky light, fixed time, monster spawn light limit, and the
// sky angle for a dayTime.
package net.minecraft.world.level.dimension;

import net.minecraft.util.valueproviders.UniformInt;

import java.util.OptionalLong;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, int monsterSpawnBlockLightLimit,
                            UniformInt monsterSpawnLightTest) {
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, 0, new UniformInt(0, 7));

    public boolean hasFixedTime() { return fixedTime.isPresent(); }

    /** The sun's angle as a fraction of a full turn: 0 at noon, 0.5 at midnight. */
    public float timeOfDay(long dayTime) {
        double d0 = frac(fixedTime.orElse(dayTime) / 24000.0 - 0.25);
        double d1 = 0.5 - Math.cos(d0 * Math.PI) / 2.0;
        return (float) (d0 * 2.0 + d1) / 3.0F;
    }

    private static double frac(double v) { return v - Math.floor(v); }
}
