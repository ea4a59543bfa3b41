// Stand-in for PMWeather's MetarBlock: right-clicked, it reports the surface weather at the block.
package dev.protomanly.pmweather.block;

import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.WindEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class MetarBlock extends Block {
    public MetarBlock() { super("METAR"); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            Vec3 at = pos.getCenter();
            ThermodynamicEngine.AtmosphericDataPoint air =
                ThermodynamicEngine.samplePoint(GameBusEvents.MANAGERS.get(level.dimension()), at, level, null, 0);
            Vec3 wind = WindEngine.getWind(at, level, false, false, false);
            player.sendSystemMessage(Component.literal(String.format("METAR: %.0f°C / %.0f°C, wind %.0f m/s, %.0f hPa",
                air.temperature(), air.dewpoint(), wind.horizontalDistance(), air.pressure())));
        }
        return InteractionResult.SUCCESS;
    }
}
