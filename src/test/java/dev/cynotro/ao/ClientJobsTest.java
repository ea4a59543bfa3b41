/*
 * Drives one singleplayer client through chat commands and host verbs, then checks client states,
 * recorded frame draws, captured output and server-side values. join starts the shared client once
 * for the class and leave stops it; c1 and c3 also leave and rejoin mid-test by reassigning the
 * same static field, so later calls go to the new client. All tests share one world and its clock,
 * so each builds the day it needs with winterDay or quietDay and restores changed settings in
 * finally blocks. run captures everything printed while a line is handled, so assertions can
 * search both chat messages and log lines.
 */
package dev.cynotro.ao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import dev.cynotro.ao.client.ClientDaylightConfig;
import dev.cynotro.ao.client.ClientOutlookState;
import dev.cynotro.ao.client.ClientSoundingState;
import dev.cynotro.ao.client.SoundingDisplayMode;
import dev.cynotro.ao.cufield.CUFieldManager;
import dev.cynotro.ao.daylight.DaylightCycleManager;
import dev.cynotro.ao.outlook.OutlookManager.WinterCategory;
import dev.cynotro.ao.squall.SquallManager;
import dev.protomanly.pmweather.block.entity.SoundingViewerBlockEntity;
import dev.protomanly.pmweather.config.ServerConfig;
import dev.protomanly.pmweather.event.GameBusClientEvents;
import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.render.RadarRenderer;
import dev.protomanly.pmweather.render.SoundingViewerRenderer;
import dev.protomanly.pmweather.shaders.ModShaders;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.storms.StormTypes;
import dev.protomanly.pmweather.weather.storms.Supercell;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.FrameRecord;
import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client jobs (C1, C3-C6) and the server jobs that need a player (S5 hand forms, S10, S20
 * sleeping, S21), run through the stand-in client start: one singleplayer client per class, the
 * player typing commands and host verbs, each test setting up the day it needs.
 */
class ClientJobsTest {

    /**
     * Static and class-wide, so the world survives the rejoins in c1 and c3 and both sessions load
     * the same save.
     */
    @TempDir static Path dir;
    static Main client;
    /**
     * Where c5 places the viewer; used to look up its block entity on both client and server and
     * to ask for its display mode.
     */
    static final BlockPos VIEWER = new BlockPos(2, 64, 2);
    /**
     * Texture keys as they appear in FrameRecord.verticesByTexture, letting c4 tell snow columns
     * from the rain columns of an ice storm.
     */
    static final String SNOW = "minecraft:textures/environment/snow.png";
    static final String RAIN = "minecraft:textures/environment/rain.png";

    @BeforeAll
    static void join() throws Exception {
        client = Main.startSingleplayer(dir);
    }

    @AfterAll
    static void leave() throws Exception {
        client.leave();
    }

