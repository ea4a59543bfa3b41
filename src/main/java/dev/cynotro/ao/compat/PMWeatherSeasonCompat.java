package dev.cynotro.ao.compat;

import dev.cynotro.ao.PMWUAtmosphericOverhaul;
import dev.cynotro.ao.daylight.SeasonalDaylightData;
import dev.protomanly.pmweather.config.ServerConfig;
import dev.protomanly.pmweather.seasons.SeasonHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.world.level.Level;

/**
 * Tracks the last seen season in static state and notifies registered listeners when the
 * sub-season changes. A single shared tracking state serves every level passed in.
 */
public class PMWeatherSeasonCompat {

    // Track seasons for change detection
    private static Season lastKnownSeason = null;
    private static SubSeason lastKnownSubSeason = null;

    // Listeners for season changes
    private static final List<Consumer<SeasonChangeInfo>> seasonChangeListeners = new CopyOnWriteArrayList<>();

    public enum Season {
        SPRING, SUMMER, AUTUMN, WINTER
    }

    public enum SubSeason {
        // Spring
        EARLY_SPRING(Season.SPRING),
        MID_SPRING(Season.SPRING),
        LATE_SPRING(Season.SPRING),
        // Summer
        EARLY_SUMMER(Season.SUMMER),
        MID_SUMMER(Season.SUMMER),
        LATE_SUMMER(Season.SUMMER),
        // Autumn
        EARLY_AUTUMN(Season.AUTUMN),
        MID_AUTUMN(Season.AUTUMN),
        LATE_AUTUMN(Season.AUTUMN),
        // Winter
        EARLY_WINTER(Season.WINTER),
        MID_WINTER(Season.WINTER),
        LATE_WINTER(Season.WINTER);

        private final Season parentSeason;

        SubSeason(Season parentSeason) {
            this.parentSeason = parentSeason;
        }

        public Season getParentSeason() {
            return parentSeason;
        }
    }

    /**
     * Calculate the month after advancing {@code daysAhead} days from the current
     * in-game date, using ServerConfig's month length and SeasonHandler's date.
     *
     * @return the projected month (1-12), or 0 if PMWeather is not loaded.
     */
    public static int projectedMonth(Level level, int daysAhead) {
        if (!isLoaded() || level == null)
            return 0;
        // Clamped to at least 1 so the division and modulo below never see zero or a negative
        // month length.
        int monthLength = Math.max(1, ServerConfig.monthLength);
        int month = SeasonHandler.getMonth(level);
        int dayInMonth = SeasonHandler.getDayInMonth(level);
        // Zero-based day of the year plus the offset. With monthLength 10, month 3, day 4 and
        // daysAhead 20, this gives 20 + 3 + 20 = 43, so the result is month 5.
        int dayIndex = (month - 1) * monthLength + (dayInMonth - 1) + daysAhead;
        int yearLength = monthLength * 12;
        // The double modulo keeps the index non-negative when daysAhead is negative. From month 1
        // day 1 with daysAhead -1 and yearLength 120, -1 wraps to 119, which is month 12.
        int wrapped = ((dayIndex % yearLength) + yearLength) % yearLength;
        return wrapped / monthLength + 1;
    }

    /**
     * Returns the {@link SubSeason} projected {@code daysAhead} days into the
     * future, or {@code null} if PMWeather is not loaded on the server.
     */
    public static SubSeason projectedSubSeason(Level level, int daysAhead) {
        if (!isLoaded() || level == null)
            return null;
        return monthToSubSeason(projectedMonth(level, daysAhead));
    }

