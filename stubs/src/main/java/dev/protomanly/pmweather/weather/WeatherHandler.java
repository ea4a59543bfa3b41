// Stand-in for PMWeather's WeatherHandler: a level's storms.
package dev.protomanly.pmweather.weather;

import dev.protomanly.pmweather.weather.storms.Supercell;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector2f;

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

    /** Rain rate at a point: ambient rain from dense cloud, plus the storms' own. */
    public float getPrecipitation(Vec3 pos) {
        float ambient = Math.max(0.0f, Clouds.getCloudDensity(this, new Vector2f((float) pos.x, (float) pos.z), 0.0f) - 0.5f) * 2.0f;
        float storm = 0.0f;
        for (Storm s : storms) {
            if (s instanceof Supercell cell) storm = Math.max(storm, cell.getPrecipitation(pos));
        }
        return Math.min(1.0f, ambient + storm);
    }
}
