package dev.cynotro.ao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import com.mojang.authlib.GameProfile;

import dev.cynotro.ao.cycling.StormCycleManager;
import dev.cynotro.ao.daylight.DaylightCycleManager;
import dev.cynotro.ao.daylight.DaylightCycleManager.NightState;
import dev.protomanly.pmweather.event.GameBusEvents;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.WeatherHandler;
import dev.protomanly.pmweather.weather.storms.StormTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs S8, S11, S18 and S20: the world rules the mod changes through its mixins into the game
 * classes, on a dedicated server started as the start starts it (fresh folder per test, outlook
 * cleared so no storm spawns), driven by console commands and game ticks. Times are taken from the
 * seasonal proportions of the start date (day 0, dayTime -6000 to 17999), where they stay fixed.
 */
class WorldRulesTest extends ConsoleServerTest {

    private static final String EXTENDED = "[daylight]\nextendedDaylightEnabled = true\n";

    private ServerLevel level;

    @BeforeEach
    @AfterEach
    void clearStorms() {
        GameBusEvents.MANAGERS.clear();
        StormCycleManager.clear();
    }

    @AfterEach
    void stop() throws IOException {
        stopServer();
        ModConfig.loadAll(dir.resolve("defaults")); // config values back to their defaults
    }

    /** Starts with this config file (defaults when null) and a cleared outlook. */
    private void start(String toml) throws IOException {
        if (toml != null) {
            Path file = dir.resolve("config/PMWU-AO/pmwu-ao.toml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, toml);
        }
        server = Main.startServer(dir);
        level = server.overworld();
        run("/outlook clear");
    }

    /** How far dayTime moves in this many game ticks. */
    private long advance(int ticks) {
        long before = level.getDayTime();
        run("/tick sprint " + ticks);
        return level.getDayTime() - before;
    }

    private static long noon() {
        long sunrise = DaylightCycleManager.getSunriseTick();
        return (sunrise + Math.floorMod(DaylightCycleManager.getSunsetTick() - sunrise, 24000L) / 2) % 24000L;
    }

    /** Whether the mob catches fire within this many game ticks. */
    private boolean burns(Mob mob, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
            if (mob.isOnFire()) return true;
        }
        return false;
    }

    @Test
    void s8_extendedDaylightWaitsForMidnight_thenADayLastsSixTimesLonger() throws IOException {
        start(null);
        run("/pmwuao time set 11:50pm");
        run("/pmwuao toggle extended");
        assertEquals(100, advance(100), "queued until midnight: vanilla pace");
        run("/tick sprint 100"); // crosses midnight
        assertEquals(100, advance(600));

        // Turned off and back on before the next midnight: nothing changes at it.
        run("/pmwuao toggle extended");
        run("/tick sprint 1");
        run("/pmwuao toggle extended");
        run("/pmwuao time set 11:50pm");
        run("/tick sprint 1100"); // crosses midnight
        assertEquals(100, advance(600));
    }

    @Test
    void nightSpeedUp_engagesAtNightfall_blockedWhileAStormIsTracked_opsTold() throws IOException {
        start(EXTENDED + "nightSpeedMultiplier = 2\n");
        List<String> told = new ArrayList<>();
        GameProfile op = new GameProfile(UUID.randomUUID(), "Op");
        server.getPlayerList().getPlayers().add(new ServerPlayer(server, level, op) {
            @Override public void sendSystemMessage(Component message) { told.add(message.getString()); }
        });
        server.getPlayerList().op(op);
        long nightfall = DaylightCycleManager.getNightStartTick();

        assertEquals(100, advance(600));
        assertEquals(NightState.READY, DaylightCycleManager.nightState);
        level.setDayTime(nightfall + 100);
        run("/tick sprint 1");
        assertEquals(NightState.ACTIVE, DaylightCycleManager.nightState);
        assertEquals(200, advance(600), "6 / 2 at night");

        level.setDayTime(noon());
        run("/tick sprint 1");
        assertEquals(NightState.READY, DaylightCycleManager.nightState);
        WeatherHandler handler = GameBusEvents.MANAGERS.get(Level.OVERWORLD);
        Storm storm = new Storm(StormTypes.SUPERCELL, handler, level, new Vec3(0, 64, 0), 1.0f);
        storm.maxStage = 3;
        handler.addStorm(storm);
        run("/tick sprint 1"); // the cycling manager starts tracking it
        level.setDayTime(nightfall + 100);
        run("/tick sprint 1");
        assertEquals(NightState.BLOCKED, DaylightCycleManager.nightState);
        assertTrue(told.stream().anyMatch(m -> m.contains("Night speedup paused — 1 storm(s) active")), told.toString());
        assertEquals(100, advance(600));

        storm.dead = true;
        run("/tick sprint 2");
        assertEquals(NightState.ACTIVE, DaylightCycleManager.nightState);
    }

