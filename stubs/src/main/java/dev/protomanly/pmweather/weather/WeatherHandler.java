// Stand-in for PMWeather's WeatherHandler: a level's storms.
package dev.protomanly.pmweather.weather;

import net.minecraft.world.level.Level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeatherHandler {
    protected final Level level;
    private final List<Storm> storms = new CopyOnWriteArrayList<>();

    public WeatherHandler(Level level) { this.level = level; }

    public Level getWorld() { return level; }

    public List<Storm> getStorms() { return storms; }

    public void addStorm(Storm storm) { storms.add(storm); }

    public void removeStorm(Storm storm) { storms.remove(storm); }
}
