// Stand-in for PMWeather's SeasonHandler: the calendar read from the level's dayTime. Day index
// k = floorDiv(dayTime + 6000, 24000); day number n = k + 4*monthLength - 1; the year starts in
// January, so dayTime 0 falls in April.
package dev.protomanly.pmweather.seasons;

import dev.protomanly.pmweather.config.ServerConfig;
import net.minecraft.world.level.Level;

public class SeasonHandler {
    private static final String[] MONTH_NAMES = {
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    };

    private static long dayNumber(Level level) {
        int monthLength = Math.max(1, ServerConfig.monthLength);
        long k = Math.floorDiv(level.getDayTime() + 6000L, 24000L);
        return k + 4L * monthLength - 1;
    }

    public static int getYear(Level level) {
        return (int) Math.floorDiv(dayNumber(level), 12L * Math.max(1, ServerConfig.monthLength));
    }

    public static int getMonth(Level level) {
        int monthLength = Math.max(1, ServerConfig.monthLength);
        return (int) Math.floorMod(Math.floorDiv(dayNumber(level), monthLength), 12L) + 1;
    }

    public static int getDayInMonth(Level level) {
        return (int) Math.floorMod(dayNumber(level), Math.max(1, ServerConfig.monthLength)) + 1;
    }

    public static String getMonthName(int month) {
        return month >= 1 && month <= 12 ? MONTH_NAMES[month - 1] : "Unknown";
    }
}