    private Set<String> snowColumn(int x) {
        return Set.copyOf(IntStream.range(0, 16)
                .mapToObj(z -> level.getBlockState(new BlockPos(x, 64, z)).toString()).toList());
    }

    private static String snow(int layers) {
        return "minecraft:snow[layers=" + layers + "]";
    }

    @Test
    void s11_slightRiskThawStripsTwoLayers_removesTheLastTwo_sparesColdBiomes() throws IOException {
        start(null);
        level.setBiomes(pos -> pos.getX() < 0 ? new Biome("snowy", 0.0f) : new Biome("plains", 0.8f));
        run("/pmwuao time set 5pm"); // the 22z peak of the day SLGT picks
        for (int z = 0; z < 16; z++) {
            run("/setblock 2 64 " + z + " minecraft:snow[layers=5]");
            run("/setblock 5 64 " + z + " minecraft:snow[layers=2]");
            run("/setblock -3 64 " + z + " minecraft:snow[layers=5]");
        }
        run("/tick sprint 90"); // no risk today: no thaw
        assertEquals(Set.of(snow(5)), snowColumn(2));
        assertEquals(Set.of(snow(2)), snowColumn(5));

        run("/outlook severe 1 SLGT");
        run("/tick sprint 180"); // a pass every 3 ticks: about one touch per column

        Set<String> five = snowColumn(2);
        assertTrue(Set.of(snow(5), snow(3), snow(1), "minecraft:air").containsAll(five)
                && (five.contains(snow(3)) || five.contains(snow(1))), five.toString());
        assertTrue(snowColumn(5).contains("minecraft:air"), snowColumn(5).toString());

        run("/tick sprint 3000");
        assertEquals(Set.of("minecraft:air"), snowColumn(2));
        assertEquals(Set.of("minecraft:air"), snowColumn(5));
        assertEquals(Set.of(snow(5)), snowColumn(-3));
    }

    /** How often PMWeather's fire block goes out on one random tick, over 20000 fresh fires. */
    private double fireOutRate() {
        BlockPos pos = new BlockPos(0, 64, 0);
        run("/setblock 0 64 0 pmweather:fire");
        BlockState fire = level.getBlockState(pos);
        RandomSource random = RandomSource.create(1);
        int out = 0;
        for (int i = 0; i < 20000; i++) {
            level.setBlock(pos, fire, 2);
            fire.getBlock().randomTick(fire, level, pos, random);
            if (level.getBlockState(pos).isAir()) out++;
        }
        return out / 20000.0;
    }

    @Test
    void s18_fireSpreadTierFollowsTheEventDay_slowWithoutOne() throws IOException {
        start(null);
        run("/tick sprint 20");
        double none = fireOutRate(); // SLOW: 40% snuffed, moisture at least 65 (air ~66% here)
        run("/outlook fire 1 FIRE_EXTM false"); // RH 0.08, 38 kt: VERY_FAST
        run("/tick sprint 20");
        double extreme = fireOutRate(); // never snuffed, moisture capped at 10
        run("/outlook winter 1 BLIZZARD false"); // RH 0.88: VERY_SLOW
        run("/tick sprint 20");
        double blizzard = fireOutRate(); // 95% snuffed, moisture at least 95

        assertTrue(none > 0.76 && none < 0.84, "no event day: " + none);
        assertTrue(extreme < 0.13, "FIRE_EXTM: " + extreme);
        assertTrue(blizzard > 0.996, "BLIZZARD: " + blizzard);
    }

