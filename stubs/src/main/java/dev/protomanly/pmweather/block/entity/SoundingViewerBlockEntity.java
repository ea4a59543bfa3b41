// Stand-in for PMWeather's SoundingViewerBlockEntity: a viewer and the weather platform it is connected to.
package dev.protomanly.pmweather.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class SoundingViewerBlockEntity extends BlockEntity {
    public boolean isConnected;
    public BlockPos connectedTo;

    public SoundingViewerBlockEntity(BlockPos pos) { super(pos); }

    /** Connects this viewer to the weather platform at platformPos. */
    public void connect(BlockPos platformPos) {
        connectedTo = platformPos;
        isConnected = platformPos != null;
    }
}
