// Stand-in for PMWeather's GameBusEvents: each level's weather handler.
package dev.protomanly.pmweather.event;

import dev.protomanly.pmweather.weather.WeatherHandler;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameBusEvents {
    public static final Map<ResourceKey<Level>, WeatherHandler> MANAGERS = new ConcurrentHashMap<>();
}
