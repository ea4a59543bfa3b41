// Stand-in for Minecraft's Biome: a base temperature; it can snow where the temperature at the
// position is below 0.15, and the air cools with height above sea level.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final String name;
    private final float baseTemperature;

    public Biome(String name, float baseTemperature) { this.name = name; this.baseTemperature = baseTemperature; }

    public float getTemperature(BlockPos pos) {
        return pos.getY() > 80 ? baseTemperature - (pos.getY() - 80) * 0.05f / 40.0f : baseTemperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos) { return getTemperature(pos) < 0.15f; }

    @Override public String toString() { return name; }
}
