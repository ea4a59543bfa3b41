// Stand-in for Minecraft's ChunkHolder: a loaded chunk that is ticking.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkHolder {
    private final LevelChunk chunk;

    public ChunkHolder(LevelChunk chunk) { this.chunk = chunk; }

    public LevelChunk getTickingChunk() { return chunk; }
}
