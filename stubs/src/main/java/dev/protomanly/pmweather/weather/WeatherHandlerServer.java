// Stand-in for PMWeather's WeatherHandlerServer: the server's handler, which tells clients of new storms.
package dev.protomanly.pmweather.weather;

import net.minecraft.server.level.ServerLevel;

public class WeatherHandlerServer extends WeatherHandler {
    public WeatherHandlerServer(ServerLevel level) { super(level); }

    /** Tells clients a storm was added; the stand-in logs it. */
    public void syncStormNew(Storm storm) {
        System.out.println("[PMWeather] New " + storm.stormType.getName() + " #" + storm.ID
            + " at " + (int) storm.position.x + ", " + (int) storm.position.z);
    }
}
