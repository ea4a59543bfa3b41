// Stand-in for PMWeather's StormTypes: the storm kinds the mod names.
package dev.protomanly.pmweather.weather.storms;

public class StormTypes {
    public static final StormType SUPERCELL = new StormType("supercell", 0) {
        @Override
        public dev.protomanly.pmweather.weather.Storm create(StormSpawnProperties p) {
            return new Supercell(this, p.handler(), p.level(), p.position(), p.risk());
        }
    };
    public static final StormType SQUALL = new StormType("squall", 1);
}
