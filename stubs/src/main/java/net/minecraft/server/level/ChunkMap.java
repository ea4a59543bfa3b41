// Stand-in for Minecraft's ChunkMap: the loaded chunks are those within LOAD_RADIUS chunks of the
// spawn point and of each player. Implements PMWeather's accessor as PMWeather's mixin makes it do.
package net.minecraft.server.level;

import dev.protomanly.pmweather.interfaces.ChunkMapMixinInterface;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import java.util.LinkedHashSet;
import java.util.Set;

public class ChunkMap implements ChunkMapMixinInterface {
    public static final int LOAD_RADIUS = 2;

    private final ServerLevel level;

    public ChunkMap(ServerLevel level) { this.level = level; }

    @Override
    public Iterable<ChunkHolder> PMWGetLoadedChunks() {
        Set<ChunkPos> loaded = new LinkedHashSet<>();
        addAround(loaded, new ChunkPos(0, 0));
        for (ServerPlayer p : level.players()) addAround(loaded, new ChunkPos(p.blockPosition()));
        return loaded.stream().map(cp -> new ChunkHolder(new LevelChunk(level, cp))).toList();
    }

    private static void addAround(Set<ChunkPos> out, ChunkPos c) {
        for (int dx = -LOAD_RADIUS; dx <= LOAD_RADIUS; dx++) {
            for (int dz = -LOAD_RADIUS; dz <= LOAD_RADIUS; dz++) out.add(new ChunkPos(c.x + dx, c.z + dz));
        }
    }
}
