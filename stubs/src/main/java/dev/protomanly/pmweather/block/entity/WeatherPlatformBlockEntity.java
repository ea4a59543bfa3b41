// Stand-in for PMWeather's WeatherPlatformBlockEntity: a balloon platform, active while its balloon is up.
package dev.protomanly.pmweather.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import dev.protomanly.pmweather.weather.Sounding;
import dev.protomanly.pmweather.weather.WeatherHandler;

public class WeatherPlatformBlockEntity extends BlockEntity {
    public boolean active;

    public WeatherPlatformBlockEntity(BlockPos pos) { super(pos); }

    /** The sounding the balloon took, or null before its first launch. */
    public Sounding sounding;

    /** Sends the balloon up: it samples the air column above the platform. */
    public void launch(WeatherHandler handler) {
        active = true;
        sounding = new Sounding(handler, worldPosition.getCenter(), level, 250, 16000);
    }
}
