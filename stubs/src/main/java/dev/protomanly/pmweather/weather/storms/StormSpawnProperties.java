// Stand-in for PMWeather's StormSpawnProperties: where and with what risk a storm spawns.
package dev.protomanly.pmweather.weather.storms;

import dev.protomanly.pmweather.weather.WeatherHandler;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record StormSpawnProperties(WeatherHandler handler, Level level, Vec3 position, float risk) {
}
