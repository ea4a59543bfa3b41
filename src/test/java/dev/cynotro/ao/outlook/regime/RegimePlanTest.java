/*
 * Checks RegimePlan's rules across many generated plans. Before each test, PMWeather seasons are
 * turned on with a month length of 10 and the mod config is loaded from a temporary directory.
 * forEachPlan sets the level's time to midnight of a calendar day and generates a fresh plan. It
 * then advances the plan seven times, and after each step passes plan.raw() and the calendar day
 * of slot 0 to a check. The checks cover one event per day, the months each event may fall in,
 * which events may follow which, and caps on runs of quiet days.
 */
package dev.cynotro.ao.outlook.regime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynotro.ao.Config;
import dev.cynotro.ao.outlook.OutlookManager.FireCategory;
import dev.cynotro.ao.outlook.OutlookManager.RiskCategory;
import dev.cynotro.ao.outlook.OutlookManager.WinterCategory;
import dev.protomanly.pmweather.config.ServerConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntUnaryOperator;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of {@link RegimePlan}, checked on every plan of a long random sample: plans generated
 * fresh from each day of PMWeather's calendar (month length 10) and then rolled forward a week.
 */
class RegimePlanTest {

    private static final String FILE = "PMWU-AO/pmwu-ao.toml";
    private static final int MONTH_LENGTH = 10;
    /**
     * A year is 12 months of 10 days, so 120 calendar days.
     */
    private static final int YEAR = 12 * MONTH_LENGTH;

    @BeforeEach
    void seasonsOnAndDefaultConfig(@TempDir Path configDir) {
        ServerConfig.doSeasons = true;
        ServerConfig.monthLength = MONTH_LENGTH;
        // Loading the spec here sets the config that the plans read before each test generates any
        // of them.
        new ModConfig(ModConfig.Type.COMMON, Config.SPEC, FILE).load(configDir);
    }

    /** Month 1-12 of calendar day n, where n = year*120 + (month-1)*10 + (day-1). */
    private static int month(int n) {
        // For example, n = 125 gives 125 / 10 = 12 and 12 % 12 = 0, so month 1. n = 37 gives 3, so
        // month 4.
        return n / MONTH_LENGTH % 12 + 1;
    }

    private static boolean quiet(RegimeDay d) {
        return d.severeFinal == RiskCategory.NONE && d.fireFinal == FireCategory.NONE
                && d.winterFinal == WinterCategory.NONE;
    }

    private interface PlanCheck {
        void check(RegimeDay[] days, int firstDay);
    }

    /** Ten fresh plans from each day of a year, each rolled forward one day at a time for a week. */
    private static void forEachPlan(Path worldDir, PlanCheck check) {
        ServerLevel level = new MinecraftServer(worldDir).overworld();
        RegimePlan plan = new RegimePlan();
        // There are 1200 runs. first cycles through 120 to 239, so each day of the second calendar
        // year starts ten fresh plans.
        for (int run = 0; run < 10 * YEAR; run++) {
            int first = YEAR + run % YEAR;
            for (int roll = 0; roll <= 7; roll++) {
                // Midnight of calendar day first + roll, as /pmwuao calendar set computes it.
                level.setDayTime((long) (first + roll - 4 * MONTH_LENGTH) * 24000 + 18000);
                // Only roll 0 builds a fresh plan. Later rolls advance the same plan, so the
                // checks also cover plans that have been rolled forward.
                if (roll == 0) plan.generateFresh(level); else plan.advance(level);
                // Slot i of raw() is calendar day first + roll + i, which is how the checks find
                // each slot's month.
                check.check(plan.raw(), first + roll);
            }
        }
    }

    @Test
    void eventsKeepToTheirMonthsAndExclusions(@TempDir Path worldDir) {
        forEachPlan(worldDir, (days, first) -> {
            for (int i = 0; i < days.length; i++) {
                RegimeDay d = days[i];
                int month = month(first + i);
                String at = "day " + (first + i) + " (month " + month + "), slot " + i;
                boolean winter = d.winterFinal != WinterCategory.NONE;
                boolean fire = d.fireFinal != FireCategory.NONE;
                boolean severe = d.severeFinal != RiskCategory.NONE;
                // A day may hold at most one of the three event kinds.
                assertTrue((winter ? 1 : 0) + (fire ? 1 : 0) + (severe ? 1 : 0) <= 1, "two events on " + at);
                // The winter months 10 through 3 wrap across the end of the year, so the check
                // uses "or". Fire months are the contiguous range 4 to 9.
                if (winter) assertTrue(month >= 10 || month <= 3, "winter outside winter months on " + at);
                if (fire) assertTrue(month >= 4 && month <= 9, "fire outside fire months on " + at);
                // Slot 0 has no earlier slot in the array, so the rules about the previous day
                // start at slot 1.
                if (i == 0) continue;
                RegimeDay prev = days[i - 1];
                if (winter) {
                    assertFalse(prev.hasActiveSevere(), "winter after SLGT+ on " + at);
                    assertEquals(FireCategory.NONE, prev.fireFinal, "winter after fire on " + at);
                }
                if (fire) {
                    assertEquals(WinterCategory.NONE, prev.winterFinal, "fire after winter on " + at);
                    // The look-back covers up to three earlier slots but stops at slot 0. Slot 1
                    // therefore checks only one day back.
                    for (int back = 1; back <= 3 && i - back >= 0; back++) {
                        assertFalse(days[i - back].hasActiveSevere(), "fire within 3 days of SLGT+ on " + at);
                    }
                }
                if (d.hasActiveSevere()) {
                    assertEquals(FireCategory.NONE, prev.fireFinal, "SLGT+ after fire on " + at);
                    assertEquals(WinterCategory.NONE, prev.winterFinal, "SLGT+ after winter on " + at);
                }
            }
        });
    }

    private static void assertQuietRunsWithin(Path worldDir, IntUnaryOperator capOfMonth) {
        forEachPlan(worldDir, (days, first) -> {
            int run = 0;
            for (int i = 0; i < days.length; i++) {
                // The run counts consecutive quiet slots and resets on any event. Each slot is
                // checked against the cap of its own month.
                run = quiet(days[i]) ? run + 1 : 0;
                int cap = capOfMonth.applyAsInt(month(first + i));
                assertTrue(run <= cap, run + " quiet days in a row up to day " + (first + i) + ", cap " + cap);
            }
        });
    }

    @Test
    void quietStreaksStayWithinTheSubSeasonCap(@TempDir Path worldDir) {
        // Early spring (month 3) through early autumn (month 9) allow two quiet days, the rest three.
        assertQuietRunsWithin(worldDir, month -> month >= 3 && month <= 9 ? 2 : 3);
    }

    @Test
    void aggressiveRegimeNeverHasTwoQuietDaysInARow(@TempDir Path worldDir, @TempDir Path configDir)
            throws IOException {
        Path file = configDir.resolve(FILE);
        Files.createDirectories(file.getParent());
        // After the aggressive setting is written, the spec is loaded again from this directory.
        // The next line confirms the setting took effect before the long sample starts.
        Files.writeString(file, "[outlook]\naggressiveRegime = true\n");
        new ModConfig(ModConfig.Type.COMMON, Config.SPEC, FILE).load(configDir);
        assertTrue(Config.isAggressiveRegime());

        // A cap of 1 in every month means any two quiet days in a row fail.
        assertQuietRunsWithin(worldDir, month -> 1);
    }
}