    @Test
    void s20_undeadBurnOnlyInSeasonalDaylight_monstersSpawnBySeasonalNight() throws IOException {
        start(EXTENDED);
        run("/summon zombie 0 64 0");
        Mob zombie = level.getMobs().get(0);

        // Just after the seasonal sunset the sky is still bright, but the seasonal day is over.
        level.setDayTime(DaylightCycleManager.getSunsetTick() + 60);
        assertTrue(level.isDay());
        assertFalse(burns(zombie, 300));

        level.setDayTime(noon());
        assertTrue(burns(zombie, 400));
        assertEquals(1, level.getMobs().size(), "no monster spawns in the seasonal day");

        // The seasonal night begins while the sky is still too bright for vanilla's light check.
        level.setDayTime(DaylightCycleManager.getNightStartTick() + 10);
        run("/tick sprint 100");
        assertTrue(level.getMobs().size() > 1, "no monster spawned at seasonal nightfall");
    }

    /** Vanilla's sky angle at a dayTime. */
    private static float vanillaSky(long dayTime) {
        double d0 = dayTime / 24000.0 - 0.25;
        d0 -= Math.floor(d0);
        return (float) (d0 * 2.0 + 0.5 - Math.cos(d0 * Math.PI) / 2.0) / 3.0f;
    }

    @Test
    void s20_bedOnlyAtSeasonalNight_wakeAtSeasonalSunrise_skyFollowsTheProportions() throws IOException {
        start(EXTENDED);
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Sleeper"));
        level.players().add(player);
        BlockPos bed = new BlockPos(0, 64, 0);
        long sunrise = DaylightCycleManager.getSunriseTick();
        long nightfall = DaylightCycleManager.getNightStartTick();

        // Seasonal sunrise, sunset and nightfall show vanilla's 6:00, 18:00 and 19:00 sky.
        DimensionType sky = level.dimensionType();
        assertEquals(vanillaSky(0), sky.timeOfDay(sunrise), 1e-3f);
        assertEquals(vanillaSky(12000), sky.timeOfDay(DaylightCycleManager.getSunsetTick()), 1e-3f);
        assertEquals(vanillaSky(13000), sky.timeOfDay(nightfall), 1e-3f);

        // Late dusk: the sky is already dark, but the seasonal night has not begun.
        level.setDayTime(nightfall - 60);
        assertFalse(level.isDay());
        assertEquals(Optional.of(Player.BedSleepingProblem.NOT_POSSIBLE_NOW), player.startSleepInBed(bed).left());
        level.setDayTime(nightfall + 1000);
        assertTrue(player.startSleepInBed(bed).right().isPresent());
        run("/tick sprint 1");
        long woke = level.getDayTime();
        assertTrue(woke == sunrise || woke == sunrise + 1, "woke at " + woke + ", sunrise " + sunrise);
    }

    @Test
    void fixedTimeAndSkylessDimensionsAreLeftToVanilla() throws IOException {
        start(EXTENDED);
        DimensionType fixedMidnight = new DimensionType(OptionalLong.of(18000), true, 0, new UniformInt(0, 7));
        assertEquals(0.5f, fixedMidnight.timeOfDay(noon()));

        ServerLevel cave = new ServerLevel(server, ResourceKey.create(
                ResourceLocation.fromNamespaceAndPath("minecraft", "dimension"),
                ResourceLocation.fromNamespaceAndPath("pmwuao", "cave")),
                new DimensionType(OptionalLong.empty(), false, 15, new UniformInt(0, 7)));
        cave.setDayTime(noon());
        Zombie zombie = new Zombie(cave);
        zombie.setPos(0.5, 64, 0.5);
        for (int i = 0; i < 400; i++) zombie.tick();
        assertFalse(zombie.isOnFire());
    }
}
