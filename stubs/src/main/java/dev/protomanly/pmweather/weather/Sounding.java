// Stand-in for PMWeather's Sounding: a column of air samples above a point, and the convective risk
// it gives (moist, warm air near the surface and steep lapse rates mean more risk).
package dev.protomanly.pmweather.weather;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Sounding {
    private final WeatherHandler handler;
    private final Vec3 surface;
    private final Level level;
    private final int step;
    private final int top;

    public Sounding(WeatherHandler handler, Vec3 surface, Level level, int step, int top) {
        this.handler = handler;
        this.surface = surface;
        this.level = level;
        this.step = step;
        this.top = top;
    }

    /** Risk from 0 to 1 for the air advance ticks ahead. */
    public float getRisk(int advance) {
        ThermodynamicEngine.AtmosphericDataPoint sfc =
            ThermodynamicEngine.samplePoint(handler, surface, level, null, advance);
        float lapse = 0;
        int layers = 0;
        for (int h = step; h <= Math.min(top, 3000); h += step, layers++) {
            ThermodynamicEngine.AtmosphericDataPoint p =
                ThermodynamicEngine.samplePoint(handler, surface.add(0, h, 0), level, null, advance);
            lapse += (sfc.temperature() - p.temperature()) / h * 1000f;
        }
        float meanLapse = layers > 0 ? lapse / layers : 0;
        float moisture = Math.max(0, sfc.dewpoint() - 8) / 16f;
        return Math.max(0, Math.min(1, moisture * meanLapse / 8f));
    }
}
