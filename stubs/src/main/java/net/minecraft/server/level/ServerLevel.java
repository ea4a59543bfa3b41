// Stand-in for Minecraft's ServerLevel: a level on the server that ticks its clock and holds players.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.dimension.DimensionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final RandomSource random = RandomSource.create();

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

    /** One game tick: when every player sleeps the night is skipped to morning, then the clock advances. */
    public void tick(BooleanSupplier hasTimeLeft) {
        if (!players.isEmpty() && players.stream().allMatch(ServerPlayer::isSleeping)) {
            long next = getDayTime() + 24000L;
            setDayTime(next - next % 24000L);
            players.forEach(ServerPlayer::stopSleeping);
        }
        tickTime();
        randomTicks();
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