    /** Runs a chat command or host verb; returns what was printed meanwhile (messages and log lines). */
    static String run(String line) throws Exception {
        // The original streams are kept so they can be put back however handle ends.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush plus the same charset as the final toString, so nothing is left unflushed or
        // decoded differently.
        PrintStream both = new PrintStream(buf, true, StandardCharsets.UTF_8);
        // Both streams go into one buffer, so messages and log lines keep their relative order.
        System.setOut(both);
        System.setErr(both);
        try {
            client.handle(line);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** Today is a winter day of the category at the clock given (the time first, so no rollover undoes the outlook); a second passes so the sounding is picked. */
    static void winterDay(String clock, String category) throws Exception {
        run("/pmwuao time set " + clock);
        run("/tick sprint 1"); // a midnight crossed by the time set rolls over first
        // Cleared first so the outlook holds only the single winter day added next.
        run("/outlook clear");
        run("/outlook winter 1 " + category + " true");
        run("/tick sprint 20");
    }

    /**
     * A second with no event today, so the client states, cloud field and rendering settle back to
     * a quiet day.
     */
    static void quietDay() throws Exception {
        run("/outlook clear");
        run("/tick sprint 20");
    }

    static int vertices(String pass) {
        // Zero rather than null when a pass drew nothing, so absence can be asserted directly.
        return FrameRecord.verticesByPass().getOrDefault(pass, 0);
    }

    static float maxAlpha(String pass) {
        // Largest alpha among the last frame's draws in that pass, or 0 when the pass drew
        // nothing.
        return (float) FrameRecord.lastFrame().stream().filter(d -> d.pass().equals(pass))
                .mapToDouble(FrameRecord.Draw::maxAlpha).max().orElse(0);
    }

    static long dayTime() throws Exception {
        // Read through onServer so the server's clock is taken on the server side rather than from
        // the client's copy.
        return client.onServer(() -> client.server().overworld().getDayTime());
    }

    /** A 12-hour clock at or up to 17 ticks before dayTime t. */
    static String clock(long t) {
        // dayTime 0 is 6am, so 360 minutes are added: t=0 gives 360 → 6:00am, t=13000 gives
        // 780+360=1140 → 7:00pm, t=18000 gives 1440 % 1440 = 0 → 12:00am. A minute is 1000/60 ≈
        // 16.7 ticks and the division floors, hence the clock may lie up to 17 ticks early.
        int m24 = (int) ((Math.floorMod(t, 24000L) * 60 / 1000 + 360) % 1440);
        int h = m24 / 60, m = m24 % 60;
        // Hour 0 and hour 12 both print as 12; minutes under 10 get a leading zero.
        return (h % 12 == 0 ? 12 : h % 12) + ":" + (m < 10 ? "0" : "") + m + (h < 12 ? "am" : "pm");
    }

    @Test
    void c1_payloadsReachClientStates_onJoiningAndOnEachChange() throws Exception {
        winterDay("5am", "SNOW_STORM");
        // A new client process starts with empty states; joining fills them from the server.
        client.leave();
        // These client statics outlive leave in this JVM, so they are reset by hand; only the
        // payloads sent on joining can set them again.
        ClientOutlookState.received = false;
        ClientOutlookState.winterFinal = WinterCategory.NONE;
        ClientDaylightConfig.received = false;
        ClientSoundingState.clear();
        // Reassigned so every later run, onServer and the final leave use the new session.
        client = Main.startSingleplayer(dir);
        assertEquals(WinterCategory.SNOW_STORM, ClientOutlookState.winterFinal);
        assertTrue(ClientOutlookState.received && ClientOutlookState.winterHighEnd && ClientDaylightConfig.received);

        run("/tick sprint 20");
        assertEquals("SNOW_STORM", ClientSoundingState.getCurrentRisk());
        assertTrue(ClientSoundingState.getCurrentSounding() != null);

        // The new speed only reaches ClientDaylightConfig after a tick; it is set back to 1 so
        // later tests run with normal nights.
        run("/pmwuao night speed 3");
        run("/tick sprint 1");
        assertEquals(3, ClientDaylightConfig.nightSpeed);
        run("/pmwuao night speed 1");

        quietDay();
        assertEquals(WinterCategory.NONE, ClientOutlookState.winterFinal);
        assertNull(ClientSoundingState.getCurrentSounding());
    }

    @Test
    void c3_cloudFieldTickedEachClientTick_readByShader_resetOnLeaving() throws Exception {
        winterDay("5am", "SNOW_STORM");
        client.leave();
        // Read between leave and rejoin, because rejoining primes the field again.
        boolean enabledAfterLeaving = CUFieldManager.isEnabled();
        float overcastAfterLeaving = CUFieldManager.getCurrentOvercast();
        client = Main.startSingleplayer(dir);
        assertFalse(enabledAfterLeaving);
        assertEquals(CUFieldManager.BASELINE_THIN, overcastAfterLeaving);

        // Rejoined, the field starts primed: it snaps to the winter overcast instead of ramping.
        run("/tick sprint 20");
        // Exact equality, not a range, is what shows the field snapped instead of ramping towards
        // the winter value.
        assertEquals(CUFieldManager.WINTER_OVERCAST, CUFieldManager.getCurrentOvercast());
        assertEquals(CUFieldManager.WINTER_OVERCAST, ModShaders.overcast);
    }

    @Test
    void c4_winterColumnsAroundCamera_blizzardFog_nothingOnQuietDay() throws Exception {
        winterDay("5am", "SNOW_STORM");
        run("tick 2");
        assertTrue(FrameRecord.verticesByTexture().getOrDefault(SNOW, 0) > 0, FrameRecord.describe());
        // Peak alpha at 5am, the baseline for the envelope check below.
        float atPeak = maxAlpha("level");
        // Two hours before the 5am peak the window's envelope (0.74) thins the snow.
        run("/pmwuao time set 3am");
        run("tick 2");
        // Expected alpha is the peak times 0.74, within 0.01.
        assertEquals(atPeak * 0.74f, maxAlpha("level"), 0.01f);

        winterDay("5am", "ICE_STORM");
        run("tick 2");
        assertTrue(FrameRecord.verticesByTexture().getOrDefault(RAIN, 0) > 0, FrameRecord.describe());
        // An ice storm draws the rain texture and no snow.
        assertFalse(FrameRecord.verticesByTexture().containsKey(SNOW));

        winterDay("10am", "BLIZZARD");
        run("tick 2");
        // Captured before quietDay replaces the blizzard fog, to compare against the quiet day's
        // fog below.
        float blizzardEnd = RenderSystem.getShaderFogEnd(), blizzardRed = RenderSystem.getShaderFogColor()[0];

        quietDay();
        run("tick 2");
        assertEquals(0, vertices("level"), FrameRecord.describe());
        assertTrue(blizzardEnd < RenderSystem.getShaderFogEnd(), blizzardEnd + " vs " + RenderSystem.getShaderFogEnd());
        // A higher red channel in the blizzard means its fog was lighter than the quiet day's.
        assertTrue(blizzardRed > RenderSystem.getShaderFogColor()[0], "fog whitened in the blizzard");
    }

    @Test
    void c5_viewerDrawsClientSounding_emptyHandTogglesMode_heldItemAndDisconnectedDoNot() throws Exception {
        winterDay("5am", "SNOW_STORM");
        run("place viewer 2 64 2");
        run("tick 2");
        int skewT = vertices("sounding_viewer");
        // More than 16 vertices separates the Skew-T chart from PMWeather's own panel.
        assertTrue(skewT > 16, "Skew-T, not PMWeather's own panel: " + skewT);
        // Saturated air cools faster than the chart's skew: the moist adiabats lean left going up.
        BufferBuilder lines = new BufferBuilder(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);
        // A private method added to the renderer is reached by reflection and drawn into a fresh
        // buffer, so only the moist adiabats are measured.
        Method moistAdiabats = SoundingViewerRenderer.class.getDeclaredMethod("pmwuao$drawMoistAdiabats", BufferBuilder.class);
        moistAdiabats.setAccessible(true);
        moistAdiabats.invoke(new SoundingViewerRenderer<>(), lines);
        // Each DEBUG_LINES segment is two vertices of three floats (x0,y0,z0,x1,y1,z1), so the
        // loop steps by 6 and compares the end x at i+3 with the start x at i.
        float[] p = lines.buildOrThrow().positions();
        int left = 0;
        for (int i = 0; i < p.length; i += 6) if (p[i + 3] < p[i]) left++;
        // p.length / 12 is half the segment count: for 600 floats, 100 segments, more than 50 must
        // have their end left of their start.
        assertTrue(left > p.length / 12, left + " of " + p.length / 6 + " segments lean left");

        run("hold nothing");
        assertTrue(run("use 2 64 2").contains("Display mode: Hodograph"));
        int hodograph = vertices("sounding_viewer");
        assertTrue(hodograph > 0);
        // A different vertex count shows the hodograph replaced the chart rather than redrawing
        // it.
        assertNotEquals(skewT, hodograph);

        // A held item passes to PMWeather's own use: no toggle.
        run("hold minecraft:stone");
        assertFalse(run("use 2 64 2").contains("Display mode"));
        // Still hodograph from the earlier toggle, proving the stone use left the mode alone.
        assertTrue(SoundingDisplayMode.isHodographMode(VIEWER));

        // The platform link is lost: a message, no toggle, nothing drawn.
        ((SoundingViewerBlockEntity) client.minecraft().level.getBlockEntity(VIEWER)).isConnected = false;
        // Set on the server's block entity too, so neither side still sees a connection.
        client.onServer(() -> ((SoundingViewerBlockEntity) client.server().overworld().getBlockEntity(VIEWER)).isConnected = false);
        run("hold nothing");
        assertTrue(run("use 2 64 2").contains("Not connected to a Balloon Platform"));
        assertTrue(SoundingDisplayMode.isHodographMode(VIEWER));
        assertEquals(0, vertices("sounding_viewer"));
    }

    @Test
    void c6_pmweatherVisualsGatedByWinterDayAndStormStage() throws Exception {
        winterDay("5am", "SNOW_STORM");
        run("place radar 0 64 8");
        // Counters are reset so the sum below counts only the particles from the next three ticks.
        GameBusClientEvents.resetParticleCounts();
        run("tick 3");
        assertEquals(0f, ModShaders.rainStrength);
        assertEquals(RadarRenderer.CLOUD_MAX_DBZ, RadarRenderer.lastMaxCloudDbz);
        assertTrue(GameBusClientEvents.weatherHandler.getPrecipitation(client.minecraft().player.position()) > 0);
        // Precipitation is reported at the player, yet no snow, rain or sleet particles are
        // spawned.
        assertEquals(0, GameBusClientEvents.snowParticles + GameBusClientEvents.rainParticles + GameBusClientEvents.sleetParticles);

        // Saved so the finally block can restore PMWeather's overcast for later tests.
        double overcast = ServerConfig.overcastPercent;
        // A one-element array lets the server lambda store the storm and the finally block remove
        // it.
        Storm[] cell = new Storm[1];
        try {
            // A quiet day under PMWeather's own overcast: no cloud return on the radar.
            ServerConfig.overcastPercent = 0.5;
            quietDay();
            assertEquals((float) ServerConfig.rainStrength, ModShaders.rainStrength);
            assertEquals(0f, RadarRenderer.lastMaxCloudDbz);

            // A supercell overhead: no rain shaft at stage 0, scaled by energy at stage 1.
            client.onServer(() -> {
                var handler = GameBusEvents.MANAGERS.get(Level.OVERWORLD);
                cell[0] = new Supercell(StormTypes.SUPERCELL, handler, client.server().overworld(),
                        client.minecraft().player.position(), 1f);
                cell[0].rainIntensity = 0.8f;
                handler.addStorm(cell[0]);
                // onServer expects a value, so the lambda returns null after adding the storm.
                return null;
            });
            run("tick 2");
            assertEquals(0f, ModShaders.rainShaft);
            // Both stage and maxStage are set to 1, the stage at which the shaft begins.
            client.onServer(() -> cell[0].stage = cell[0].maxStage = 1);
            client.onServer(() -> cell[0].energy = 50);
            run("tick 2");
            // With rainIntensity 0.8 and energy 50 the shaft is expected at 0.4, within 0.02.
            assertEquals(0.4f, ModShaders.rainShaft, 0.02f);
        } finally {
            ServerConfig.overcastPercent = overcast;
            // Removed even when an assertion fails, so later tests never see this supercell.
            client.onServer(() -> GameBusEvents.MANAGERS.get(Level.OVERWORLD).getStorms().remove(cell[0]));
        }
    }

    @Test
    void s5_handFormsUseTheHeldBlock_refusedForEmptyHandAndConsole() throws Exception {
        run("hold minecraft:stone");
        // hand resolves to the held stone, and the name printed is the block's display name.
        assertTrue(run("/pmwuao block setstrength hand 120").contains("Set Stone strength to 120 MPH"));
        assertTrue(run("/pmwuao block getstrength minecraft:stone").contains("Stone: damaged at 120 MPH (PMWU-AO override)"));
        assertTrue(run("/pmwuao block clearstrength hand").contains("Cleared override for Stone"));

        run("hold nothing");
        assertTrue(run("/pmwuao block setstrength hand 120").contains("Main hand must hold a block (currently: empty)"));

        StringBuilder console = new StringBuilder();
        // A command source with no entity and permission level 4 stands for the console; its
        // output is appended to console.
        client.onServer(() -> client.server().getCommands().performPrefixedCommand(new CommandSourceStack(client.server(),
                client.server().overworld(), null, 4, c -> console.append(c.getString())), "/pmwuao block setstrength hand 120"));
        assertEquals("Must be run by a player", console.toString());
    }

    @Test
    void s10_oneSquallAttemptADayNearThePeak_latchedWhenItSpawns() throws Exception {
        // Two consecutive days check that a fresh day gets exactly one attempt again.
        for (int day = 0; day < 2; day++) {
            run("/pmwuao time set 11:59pm");
            run("/tick sprint 30"); // midnight: a new day's attempt
            run("/pmwuao time set 3:30pm");
            run("/outlook clear");
            run("/outlook severe 1 MDT");
            run("/tick sprint 20");
            client.onServer(() -> {
                // Storms left from the setup are cleared, so any squall spawned and its "New
                // squall" line come only from the window below.
                GameBusEvents.MANAGERS.get(Level.OVERWORLD).getStorms().clear();
                return null;
            });
            // From an hour and a half before the 5pm peak to an hour and a half after it.
            List<String> lines = run("/tick sprint 3000").lines().toList();
            List<String> squall = lines.stream().filter(l -> l.contains("[SQUALL]")).toList();
            // Exactly one [SQUALL] line per day, whether or not it spawned.
            assertEquals(1, squall.size(), "day " + day + ": " + squall);
            boolean spawned = squall.get(0).contains("spawned");
            // The latch must match the outcome of that one attempt.
            assertEquals(spawned, SquallManager.isSpawnLatched());
            assertEquals(spawned, lines.stream().anyMatch(l -> l.contains("New squall")));
        }
    }

    @Test
    void s20_sleepOnlyAtSeasonalNight_wakeAtSeasonalSunrise() throws Exception {
        // Output must report ON; the finally block toggles it back.
        assertTrue(run("/pmwuao toggle extended").contains("ON"));
        try {
            run("/pmwuao time set 11:59pm");
            run("/tick sprint 30"); // applied at midnight
            long nightStart = DaylightCycleManager.getNightStartTick();
            // 50 ticks before the seasonal night, still before it even after the clock's rounding
            // down of up to 17 ticks.
            run("/pmwuao time set " + clock(nightStart - 50));
            assertFalse(client.onServer(() -> client.server().overworld().isDay()), "vanilla would let the player sleep");
            assertTrue(run("sleep 0 64 0").contains("NOT_POSSIBLE_NOW"));
            run("/tick sprint 1");
            // The clock stayed before nightStart, so the refused sleep did not skip the night.
            long evening = Math.floorMod(dayTime(), 24000L);
            assertTrue(evening < nightStart, "refused, yet the player slept: the night was skipped to " + evening);

            // 1000 ticks into the seasonal night, where sleeping is allowed.
            run("/pmwuao time set " + clock(nightStart + 1000));
            long sunrise = DaylightCycleManager.getSunriseTick();
            assertTrue(run("sleep 0 64 0").contains("You lie down in the bed"));
            run("/tick sprint 1");
            long woke = Math.floorMod(dayTime(), 24000L);
            // Waking must land at the seasonal sunrise, within the 20 ticks allowed.
            assertTrue(woke >= sunrise && woke < sunrise + 20, "woke at " + woke + ", sunrise " + sunrise);
        } finally {
            run("/pmwuao toggle extended");
            // A midnight is crossed so the toggle back takes effect before the next test.
            run("/pmwuao time set 11:59pm");
            run("/tick sprint 200");
        }
    }

    @Test
    void s21_metarShowsSoundingAnalysis_orOutlookWithoutSounding() throws Exception {
        winterDay("5am", "SNOW_STORM");
        run("place metar 3 64 5");
        String analysis = run("use 3 64 5");
        assertTrue(analysis.contains("=== Sounding Analysis (10z, risk SNOW_STORM) ==="), analysis);
        // While a sounding exists, the analysis replaces the METAR text.
        assertFalse(analysis.contains("METAR:"), analysis);

        quietDay();
        String outlook = run("use 3 64 5");
        // Without a sounding the block falls back to the outlook.
        assertTrue(outlook.contains("=== 7-Day Weather Hazards Outlook ==="), outlook);
        assertFalse(outlook.contains("Sounding Analysis"), outlook);
    }
}
