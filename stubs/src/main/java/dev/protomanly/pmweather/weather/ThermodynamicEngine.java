// Stand-in for PMWeather's ThermodynamicEngine: the air at a point (a surface temperature that
// follows the day and the season, cooling 6.5 °C per km) and the precipitation type it gives.
package dev.protomanly.pmweather.weather;

import dev.protomanly.pmweather.block.entity.RadarBlockEntity;
import dev.protomanly.pmweather.seasons.SeasonHandler;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ThermodynamicEngine {
    public enum Precipitation { NONE, RAIN, SNOW, SLEET, FREEZING_RAIN, HAIL }

    public record AtmosphericDataPoint(float temperature, float dewpoint, float pressure, float virtualTemperature) {
    }

    public static AtmosphericDataPoint samplePoint(WeatherHandler handler, Vec3 pos, Level level,
                                                   RadarBlockEntity radar, int advance) {
        return samplePoint(handler, pos, level, radar, advance, null, true, true);
    }

    public static AtmosphericDataPoint samplePoint(WeatherHandler handler, Vec3 pos, Level level,
                                                   RadarBlockEntity radar, int advance, Integer groundHeight,
                                                   boolean doFireAffect, boolean stormsAffect) {
        long time = level.getDayTime() + advance;
        // Warmest mid-afternoon (dayTime 8000) and in July, coldest before dawn and in January.
        double daily = Math.cos((time - 8000) / 24000.0 * 2 * Math.PI);
        double seasonal = -Math.cos((SeasonHandler.getMonth(level) - 1) / 12.0 * 2 * Math.PI);
        float surfaceT = (float) (12 + 14 * seasonal + 5 * daily);
        int ground = groundHeight != null ? groundHeight : level.getSeaLevel();
        float heightM = (float) Math.max(0, pos.y - ground);
        float t = surfaceT - 0.0065f * heightM;
        float td = t - 6.0f - 0.002f * heightM;
        float p = (float) (1013.25 * Math.exp(-heightM / 8400.0));
        return new AtmosphericDataPoint(t, td, p, t + 0.6f * Math.max(0, td) / 10.0f);
    }

    public static Precipitation getPrecipitationType(WeatherHandler handler, Vec3 pos, Level level, int advance, int delta) {
        float t = samplePoint(handler, pos, level, null, advance).temperature();
        if (t <= 0.0f) return Precipitation.SNOW;
        return t < 2.0f ? Precipitation.SLEET : Precipitation.RAIN;
    }
}
