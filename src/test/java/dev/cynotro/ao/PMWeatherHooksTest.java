/*
 * Runs PMWeather's storm, sounding, cloud and wind code on a dedicated server started in each
 * test's folder, and judges the mod's hooks only by how they change those results. Every test
 * starts a new server with PMWeather's static handler map emptied and today's outlook cleared from
 * the console, so risk, soundings and spawn windows appear only when a test sets them. The
 * overworld's handler is made lazily by one tick and shared by the helpers that build storms, roll
 * the minute spawn check and tick the server. The static config values the tests change are saved
 * when the instance is built and put back after the server stops.
 */
package dev.cynotro.ao;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import dev.cynotro.ao.cycling.Stage1Ramp;
import dev.cynotro.ao.outlook.OutlookManager;
import dev.cynotro.ao.outlook.regime.RegimeDay;
import dev.cynotro.ao.sizing.StormWidthCalculator;
import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.protomanly.pmweather.config.ServerConfig;
import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.weather.Clouds;
import dev.protomanly.pmweather.weather.Sounding;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.ThermodynamicEngine;
import dev.protomanly.pmweather.weather.ThermodynamicEngine.AtmosphericDataPoint;
import dev.protomanly.pmweather.weather.ThermodynamicEngine.Precipitation;
import dev.protomanly.pmweather.weather.WeatherHandler;
import dev.protomanly.pmweather.weather.WindEngine;
import dev.protomanly.pmweather.weather.storms.StormSpawnProperties;
import dev.protomanly.pmweather.weather.storms.StormType;
import dev.protomanly.pmweather.weather.storms.StormTypes;
import dev.protomanly.pmweather.weather.storms.Supercell;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector2f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs S9, S12-S17, S19: PMWeather's classes called as the game calls them, on a server started
 * through the host's start with a cleared outlook; the mod's hooks are read by their effect.
 */
class PMWeatherHooksTest extends ConsoleServerTest {

    /**
     * A ground-level point at the world origin, used wherever a storm, sounding or precipitation
     * reading is needed at the surface.
     */
    private static final Vec3 SURFACE = new Vec3(0, 63, 0);

    private ServerLevel level;
    /**
     * Read when JUnit builds the instance for each test method, before the test changes these
     * statics, so stop can restore them for the next test.
     */
    private final double spawnChance = ServerConfig.stormSpawnChancePerMinute, overcast = ServerConfig.overcastPercent;

    @BeforeEach
    void start() {
        // Without this the map could still hold the last server's overworld handler, and handler()
        // would hand that back instead of letting the first tick make a new one.
        GameBusEvents.MANAGERS.clear();
        server = Main.startServer(dir);
        level = server.overworld();
        run("/outlook clear");
    }

    @AfterEach
    void stop() throws IOException {
        // Stopping here sets server to null, so the base class's own stopServer, which JUnit runs
        // after this method, does nothing.
        stopServer();
        // Cleared after the stop so the stopped server's handler cannot reach the next test.
        GameBusEvents.MANAGERS.clear();
        ServerConfig.stormSpawnChancePerMinute = spawnChance;
        ServerConfig.overcastPercent = overcast;
    }

    private void tick(int n) {
        // One full server tick per call, back to back with no wait, so game and day time advance
        // by n.
        for (int i = 0; i < n; i++) server.tickServer(() -> true);
    }

    /** The overworld's handler, created by PMWeather's first level tick. */
    private WeatherHandler handler() {
        // Only the first call pays a tick; later calls find the handler and return the same one.
        if (!GameBusEvents.MANAGERS.containsKey(level.dimension())) tick(1);
        return GameBusEvents.MANAGERS.get(level.dimension());
    }

    private Storm storm(StormType type, Vec3 pos, int maxStage) {
        // Made through the type's factory, as a spawn makes it; maxStage is then overwritten so
        // each test fixes how far the storm may grow.
        Storm s = type.create(new StormSpawnProperties(handler(), level, pos, 1.0f));
        s.maxStage = maxStage;
        return s;
    }

    /** PMWeather's once-a-minute spawn roll at this day time; returns what it spawned. */
    private List<Storm> roll(long dayTime) {
        WeatherHandler h = handler();
        // Emptied first so the returned list holds only what this one roll spawned.
        h.getStorms().clear();
        level.setDayTime(dayTime);
        // Moves game time to the last tick before the next multiple of 1200, so the single tick
        // lands on the minute roll; from 2500 it becomes (2 + 1) x 1200 - 1 = 3599 and the tick
        // reaches 3600.
        level.setGameTime((level.getGameTime() / 1200 + 1) * 1200 - 1);
        tick(1);
        // Copied so a later clear of the handler's storms does not empty the list the caller
        // holds.
        return List.copyOf(h.getStorms());
    }

