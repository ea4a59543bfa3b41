package dev.cynotro.ao;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import dev.cynotro.ao.client.*;
import dev.cynotro.ao.compat.PMWeatherSeasonCompat;
import dev.cynotro.ao.daylight.DaylightCycleManager;
import dev.cynotro.ao.daylight.DaylightCycleManager.NightState;
import dev.cynotro.ao.daylight.SeasonalDaylightData;
import dev.cynotro.ao.network.SoundingNetworkHandler.DaylightConfigPacket;
import dev.cynotro.ao.outlook.OutlookManager;

import java.io.*;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * C1 and C2 on a client joined to a dedicated server: the server a child process fed console
 * commands on its standard input, the client in this JVM joined over loopback.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteClientTest {

    @TempDir static Path dir;
    static Process server;
    static Writer console;
    static final List<String> out = new ArrayList<>();
    static int seen, port;
    static Main client;

    @BeforeAll
    static void startServerAndJoin() throws Exception {
        // A user's ENH day: the bundled TSTM day as station CALM with a calm surface (0 kt at 0°).
        Path bundled = Path.of(RemoteClientTest.class.getResource("/data/pmwuao/soundings/TSTM/sounding_tstm_01").toURI());
        Path user = Files.createDirectories(dir.resolve("config/PMWU-AO/soundings/ENH/sounding_enh_calm_01"));
        try (Stream<Path> files = Files.list(bundled)) {
            for (Path f : files.toList()) {
                Files.writeString(user.resolve(f.getFileName().toString().replace("tstm_01", "enh_calm_01")),
                        Files.readString(f).replace("\"PMWT\"", "\"CALM\"").replaceFirst(
                                "\"wind_direction_deg\":\\d+,\"wind_speed_kts\":\\d+", "\"wind_direction_deg\":0,\"wind_speed_kts\":0"));
            }
        }
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> a.startsWith("-javaagent:")).findFirst().orElseThrow().replace("=client", "=server");
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
                "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main", String.valueOf(port))
                .directory(dir.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(server.getOutputStream(), UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) synchronized (out) { out.add(line); }
            } catch (Exception ignored) { }
        });
        reader.setDaemon(true);
        reader.start();
        await("Listening for players on localhost:" + port);
        // Before anyone joins: extended daylight on from the last midnight with night speed 2, then
        // morning (speed-up idle), today's severe risk ENH and its sounding loaded.
        run("/pmwuao toggle extended", "/pmwuao night speed 2", "/time set 11:59pm", "/tick sprint 40",
                "/time set 10am", "/outlook clear", "/outlook severe 1 ENH", "/tick sprint 20");
        await("[SOUNDING] Hour -> 15z (CALM)");
        client = Main.joinServer("localhost", port, null);
    }

    @AfterAll
    static void stop() throws Exception {
        if (client != null) client.leave();
        if (server != null && server.isAlive()) run("/stop");
        if (server != null && !server.waitFor(10, TimeUnit.SECONDS)) server.destroyForcibly();
    }

    static void run(String... lines) throws Exception {
        for (String line : lines) {
            console.write(line + "\n");
            console.flush();
        }
    }

    /** The next server line (past the last awaited) containing {@code part}. */
    static String await(String part) throws Exception {
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            synchronized (out) {
                for (; seen < out.size(); seen++) {
                    if (out.get(seen).contains(part)) return out.get(seen++);
                }
            }
        }
        synchronized (out) {
            return fail("no server line with '" + part + "' in:\n" + String.join("\n", out));
        }
    }

    static void tick() throws Exception {
        Thread.sleep(50);
        client.tick(1);
    }

    static void tickUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) tick();
        assertTrue(done.getAsBoolean(), "not within 100 client ticks");
    }

    static void assertMirror(boolean enabled, int multiplier, int nightSpeed, NightState state,
                             SeasonalDaylightData.DaylightProportions proportions) {
        assertEquals(enabled, DaylightCycleManager.enabled);
        assertEquals(multiplier, DaylightCycleManager.getMultiplier());
        assertEquals(nightSpeed, DaylightCycleManager.nightSpeed);
        assertEquals(state, DaylightCycleManager.nightState);
        assertEquals(proportions, DaylightCycleManager.currentProportions);
    }

    @Test
    @Order(1)
    void joiningSyncsEachState_mirrorFollowsWithin100Ticks_clientDayStretched() throws Exception {
        // Before the first daylight payload is handled (the join's payloads wait in the client's
        // queue), client ticks of DaylightCycleClientSync leave the mirror as it was.
        DaylightCycleManager.setClientState(true, 2, SeasonalDaylightData.MID_WINTER);
        DaylightCycleManager.setClientNightState(4, NightState.BLOCKED);
        for (int i = 0; i < 200; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertFalse(ClientDaylightConfig.received);
        assertMirror(true, 2, 4, NightState.BLOCKED, SeasonalDaylightData.MID_WINTER);

        // C1 at login: the client's states match the server's replies.
        int ticks = 0;
        for (; ticks < 40 && !(ClientDaylightConfig.received && ClientOutlookState.received
                && ClientSoundingState.getCurrentSounding() != null); ticks++) tick();
        run("/outlook", "/pmwuao sounding", "/pmwuao status");
        assertEquals("Day-1: Severe ENH | Fire None | Winter None", await("Day-1: "));
        assertEquals(OutlookManager.RiskCategory.ENH, ClientOutlookState.severeFinal);
        assertEquals(OutlookManager.FireCategory.NONE, ClientOutlookState.fireFinal);
        assertEquals(OutlookManager.WinterCategory.NONE, ClientOutlookState.winterFinal);
        assertEquals("Risk: ENH", await("Risk: "));
        assertEquals("ENH", ClientSoundingState.getCurrentRisk());
        assertEquals("CALM", ClientSoundingState.getCurrentSounding().getStationId());
        assertEquals("Extended Daylight: ON", await("Extended Daylight: "));
        assertEquals("Night speed-up: x2", await("Night speed-up: "));
        assertTrue(ClientDaylightConfig.enabled);
        assertEquals(6, ClientDaylightConfig.multiplier);
        assertEquals(2, ClientDaylightConfig.nightSpeed);
        assertEquals(NightState.READY, ClientDaylightConfig.nightState);

        // C2: by the 100th client tick the mirror holds the server's settings and, seasons being
        // on, the proportions interpolated for the client level's date.
        for (; ticks < 100; ticks++) tick();
        var level = client.minecraft().level;
        SeasonalDaylightData.DaylightProportions seasonal = PMWeatherSeasonCompat.getInterpolatedProportions(level);
        assertNotEquals(SeasonalDaylightData.EQUINOX, seasonal);
        assertMirror(true, 6, 2, NightState.READY, seasonal);

        // The client's clock at the mirror's 6x steps about once per 6 client ticks, plus the
        // server's updates once a second (also at 6x); unstretched it steps every tick.
        int steps = 0;
        long last = level.getDayTime();
        for (int i = 0; i < 60; i++) {
            tick();
            if (level.getDayTime() > last) steps++;
            last = level.getDayTime();
        }
        assertTrue(steps > 0 && steps <= 20, "dayTime stepped " + steps + " times in 60 ticks");
    }

    @Test
    @Order(2)
    void eachChangeOnTheServerReachesTheClient() throws Exception {
        run("/outlook winter 1 SNOW_STORM true");
        tickUntil(() -> ClientOutlookState.winterFinal == OutlookManager.WinterCategory.SNOW_STORM);
        assertTrue(ClientOutlookState.winterHighEnd);
        assertEquals(OutlookManager.RiskCategory.ENH, ClientOutlookState.severeFinal);

        // A quiet day clears the client's sounding; a risky one sends the hour's sounding, whose
        // calm surface level arrives as a measured calm.
        run("/outlook clear");
        tickUntil(() -> ClientSoundingState.getCurrentSounding() == null);
        assertNull(ClientSoundingState.getCurrentRisk());
        run("/outlook severe 1 ENH");
        tickUntil(() -> ClientSoundingState.getCurrentSounding() != null);
        var sounding = ClientSoundingState.getCurrentSounding();
        assertEquals("ENH", ClientSoundingState.getCurrentRisk());
        assertEquals("CALM", sounding.getStationId());
        assertEquals(11, sounding.getLevels().size());
        var surface = sounding.getLevels().get(0);
        assertTrue(surface.hasWindData(), "calm surface lost its wind");
        assertEquals(0f, surface.getWindSpeedKts());
        assertEquals(0f, surface.getWindDirectionDeg());

        // Night speed at once; extended daylight off from the next midnight.
        run("/pmwuao night speed 3");
        tickUntil(() -> ClientDaylightConfig.nightSpeed == 3);
        assertTrue(ClientDaylightConfig.enabled);
        run("/pmwuao toggle extended", "/time set 11:59pm", "/tick sprint 200");
        tickUntil(() -> !ClientDaylightConfig.enabled);
        assertEquals(1, ClientDaylightConfig.multiplier);
        assertEquals(3, ClientDaylightConfig.nightSpeed);
        assertEquals(NightState.OFF, ClientDaylightConfig.nightState);
    }

    @Test
    @Order(3)
    void clientWithAnotherChannelVersionIsRefusedWithTheServersMessage() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> Main.joinServer("localhost", port, Map.of("pmwuao", "0.9")));
        assertEquals("Disconnected: Incompatible channel pmwuao: server has version 1.3.0, client has version 0.9",
                e.getMessage());
    }

    @Test
    @Order(4)
    void daylightPayloadWithUnknownNightStateKeepsThePreviousState() {
        // Decoded and handled as the wire does; the queued work runs at once so a failure shows.
        NetworkRegistry.Registration<?> daylight = NetworkRegistry.get(DaylightConfigPacket.TYPE.id());
        for (DaylightConfigPacket p : List.of(new DaylightConfigPacket(true, 6, 2, (byte) NightState.BLOCKED.ordinal()),
                new DaylightConfigPacket(false, 1, 4, (byte) NightState.values().length))) {
            FriendlyByteBuf buf = FriendlyByteBuf.empty();
            DaylightConfigPacket.CODEC.encode(buf, p);
            daylight.receive(buf, task -> {
                task.run();
                return CompletableFuture.completedFuture(null);
            });
        }
        assertEquals(NightState.BLOCKED, ClientDaylightConfig.nightState);
        assertFalse(ClientDaylightConfig.enabled);
        assertEquals(1, ClientDaylightConfig.multiplier);
        assertEquals(4, ClientDaylightConfig.nightSpeed);
    }
}
