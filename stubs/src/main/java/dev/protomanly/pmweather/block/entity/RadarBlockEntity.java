// Stand-in for PMWeather's RadarBlockEntity: a radar at a block position.
package dev.protomanly.pmweather.block.entity;

import net.minecraft.core.BlockPos;

public class RadarBlockEntity {
    private final BlockPos pos;

    public RadarBlockEntity(BlockPos pos) { this.pos = pos; }

    public BlockPos getBlockPos() { return pos; }
}