    @Test
    void s9_stage3SupercellCyclesThroughGrowthPeakAndOcclusion() {
        // Cold air aloft drains its energy, so PMWeather never matures it and kills it mid-peak.
        Storm cell = storm(StormTypes.SUPERCELL, new Vec3(0, 4063, 0), 3);
        // Set straight to stage 3 so the cycling starts without waiting for PMWeather to grow the
        // cell.
        cell.stage = 3;
        cell.maxWindspeed = 60; // a tornado from 40 kt, peak at 90 %
        cell.windspeed = 41;
        cell.growthSpeed = 4; // PMWeather adds a knot a tick
        cell.rainIntensity = 0.8f;
        handler().addStorm(cell);
        // The rain before the mod has seen the cell; after one tick the ratio gives the multiplier
        // the cycling phase applies.
        float natural = cell.rainIntensity;
        tick(1);
        float mode = cell.rainIntensity / natural;
        // PMWeather changes the rain of the tracked cell: the mode's multiplier follows the change.
        cell.rainIntensity = natural * 2;
        tick(1);
        // The multiplier is applied to PMWeather's new value, not stacked on the old result: 2 x
        // natural x mode.
        assertEquals(natural * 2 * mode, cell.rainIntensity, 1e-4f);

        List<String> phases = new ArrayList<>();
        String cycles = "";
        // At most 10 000 ticks, ending early once four distinct phases are recorded.
        for (int i = 0; i < 10_000 && phases.size() < 4; i++) {
            tick(1);
            cycles = run("/pmwuao cycles");
            // The phase is the word after "Phase: " in the reply, or "none" when no cycle is
            // listed.
            String phase = cycles.contains("Phase: ") ? cycles.split("Phase: ")[1].split(" ")[0] : "none";
            // Only a change of phase is recorded, so the list reads as the sequence the cell went
            // through.
            if (phases.isEmpty() || !phases.get(phases.size() - 1).equals(phase)) phases.add(phase);
        }
        // After the decay: the gap before the next cycle, or the family's end.
        assertTrue(phases.size() == 4 && phases.subList(0, 3).equals(List.of("GROWTH", "PEAK", "OCCLUSION"))
                && List.of("GAP", "waiting").contains(phases.get(3)), phases + "\n" + cycles);
        // The reply must name this very cell by its ID.
        assertTrue(cycles.contains("Storm #" + cell.ID + ": cycle "), cycles);
    }

    @Test
    void s12_stormsSpawnOnlyInTheWindow_stage3GatedByTier_noNativeSquallsOrLightning() {
        ServerConfig.stormSpawnChancePerMinute = 4.0; // every roll spawns, PMWeather's squall roll too
        tick(20);
        // Before any outlook the day has no peak, so even a certain roll spawns nothing.
        assertEquals(List.of(), roll(11000), "a quiet day has no peak, so no window");

        run("/outlook severe 1 MRGL");
        tick(20);
        // Read after 20 ticks, once today's MRGL sounding is loaded and its peak is known.
        long peak = ServerSoundingManager.getPeakDayTime();
        // Three thousand ticks before the peak lies outside the spawn window.
        assertEquals(List.of(), roll(peak - 3000));
        int stage3 = 0;
        for (int i = 0; i < 100; i++) {
            List<Storm> spawned = roll(peak);
            assertEquals(1, spawned.size(), "one supercell and no squall");
            Storm s = spawned.get(0);
            assertSame(StormTypes.SUPERCELL, s.stormType);
            // MRGL risk 0.88 passes both stage rolls; only the third 1.5f (stage 3) drops to 0.114.
            assertTrue(s.maxStage >= 2, "maxStage " + s.maxStage);
            if (s.maxStage == 3) stage3++;
        }
        assertTrue(stage3 < 30, stage3 + " of 100 reached stage 3; PMWeather's own gate lets all through");

        handler().getStorms().clear();
        level.setGameTime(level.getGameTime() + 1); // off the minute: no spawn rolls
        ServerConfig.overcastPercent = 1.0; // thunder clouds everywhere: about 10 strikes in 4000 ticks
        // Full cloud density is checked first, so a lack of strikes cannot come from missing
        // clouds.
        assertEquals(1f, Clouds.getCloudDensity(handler(), new Vector2f(0, 0), 0f, true));
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Strikes show only as printed lines, so System.out is captured; the finally puts it back
        // even when posting throws.
        System.setOut(new PrintStream(out, true));
        try { // the game posts this after each level tick
            for (int i = 0; i < 4000; i++) NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        } finally {
            System.setOut(old);
        }
        assertFalse(out.toString().contains("Lightning strikes"), "ambient lightning struck");
    }

