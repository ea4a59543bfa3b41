// Stand-in for Minecraft's ServerLevel: a level on the server that ticks its clock and holds players.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final int MONSTER_CAP = 8;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private final List<Mob> mobs = new CopyOnWriteArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override public MinecraftServer getServer() { return server; }

    @Override public ServerLevel getLevel() { return this; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public List<ServerPlayer> players() { return players; }

    public void setGameTime(long time) { gameTime = time; }

    public List<Mob> getMobs() { return mobs; }

    public void addFreshEntity(Mob mob) { mobs.add(mob); }

    /** One game tick: when every player sleeps the night is skipped to morning, then the clock advances. */
    public void tick(BooleanSupplier hasTimeLeft) {
        if (!players.isEmpty() && players.stream().allMatch(ServerPlayer::isSleeping)) {
            long next = getDayTime() + 24000L;
            setDayTime(next - next % 24000L);
            players.forEach(ServerPlayer::stopSleeping);
        }
        tickTime();
        randomTicks();
        if (gameTime % 20 == 0) spawnMonster();
        mobs.forEach(Mob::tick);
    }

    /**
     * Natural spawning: once a second a zombie may appear on the surface 24 to 48 blocks from a
     * player (or the spawn point), where it is dark enough, up to MONSTER_CAP monsters.
     */
    private void spawnMonster() {
        if (mobs.stream().filter(m -> m instanceof Monster).count() >= MONSTER_CAP) return;
        BlockPos center = players.isEmpty() ? BlockPos.ZERO : players.get(random.nextInt(players.size())).blockPosition();
        double angle = random.nextDouble() * Math.PI * 2;
        int dist = 24 + random.nextInt(25);
        BlockPos column = center.offset((int) (Math.cos(angle) * dist), 0, (int) (Math.sin(angle) * dist));
        BlockPos pos = getHeightmapPos(Heightmap.Types.WORLD_SURFACE, column);
        if (!Monster.isDarkEnoughToSpawn(this, pos, random)) return;
        Zombie zombie = new Zombie(this);
        zombie.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        addFreshEntity(zombie);
        System.out.println("[World] " + zombie.describe() + " spawned at " + pos.toShortString());
    }

    /** Each block in a loaded chunk gets a random tick with a chance of 3 in 4096 per tick. */
    private void randomTicks() {
        Set<ChunkPos> loaded = new HashSet<>();
        for (ChunkHolder h : chunkSource.chunkMap.PMWGetLoadedChunks()) loaded.add(h.getTickingChunk().getPos());
        for (var e : List.copyOf(blocks.entrySet())) {
            if (random.nextInt(4096) < 3 && loaded.contains(new ChunkPos(e.getKey()))) {
                e.getValue().getBlock().randomTick(e.getValue(), this, e.getKey(), random);
            }
        }
    }

    /** Game time and day time each advance one tick. */
    protected void tickTime() {
        gameTime++;
        setDayTime(dayTime + 1);
    }
}
