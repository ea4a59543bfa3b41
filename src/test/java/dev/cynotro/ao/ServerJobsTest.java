/*
 * Checks the mod's console jobs by their replies, their result codes, the log lines printed at
 * start and the files written to the test's folder. Tests call start themselves rather than in a
 * setup method, so a test can capture the start's log or change the config before starting.
 * restart stops and starts in the same folder, so world and config files saved at the stop are
 * what the next start reads. A refusal is matched by the text it replies and a result of 0. Log
 * capture swaps System.err only while the given call runs.
 */
package dev.cynotro.ao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.protomanly.pmweather.config.ServerConfig;

import net.minecraft.server.Main;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * Jobs S1-S7 as a console user runs them: the mod loaded the way the dedicated server start loads
 * it, a server started in a fresh folder per test, and each command run through the dispatcher the
 * mod registered, with the console's permission and no player.
 */
class ServerJobsTest extends ConsoleServerTest {

    private void start() {
        // Stored in the base class's field so its stopServer ends the server after each test.
        server = Main.startServer(dir);
    }

    private void restart() throws IOException {
        Main.stopServer(server);
        start();
    }

    private void assertRefused(String line, String reply) {
        // The reply must contain the expected text and the command's result must be 0, as a
        // refused command returns here.
        String got = run(line);
        assertTrue(got.contains(reply), line + " -> " + got);
        assertEquals(0, result, line);
    }

    private long dayTime() {
        return server.overworld().getDayTime();
    }

