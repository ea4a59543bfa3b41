// Stand-in for PMWeather's fire block: on each random tick moist air may put it out, and dry air
// lets it spread to a neighbouring open spot.
package dev.protomanly.pmweather.block;

import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class PMWFireBlock extends Block {
    /** Ground moisture (percent) that keeps a fire in check even in dry air. */
    private static final float CHUNK_MOISTURE = 20.0f;

    public PMWFireBlock() { super("Fire"); }

    @Override
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        ThermodynamicEngine.AtmosphericDataPoint air =
            ThermodynamicEngine.samplePoint(GameBusEvents.MANAGERS.get(level.dimension()), pos.getCenter(), level, null, 0);
        float humidity = relativeHumidity(air.temperature(), air.dewpoint());
        float moisture = Math.max(humidity, CHUNK_MOISTURE);
        if (random.nextFloat() * 100.0f < moisture) {
            level.removeBlock(pos, false);
            return;
        }
        BlockPos next = pos.offset(random.nextInt(3) - 1, 0, random.nextInt(3) - 1);
        if (level.getBlockState(next).isAir()) level.setBlock(next, defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /** Relative humidity in percent from temperature and dew point (°C). */
    private static float relativeHumidity(float t, float td) {
        return (float) (100.0 * Math.exp(17.62 * td / (243.12 + td)) / Math.exp(17.62 * t / (243.12 + t)));
    }
}
