// Stand-in for PMWeather's WindEngine: a westerly wind that strengthens with height and gusts with
// noise; storms nearby add their own inflow unless ignored.
package dev.protomanly.pmweather.weather;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;
import net.minecraft.world.phys.Vec3;

public class WindEngine {
    public static SimplexNoise simplexNoise = new SimplexNoise(RandomSource.create(1234L));

    public static Vec3 getWind(Vec3 position, Level level, boolean ignoreStorms, boolean ignoreTornadoes, boolean windCheck) {
        return getWind(position, level, ignoreStorms, ignoreTornadoes, windCheck, false, false);
    }

    public static Vec3 getWind(Vec3 position, Level level, boolean ignoreStorms, boolean ignoreTornadoes,
                               boolean windCheck, boolean windAnyway, boolean forParticles) {
        double gust = simplexNoise.getValue(position.x / 2000.0, position.z / 2000.0, level.getGameTime() / 4000.0);
        double speed = 8.0 + Math.max(0, position.y - level.getSeaLevel()) / 40.0 + 4.0 * gust;
        Vec3 wind = new Vec3(speed, 0, speed * 0.3 * gust);
        if (!ignoreStorms) {
            WeatherHandler handler = dev.protomanly.pmweather.event.GameBusEvents.MANAGERS.get(level.dimension());
            if (handler != null) {
                for (Storm s : handler.getStorms()) {
                    Vec3 toStorm = s.position.subtract(position).multiply(1, 0, 1);
                    double d = toStorm.length();
                    if (d > 1 && d < 2000 && (!ignoreTornadoes || s.windspeed == 0)) {
                        wind = wind.add(toStorm.normalize().scale(s.windspeed * (1 - d / 2000) * 0.1));
                    }
                }
            }
        }
        return wind;
    }
}