    /** The log lines (slf4j-simple writes to System.err) printed while {@code r} runs. */
    private static String log(IORunnable r) throws IOException {
        PrintStream old = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // An autoflushing UTF-8 stream, so every log line reaches the buffer before it is read
        // back.
        System.setErr(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            // Restored in the finally so a start that throws still leaves System.err as it was.
            System.setErr(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /**
     * Runnable cannot throw IOException, and start and restart are passed as method references.
     */
    private interface IORunnable { void run() throws IOException; }

    private String config() throws IOException {
        return Files.readString(dir.resolve("config/PMWU-AO/pmwu-ao.toml"));
    }

    @Test
    void s1_startWritesDefaultsAndInitialises_stopSavesAndClears() throws IOException {
        // Every subsystem must log its tag while the server starts.
        String startLog = log(this::start);
        for (String tag : List.of("[OUTLOOK]", "[DAYLIGHT]", "[SOUNDING]", "[BLOCKSTRENGTH]")) {
            assertTrue(startLog.contains(tag), tag + " missing from\n" + startLog);
        }
        String toml = config();
        assertTrue(toml.contains("extendedDaylightEnabled = false") && toml.contains("dayLengthMultiplier = 6")
                && toml.contains("tornadoCyclingEnabled = true") && toml.contains("nightSpeedMultiplier = 1"), toml);
        run("/outlook clear");
        run("/outlook severe 1 TSTM");
        run("/tick sprint 20");
        // Twenty ticks after a TSTM day is set are enough for a sounding to load.
        assertTrue(ServerSoundingManager.getCurrentSounding() != null);

        Main.stopServer(server);
        // Cleared so the base class does not stop this server a second time.
        server = null;
        assertNull(ServerSoundingManager.getCurrentSounding());
        for (String f : List.of("level.json", "pmwu-ao-outlook.json", "pmwu-ao-block-strengths.json")) {
            assertTrue(Files.exists(dir.resolve("world").resolve(f)), f);
        }

        // The tier weights are checked at every start.
        Files.writeString(dir.resolve("config/PMWU-AO/pmwu-ao.toml"),
                toml.replace("midSpring = [30, 28, 22, 12, 6, 2]", "midSpring = [1, 2, 3]"));
        // The start reports the three-entry midSpring list that replaced the six-entry default.
        assertTrue(log(this::start).contains("severeTierWeights.midSpring = [1, 2, 3]"));
    }

    @Test
    void s2_timeIsReadAndSetByTwelveHourClock_vanillaTimeReplaced() {
        start();
        String shown = run("/pmwuao time");
        // Day time 0 reads as 6:00 AM.
        assertTrue(shown.contains("In-game time: 6:00 AM") && shown.contains("dayTime ticks: 0"), shown);

        assertTrue(run("/pmwuao time set 7am").startsWith("Time set to 7:00 AM"));
        // One hour is 1000 ticks counted from 6 AM, so 7 AM is 1000.
        assertEquals(1000, dayTime());
        run("/time set 2:41pm");
        // 2:41 PM is 8 hours 41 minutes past 6 AM; at 1000 ticks an hour that is 8683.3, stored as
        // 8684.
        assertEquals(8684, dayTime());
        assertTrue(run("/time").contains("In-game time: 2:41 PM"));

        // The 24-hour form is refused by both commands.
        assertRefused("/time set 14:00", "Invalid time '14:00'");
        assertRefused("/pmwuao time set 14:00", "Invalid time '14:00'");
        // Vanilla forms: ticks are read as a clock and refused, and the query branch is gone.
        assertRefused("/time set 1000", "Invalid time '1000'");
        // The vanilla query form fails with result 0 and leaves day time unchanged.
        run("/time query daytime");
        assertEquals(0, result);
        assertEquals(8684, dayTime());
    }

    @Test
    void s3_calendarShowsAndSetsThePMWeatherDate() {
        start();
        // Read from the config so the expected dates follow whatever month length it holds.
        int monthLength = ServerConfig.monthLength;
        assertTrue(run("/pmwuao calendar getdate").startsWith("Calendar: April " + monthLength + ", year 0"));

        run("/pmwuao calendar set 7 4 2");
        assertTrue(run("/pmwuao calendar getdate").startsWith("Calendar: July 4, year 2"));
        // With only month and day given the year stays 2.
        run("/pmwuao calendar set 8 1");
        assertTrue(run("/pmwuao calendar getdate").startsWith("Calendar: August 1, year 2"));

        long before = dayTime();
        // A day past the month's length is refused, and day time stays where it was.
        assertRefused("/pmwuao calendar set 8 " + (monthLength + 1),
                "Day " + (monthLength + 1) + " exceeds monthLength=" + monthLength);
        assertEquals(before, dayTime());
    }

    @Test
    void s4_statusAndTogglesAreSavedToConfig_nightForceRefusedWithoutEffect() throws IOException {
        start();
        String status = run("/pmwuao status");
        assertTrue(status.contains("Extended Daylight: OFF") && status.contains("Tornado cycling: ON")
                && status.contains("Night speed-up: OFF"), status);

        String[][] saved = {{"/pmwuao toggle extended", "extendedDaylightEnabled = true"},
                {"/pmwuao toggle cycling", "tornadoCyclingEnabled = false"},
                {"/pmwuao night speed 2", "nightSpeedMultiplier = 2"}};
        // Each toggle must be saved to the TOML at once.
        for (String[] c : saved) {
            run(c[0]);
            assertTrue(config().contains(c[1]), c[0]);
        }
        // The daylight toggle waits for midnight, so today still runs at vanilla pace and forcing
        // has no effect.
        assertRefused("/pmwuao night force", "Night-speedup would have no effect");

        // After a restart the saved values are read back and shown by the status.
        restart();
        status = run("/pmwuao status");
        assertTrue(status.contains("Extended Daylight: ON") && status.contains("Tornado cycling: OFF")
                && status.contains("Night speed-up: x2"), status);
        // At start the queued values apply at once: 6 / 2 speeds nights up.
        assertTrue(run("/pmwuao night force").startsWith("Force-killed 0 cycling storm(s)"));
        run("/pmwuao night speed 4");
        // With speed 4 instead of 2, forcing the night is refused again.
        assertRefused("/pmwuao night force", "Night-speedup would have no effect");
    }

    @Test
    void s5_blockStrengthOverridesAreMirroredSavedAndReloaded() throws IOException {
        start();
        assertTrue(run("/pmwuao block getstrength minecraft:stone").endsWith("(PMW default)"));
        assertTrue(run("/pmwuao block setstrength minecraft:stone 120").startsWith("Set Stone strength to 120 MPH"));
        run("/pmwuao block setstrength minecraft:oak_planks 85");
        // The override is mirrored into PMWeather's own strength map.
        assertEquals(120f, ServerConfig.blockStrengths.get(Blocks.STONE));
        assertEquals("Stone: damaged at 120 MPH (PMWU-AO override)", run("/pmwuao block getstrength minecraft:stone"));
        // It is also saved in the world folder, which is what a later start reads.
        assertTrue(Files.readString(dir.resolve("world/pmwu-ao-block-strengths.json")).contains("\"minecraft:stone\": 120.0"));

        // The hand forms need a player, and the console has none.
        assertRefused("/pmwuao block setstrength hand 50", "Must be run by a player");
        assertRefused("/pmwuao block clearstrength hand", "Must be run by a player");
        assertRefused("/pmwuao block getstrength minecraft:nosuch", "Unknown block: minecraft:nosuch");
        assertRefused("/pmwuao block setstrength minecraft:nosuch 10", "Unknown block: minecraft:nosuch");
        assertRefused("/pmwuao block clearstrength minecraft:nosuch", "Unknown block: minecraft:nosuch");

        Main.stopServer(server);
        ServerConfig.blockStrengths.clear(); // as in a new JVM: only the world file can bring them back
        start();
        String list = run("/pmwuao block liststrengths");
        // Both overrides come back from the world file alone.
        assertTrue(list.contains("minecraft:stone — 120 MPH") && list.contains("minecraft:oak_planks — 85 MPH"), list);
        assertEquals(120f, ServerConfig.blockStrengths.get(Blocks.STONE));

        assertTrue(run("/pmwuao block clearstrength minecraft:oak_planks").startsWith("Cleared override for Oak Planks"));
        // Clearing the same block twice is refused the second time.
        assertRefused("/pmwuao block clearstrength minecraft:oak_planks", "No override set for Oak Planks");
        // Only stone is left, so one override is cleared.
        assertEquals("Cleared 1 block-strength override(s)", run("/pmwuao block clearstrengths"));
        assertFalse(ServerConfig.blockStrengths.containsKey(Blocks.STONE));
        assertEquals("No overrides set.", run("/pmwuao block liststrengths"));
    }

    @Test
    void s6_outlookIsSetShownRolledOverAndKeptAcrossRestarts() throws IOException {
        start();
        // The outlook lists seven days.
        assertEquals(7, run("/outlook").lines().filter(l -> l.startsWith("Day-")).count());
        run("/outlook clear");
        run("/outlook severe 2 ENH");
        run("/outlook fire 3 FIRE_CRIT true");
        run("/outlook winter 4 BLIZZARD false");
        assertRefused("/outlook severe 2 BOGUS", "Invalid risk: BOGUS");
        assertRefused("/outlook fire 2 BOGUS false", "Invalid fire category: BOGUS");
        assertRefused("/outlook winter 2 BOGUS true", "Invalid winter category: BOGUS");
        String plan = run("/outlook plan");
        // The plan has 14 slots, slot n being day n + 1.
        assertEquals(14, plan.lines().filter(l -> l.startsWith("Slot ")).count());
        assertTrue(plan.contains("Slot 1 (D2): severe=ENH fire=NONE winter=NONE")
                && plan.contains("Slot 2 (D3): severe=NONE fire=FIRE_CRIT(IDRT)")
                && plan.contains("Slot 3 (D4): severe=NONE fire=NONE winter=BLIZZARD(40%)"), plan);

        assertEquals("Rollover triggered. New Day 1: Severe ENH", run("/outlook rollover"));
        // The next midnight rolls the plan over by itself.
        run("/time set 11:59pm");
        run("/tick sprint 200");
        assertTrue(run("/outlook plan").contains("Slot 0 (D1): severe=NONE fire=FIRE_CRIT(IDRT)"));

        // Forty-two percent is the midSpring baseline before the change below.
        assertTrue(run("/outlook severechance").contains("April (midSpring): 42%"));
        run("/outlook severechance midSpring 55");
        assertTrue(config().contains("midSpring = 55"));
        assertRefused("/outlook severechance bogus 10", "Unknown sub-season: 'bogus'");

        // The world is left in another season's month than the one last seen: its plan is kept.
        run("/pmwuao calendar set 1 5 1");
        run("/tick sprint 100");
        run("/pmwuao calendar set 7 5 1");
        plan = run("/outlook plan");
        restart();
        run("/tick sprint 100");
        // After the restart the plan is unchanged.
        assertEquals(plan, run("/outlook plan"));
        // The changed chance is kept and shown beside its baseline.
        assertTrue(run("/outlook severechance").contains("April (midSpring): 55% [baseline 42%]"));

        assertEquals("14-day regime plan regenerated", run("/outlook regenerate"));
        assertEquals(14, run("/outlook plan").lines().filter(l -> l.startsWith("Slot ")).count());
    }

    @Test
    void s7_soundingFollowsTodaysRisk_pickSurvivesRestart_userDayLoadedAtStart() throws Exception {
        start();
        run("/outlook clear");
        run("/tick sprint 20");
        // With a quiet day and no sounding loaded, the sounding query is refused.
        assertRefused("/pmwuao sounding", "No sounding loaded yet");

        // No MRGL day is bundled, so the pick falls back to the bundled TSTM day.
        run("/outlook severe 1 MRGL");
        // At 5 PM, the 22z peak, the spawn window is open.
        run("/time set 5pm");
        run("/tick sprint 20");
        String sounding = run("/pmwuao sounding");
        assertTrue(sounding.contains("Risk: MRGL") && sounding.contains("File: sounding_tstm_01_22z.json")
                && sounding.contains("Peak sounding: 22z (5:00 PM) | Spawn window: OPEN"), sounding);
        String analysis = run("/pmwuao sounding analysis");
        assertTrue(analysis.startsWith("=== Sounding Analysis (22z, risk MRGL) ===")
                && analysis.contains("SBCAPE: ") && analysis.contains("SRH 0–1km: ") && analysis.contains("STP: "), analysis);

        // A user's own MRGL day, a bundled day copied under a new name, dropped in before the next start.
        Path bundled = Path.of(getClass().getResource("/data/pmwuao/soundings/TSTM/sounding_tstm_01").toURI());
        // Copied as a user's MRGL day under the config folder, to be found at the next start.
        Path user = dir.resolve("config/PMWU-AO/soundings/MRGL/sounding_mrgl_user_01");
        Files.createDirectories(user);
        try (Stream<Path> files = Files.list(bundled)) {
            for (Path f : files.toList()) {
                Files.copy(f, user.resolve(f.getFileName().toString().replace("sounding_tstm_01", "sounding_mrgl_user_01")));
            }
        }
        // The copied 23z file is overwritten with unfinished JSON.
        Files.writeString(user.resolve("sounding_mrgl_user_01_23z.json"), "{\"metadata\": {");
        String restartLog = log(this::restart);
        // The restart's log counts one MRGL event-day, the user's.
        assertTrue(restartLog.contains("MRGL -> 1 event-days"), restartLog);
        // The saved pick is kept although a fresh MRGL pick would now take the user's day.
        run("/tick sprint 20");
        // The pick saved before the restart still names the TSTM file.
        assertTrue(run("/pmwuao sounding").contains("File: sounding_tstm_01_22z.json"));

        // A new risk picks again: SLGT has no day of its own and falls back to the user's MRGL day.
        run("/outlook severe 1 SLGT");
        run("/tick sprint 20");
        sounding = run("/pmwuao sounding");
        assertTrue(sounding.contains("Risk: SLGT") && sounding.contains("File: sounding_mrgl_user_01_22z.json"), sounding);

        // The day's broken 23z file is skipped: the game goes on with the 22z sounding.
        run("/time set 6pm");
        // The sprint completes all 20 ticks despite the broken 23z file.
        assertEquals("Sprint completed with 20 ticks", run("/tick sprint 20"));
        assertTrue(run("/pmwuao sounding").contains("File: sounding_mrgl_user_01_22z.json"));
    }
}