    @Test
    void s13_supercellWidthsComeFromStormWidthCalculator() {
        Storm cell = storm(StormTypes.SUPERCELL, SURFACE, 3);
        cell.recalc(1.0f); // PMWeather: 110 kt and 30 + 110 = 140 wide
        // At 110 kt, no sounding: 16-32 x 1-1.05 x 0.5-1.1, to the nearest 10.
        assertTrue(cell.maxWidth % 10 == 0 && cell.maxWidth >= 10 && cell.maxWidth <= 40, "width " + cell.maxWidth);

        // Computed before initFirstTime so its final width can be compared with what the hook
        // writes into the cell.
        var pre = StormWidthCalculator.preCalculate(cell, 300, 250);
        cell.initFirstTime();
        assertEquals(pre.finalWidth, cell.maxWidth);

        // Other storms, and supercells with no wind, keep PMWeather's width.
        Storm squall = storm(StormTypes.SQUALL, SURFACE, 3);
        squall.recalc(1.0f);
        assertEquals(140, squall.maxWidth);
        Storm weak = storm(StormTypes.SUPERCELL, SURFACE, 2);
        weak.recalc(1.0f);
        weak.initFirstTime();
        // A stage-2 cell keeps PMWeather's width of 0 after its first init.
        assertEquals(0, weak.maxWidth);
    }

    @Test
    void s14_stage0GivesNothing_stage1ScalesByEnergy_laterStagesUntouched() {
        Supercell cell = (Supercell) storm(StormTypes.SUPERCELL, SURFACE, 2);
        cell.initFirstTime(); // rain intensity 0.8 at the core
        cell.stage = 0;
        // At stage 0 the cell gives neither rain nor a radar return.
        assertEquals(0f, cell.getPrecipitation(SURFACE));
        assertEquals(0f, cell.getRadarReflectivityReturn(null, SURFACE));

        cell.stage = 1;
        cell.energy = 150;
        // At energy 150 the full 0.8 of the core comes through; at energy 10 only a tenth of it,
        // 0.08.
        assertEquals(0.8f, cell.getPrecipitation(SURFACE), 1e-6f);
        cell.energy = 10;
        assertEquals(0.08f, cell.getPrecipitation(SURFACE), 1e-6f);
        // The radar return at stage 1 is PMWeather's (0.8 x 65 at the core) scaled by Stage1Ramp.
        assertEquals(52f * Stage1Ramp.scaleAtStage1(10), cell.getRadarReflectivityReturn(null, SURFACE), 1e-4f);

        cell.stage = 2; // at energy 10 still
        assertEquals(0.8f, cell.getPrecipitation(SURFACE), 1e-6f);
        assertEquals(52f, cell.getRadarReflectivityReturn(null, SURFACE), 1e-4f);
    }

    @Test
    void s15_riskFollowsTodaysOutlook_fireFirst() {
        Sounding sounding = new Sounding(handler(), SURFACE, level, 250, 16000);
        run("/outlook severe 1 MDT");
        // A MDT day reads as risk 2.0.
        assertEquals(2.0f, sounding.getRisk(0));
        assertEquals(2.0f, sounding.getRisk(24000), "any advance reads today");
        run("/outlook fire 1 FIRE_CRIT true");
        // A high-end critical fire day takes over from the severe risk; the low-end one gives 0,
        // and a fire NONE day returns to the severe value.
        assertEquals(0.14f, sounding.getRisk(0));
        run("/outlook fire 1 FIRE_CRIT false");
        assertEquals(0.0f, sounding.getRisk(0));
        run("/outlook fire 1 NONE false");
        assertEquals(2.0f, sounding.getRisk(0));

        RegimeDay today = OutlookManager.getPlan().slot(0);
        // The slot is changed directly; the finally puts NONE back so the plan does not keep nulls
        // after the check.
        try {
            today.fireFinal = null;
            // A null fire category counts as no fire day, and a null severe one gives 0.
            assertEquals(2.0f, sounding.getRisk(0));
            today.severeFinal = null;
            assertEquals(0.0f, sounding.getRisk(0));
        } finally {
            today.fireFinal = OutlookManager.FireCategory.NONE;
            today.severeFinal = OutlookManager.RiskCategory.NONE;
        }
    }

