// Stand-in for PMWeather's Supercell: a storm whose precipitation and radar return grow with its
// stage and energy.
package dev.protomanly.pmweather.weather.storms;

import dev.protomanly.pmweather.block.entity.RadarBlockEntity;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.WeatherHandler;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Supercell extends Storm {
    public Supercell(StormType type, WeatherHandler handler, Level level, Vec3 position, float risk) {
        super(type, handler, level, position, risk);
    }

    /** Rain rate at a point. */
    public float getPrecipitation(Vec3 pos) {
        return coreRain(pos);
    }

    /** Reflectivity (dBZ) a radar sees at a point. */
    public float getRadarReflectivityReturn(RadarBlockEntity radar, Vec3 pos) {
        return coreRain(pos) * 65.0f;
    }

    /** Strongest at the core, none beyond the storm's reach. */
    private float coreRain(Vec3 pos) {
        double d = Math.sqrt(Math.pow(pos.x - position.x, 2) + Math.pow(pos.z - position.z, 2));
        double reach = 600 + 200 * stage;
        return d >= reach ? 0.0f : (float) (rainIntensity * (1.0 - d / reach));
    }
}