    /**
     * Maps a 1-12 month number to the corresponding {@link SubSeason}. Months 1 and
     * 2 are Mid Winter and Late Winter; unknown values fall back to Mid Winter.
     */
    private static SubSeason monthToSubSeason(int month) {
        // Winter spans months 12, 1 and 2. Any value outside 1-12, including the 0 that
        // projectedMonth returns when seasons are off, maps to MID_WINTER.
        return switch (month) {
            case 1 -> SubSeason.MID_WINTER;
            case 2 -> SubSeason.LATE_WINTER;
            case 3 -> SubSeason.EARLY_SPRING;
            case 4 -> SubSeason.MID_SPRING;
            case 5 -> SubSeason.LATE_SPRING;
            case 6 -> SubSeason.EARLY_SUMMER;
            case 7 -> SubSeason.MID_SUMMER;
            case 8 -> SubSeason.LATE_SUMMER;
            case 9 -> SubSeason.EARLY_AUTUMN;
            case 10 -> SubSeason.MID_AUTUMN;
            case 11 -> SubSeason.LATE_AUTUMN;
            case 12 -> SubSeason.EARLY_WINTER;
            default -> SubSeason.MID_WINTER;
        };
    }

    /**
     * Check if PMWeather seasons are enabled.
     * Uses ServerConfig directly since seasons are server-side.
     */
    public static boolean isLoaded() {
        return ServerConfig.doSeasons;
    }

    /**
     * Register a listener that will be called when the season changes.
     * The listener receives a SeasonChangeInfo object with details about the change.
     *
     * @param listener The callback to invoke on season change
     */
    public static void addSeasonChangeListener(Consumer<SeasonChangeInfo> listener) {
        // Listeners added while a notification loop runs are not called by that loop, because the
        // list iterates a snapshot. Adding the same listener twice makes it run twice.
        seasonChangeListeners.add(listener);
    }

