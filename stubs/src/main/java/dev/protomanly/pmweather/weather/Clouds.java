// Stand-in for PMWeather's Clouds: cloud density at a point, from the configured overcast plus the
// storms overhead.
package dev.protomanly.pmweather.weather;

import dev.protomanly.pmweather.config.ServerConfig;
import org.joml.Vector2f;

public class Clouds {
    public static float getCloudDensity(WeatherHandler handler, Vector2f pos, float partialTicks) {
        return getCloudDensity(handler, pos, partialTicks, false);
    }

    /** Density 0..1; with getThunder, the part dense enough for thunder (the square of it). */
    public static float getCloudDensity(WeatherHandler handler, Vector2f pos, float partialTicks, boolean getThunder) {
        double density = ServerConfig.overcastPercent;
        if (handler != null) {
            for (Storm s : handler.getStorms()) {
                double reach = 600.0 + 300.0 * s.stage;
                double d = Math.hypot(s.position.x - pos.x, s.position.z - pos.y);
                if (d < reach) density += (1.0 - d / reach) * Math.min(1.0, s.energy / 100.0);
            }
        }
        float clamped = (float) Math.max(0.0, Math.min(1.0, density));
        return getThunder ? clamped * clamped : clamped;
    }
}
