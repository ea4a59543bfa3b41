// Stand-in for PMWeather's StormType: a kind of storm, its shader id (0 for supercells) and how to
// create one.
package dev.protomanly.pmweather.weather.storms;

import dev.protomanly.pmweather.weather.Storm;

public class StormType {
    private final String name;
    private final int shaderId;

    public StormType(String name, int shaderId) { this.name = name; this.shaderId = shaderId; }

    public int getShaderId() { return shaderId; }

    public String getName() { return name; }

    public Storm create(StormSpawnProperties props) {
        return new Storm(this, props.handler(), props.level(), props.position(), props.risk());
    }
}