    @Test
    void s16_samplePointReadsTheAOSounding_winterDaysForcePrecipType() {
        WeatherHandler h = handler();
        Vec3 aloft = new Vec3(0, 1063, 0);
        // Kept so the day time can be put back before comparing with PMWeather's own reading at
        // the end.
        long t0 = level.getDayTime();
        // Taken with no outlook, so this is PMWeather's reading without the mod's sounding.
        AtmosphericDataPoint own = ThermodynamicEngine.samplePoint(h, aloft, level, null, 0);

        run("/outlook severe 1 TSTM");
        tick(20);
        var sounding = ServerSoundingManager.getCurrentSounding();
        assertNotNull(sounding);
        var layer = sounding.getSortedLevels().get(3);
        // Sampled at the fourth layer's height above a ground of 70 passed to the call, which must
        // return that layer's values.
        AtmosphericDataPoint p = ThermodynamicEngine.samplePoint(h, new Vec3(5, 70 + layer.getHeightM(), 5),
                level, null, 0, 70, true, true);
        assertArrayEquals(new float[] {layer.getTemperatureC(), layer.getDewpointC(), layer.getPressureMb()},
                new float[] {p.temperature(), p.dewpoint(), p.pressure()}, 1e-3f);
        // Without a ground height it is sea level, and below it the surface layer.
        assertEquals(sounding.getSortedLevels().get(0).getTemperatureC(),
                ThermodynamicEngine.samplePoint(h, new Vec3(0, 60, 0), level, null, 0).temperature(), 1e-3f);

        // The warm TSTM air makes PMWeather's solver say RAIN; winter days override it.
        assertEquals(Precipitation.RAIN, ThermodynamicEngine.getPrecipitationType(h, SURFACE, level, 0, 0));
        // Each winter category with the type it forces; NONE returns to the solver's own RAIN.
        String[][] days = {{"SNOW_STORM", "SNOW"}, {"BLIZZARD", "SNOW"}, {"ICE_STORM", "FREEZING_RAIN"}, {"NONE", "RAIN"}};
        for (String[] d : days) {
            run("/outlook winter 1 " + d[0] + " false");
            assertEquals(Precipitation.valueOf(d[1]), ThermodynamicEngine.getPrecipitationType(h, SURFACE, level, 0, 0), d[0]);
        }

        run("/outlook clear");
        tick(20);
        // Clearing the outlook also removes the loaded sounding after a few ticks.
        assertNull(ServerSoundingManager.getCurrentSounding());
        level.setDayTime(t0);
        assertEquals(own, ThermodynamicEngine.samplePoint(h, aloft, level, null, 0));
    }

    @Test
    void s17_blizzardDaysAddTheBlizzardWind() {
        Vec3 pos = new Vec3(300, 80, -200);
        // The wind before any outlook, so the difference after the blizzard day is the mod's added
        // wind alone.
        Vec3 calm = WindEngine.getWind(pos, level, true, true, false);
        run("/outlook winter 1 BLIZZARD false");
        Vec3 added = WindEngine.getWind(pos, level, true, true, false).subtract(calm);
        double dir = OutlookManager.getDay1Intensity().windDirRadians();
        double speed = added.length();
        assertEquals(0.0, added.y);
        // 30-50 mph for a low-end blizzard, in m/s, along the day's wind direction.
        assertTrue(speed >= 30 * 0.447 - 1e-6 && speed <= 50 * 0.447 + 1e-6, "speed " + speed);
        // The added wind divided by its speed is the unit vector of the day's direction, cos on x
        // and sin on z.
        assertEquals(Math.cos(dir), added.x / speed, 1e-6);
        assertEquals(Math.sin(dir), added.z / speed, 1e-6);
    }

    @Test
    void s19_ambientRainOnlyOnWinterDays_overcastRampsAroundTheWinterPeak() {
        ServerConfig.overcastPercent = 1.0; // ambient rain 1.0
        WeatherHandler h = handler();
        Vector2f xz = new Vector2f(0, 0);
        // No winter day, so the ambient rain is 0 although overcast is full.
        assertEquals(0f, h.getPrecipitation(SURFACE));
        assertEquals(1f, Clouds.getCloudDensity(h, xz, 0f), "other readers keep the real density");

        run("/outlook winter 1 SNOW_STORM false");
        tick(20);
        long peak = ServerSoundingManager.getPeakDayTime();
        assertTrue(peak >= 0);
        // 0.85 at the window's edges to 1.40 at the peak (density caps at 1); 0 outside.
        long[] offsets = {0, -5000, 5000, -7000};
        float[] density = {1f, 0.8907f, 0.8907f, 0f};
        for (int i = 0; i < offsets.length; i++) {
            level.setDayTime(peak + offsets[i]);
            assertEquals(density[i], Clouds.getCloudDensity(h, xz, 0f), 1e-4f, "offset " + offsets[i]);
            // Rain follows density as max(0, d - 0.5) x 2: 1 at the peak, 0.8907 gives 0.7814, and
            // 0 outside the window gives 0.
            assertEquals(Math.max(0f, density[i] - 0.5f) * 2f, h.getPrecipitation(SURFACE), 1e-4f);
        }
    }
}
