// Stand-in for Minecraft's UniformInt: a whole number drawn evenly from min to max.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public record UniformInt(int min, int max) {
    public int sample(RandomSource random) { return min + random.nextInt(max - min + 1); }
}