    /**
     * Check for season changes and notify listeners if a change occurred.
     * Does nothing on the client side.
     *
     * @param level The server level to check the season from
     */
    public static void checkForSeasonChange(Level level) {
        if (!isLoaded() || level == null || level.isClientSide()) {
            return;
        }

        Season currentSeason = getCurrentSeason(level);
        SubSeason currentSubSeason = getCurrentSubSeason(level);

        // The season and sub-season getters return null only when seasons are off or the level is
        // null.
        if (currentSeason == null || currentSubSeason == null) {
            return;
        }

        // Check if there's any change (main season or sub-season)
        if (lastKnownSeason == null) {
            // First initialization - store the current state
            lastKnownSeason = currentSeason;
            // The first call after startup or reset always notifies, with null previous values and
            // isMainSeasonChange set to true.
            lastKnownSubSeason = currentSubSeason;

            // Notify listeners so they have the initial state
            SeasonChangeInfo initialInfo = new SeasonChangeInfo(
                null, currentSeason, null, currentSubSeason, true);
            // Each listener is isolated, so one that throws does not stop the others. Only the
            // exception message is logged.
            for (Consumer<SeasonChangeInfo> listener : seasonChangeListeners) {
                try {
                    listener.accept(initialInfo);
                } catch (Exception e) {
                    PMWUAtmosphericOverhaul.LOGGER.error("[SEASONS] Error in initial season listener: {}", e.getMessage());
                }
            }
            return;
        }

        // Check if sub-season has changed (includes main season changes)
        boolean mainSeasonChanged = lastKnownSeason != currentSeason;
        // The season is derived from the sub-season, so a season change always comes with a
        // sub-season change. Gating on subSeasonChanged alone is therefore enough.
        boolean subSeasonChanged = lastKnownSubSeason != currentSubSeason;

        if (subSeasonChanged) {
            SeasonChangeInfo changeInfo = new SeasonChangeInfo(
                lastKnownSeason, currentSeason,
                lastKnownSubSeason, currentSubSeason,
                mainSeasonChanged);

            // Update tracking BEFORE notifying listeners
            lastKnownSeason = currentSeason;
            // Updating the tracking state first means a listener that re-enters
            // checkForSeasonChange sees no change and does not fire again.
            lastKnownSubSeason = currentSubSeason;
            
            // Notify all listeners
            for (Consumer<SeasonChangeInfo> listener : seasonChangeListeners) {
                try {
                    listener.accept(changeInfo);
                } catch (Exception e) {
                    PMWUAtmosphericOverhaul.LOGGER.error("[SEASONS] Error in season change listener: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * Get the current season as the parent of the current sub-season.
     * Returns null if PMWeather is not loaded.
     */
    public static Season getCurrentSeason(Level level) {
        if (!isLoaded() || level == null)
            return null;
        SubSeason sub = getCurrentSubSeason(level);
        return sub != null ? sub.getParentSeason() : null;
    }

    /**
     * Get the current sub-season from the month reported by SeasonHandler.
     * PMWeather divides the year into 12 months (3 per season).
     * Returns null if PMWeather is not loaded.
     */
    public static SubSeason getCurrentSubSeason(Level level) {
        if (!isLoaded() || level == null)
            return null;
        // The month is read fresh on every call and nothing is cached.
        return monthToSubSeason(SeasonHandler.getMonth(level));
    }

    /**
     * Get the last known season.
     *
     * @return The last known SubSeason, or null if not yet initialized
     */
    public static SubSeason getLastKnownSubSeason() {
        return lastKnownSubSeason;
    }

    /**
     * Reset the season tracking state and remove all listeners.
     */
    public static void resetTracking() {
        lastKnownSeason = null;
        lastKnownSubSeason = null;
        // Listeners are dropped too, so callers must register again. The next check then sends the
        // initial notification again.
        seasonChangeListeners.clear();
    }
    
    /**
     * Season change information passed to season change listeners.
     */
    public record SeasonChangeInfo(
        Season previousSeason,
        Season newSeason,
        SubSeason previousSubSeason,
        SubSeason newSubSeason,
        boolean isMainSeasonChange
    ) {}

    // -------------------------------------------------------------------------
    // Daylight integration
    // -------------------------------------------------------------------------

    /**
     * Get daylight proportions interpolated between neighbouring month pools.
     * Uses the server's configured monthLength and the current in-game
     * dayInMonth to compute a smooth blend with the adjacent month.
     *
     * Returns null if PMWeather is not loaded.
     */
    public static SeasonalDaylightData.DaylightProportions getInterpolatedProportions(Level level) {
        if (!isLoaded() || level == null) return null;

        // Not clamped here, but any value of 1 or less returns before the division below.
        int monthLength = ServerConfig.monthLength;
        int month       = SeasonHandler.getMonth(level);
        int dayInMonth  = SeasonHandler.getDayInMonth(level);

        SubSeason cur     = monthToSubSeason(month);
        SeasonalDaylightData.DaylightProportions curProps =
                SeasonalDaylightData.getForSubSeason(cur);

        // With a month length of 1 there is no day inside the month to blend over.
        if (monthLength <= 1) return curProps;

        // t≈0 at month start (dayInMonth=1), t≈1 at month end (dayInMonth=monthLength)
        float t = (dayInMonth - 0.5f) / monthLength;

        // Both halves meet at the month boundary. With monthLength 10, day 10 passes 0.45 toward
        // the next month. Day 1 of that next month passes 0.55 from the old month into the new
        // one.
        if (t < 0.5f) {
            // Blend with the previous month (wrapping January → December)
            int prevMonth = month == 1 ? 12 : month - 1;
            // With a mid-month day such as day 5 of 10, t is 0.45 and the factor is 0.95. The
            // blend is almost entirely the current month.
            SeasonalDaylightData.DaylightProportions prevProps =
                    SeasonalDaylightData.getForSubSeason(monthToSubSeason(prevMonth));
            // Map t=0 → local 0.5 (transition midpoint), t=0.5 → local 1.0 (cur only)
            return prevProps.lerp(curProps, 0.5f + t);
        } else {
            // Blend with the next month (wrapping December → January)
            int nextMonth = month == 12 ? 1 : month + 1;
            // Day 6 of 10 gives t = 0.55 and a factor of 0.05 toward the next month.
            SeasonalDaylightData.DaylightProportions nextProps =
                    SeasonalDaylightData.getForSubSeason(monthToSubSeason(nextMonth));
            // Map t=0.5 → local 0.0 (cur only), t=1 → local 0.5 (transition midpoint)
            return curProps.lerp(nextProps, (t - 0.5f));
        }
    }
}
