// Stand-in for PMWeather's ChunkMapMixinInterface: what PMWeather adds to the server's ChunkMap.
package dev.protomanly.pmweather.interfaces;

import net.minecraft.server.level.ChunkHolder;

public interface ChunkMapMixinInterface {
    Iterable<ChunkHolder> PMWGetLoadedChunks();
}
