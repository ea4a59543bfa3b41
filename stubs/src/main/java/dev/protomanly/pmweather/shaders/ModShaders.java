// Stand-in for PMWeather's ModShaders: each frame, the inputs of its sky shader. The overcast is the
// configured overcast or, near a storm, the storm's rain shaft, whichever is larger; the rain
// strength is the configured one. Nothing is drawn: the values handed to the shader are kept in the
// public fields.
package dev.protomanly.pmweather.shaders;

import dev.protomanly.pmweather.config.ServerConfig;
import dev.protomanly.pmweather.event.GameBusClientEvents;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.WeatherHandler;
import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

public class ModShaders {
    /** Storms farther than this from the camera add no rain shaft. */
    public static final double SHAFT_REACH = 2048.0;

    /** The inputs handed to the shader by the last renderShaders. */
    public static float overcast;
    public static float rainStrength;
    /** The nearest storm's rain intensity, faded by its distance; 0 with no storm in reach. */
    public static float rainShaft;
    public static long renders;

    public static void renderShaders(float partialTicks, Camera camera) {
        Vec3 cam = camera.getPosition();
        double configuredOvercast = ServerConfig.overcastPercent;
        double configuredRain = ServerConfig.rainStrength;

        float shaft = 0.0f;
        WeatherHandler handler = GameBusClientEvents.weatherHandler;
        if (handler != null) {
            Storm nearest = null;
            double nearestDist = Double.MAX_VALUE;
            for (Storm storm : handler.getStorms()) {
                double d = Math.hypot(storm.position.x - cam.x, storm.position.z - cam.z);
                if (d < nearestDist) {
                    nearest = storm;
                    nearestDist = d;
                }
            }
            if (nearest != null && nearestDist < SHAFT_REACH) {
                shaft = nearest.rainIntensity * (float) (1.0 - nearestDist / SHAFT_REACH);
            }
        }

        rainShaft = shaft;
        overcast = (float) Math.max(0.0, Math.max(configuredOvercast, shaft));
        rainStrength = (float) Math.max(0.0, configuredRain);
        renders++;
    }
}
