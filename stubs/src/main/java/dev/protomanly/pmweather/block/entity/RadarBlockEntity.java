// Stand-in for PMWeather's RadarBlockEntity: a radar at a block position.
package dev.protomanly.pmweather.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class RadarBlockEntity extends BlockEntity {
    public RadarBlockEntity(BlockPos pos) { super(pos); }
}
