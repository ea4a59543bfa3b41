package dev.cynotro.ao.outlook.regime;

import dev.cynotro.ao.PMWUAtmosphericOverhaul;
import dev.cynotro.ao.daylight.DaylightCycleManager;
import dev.cynotro.ao.outlook.OutlookManager;
import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.protomanly.pmweather.interfaces.ChunkMapMixinInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Gradual thaw of surface snow. When today's outlook is at SLGT or above
 * and the world time is close enough to the outlook peak, a server-side
 * tick strips snow layers in randomly chosen loaded overworld chunks.
 *
 * <p><b>Gating:</b> today's severe category must be at least SLGT. If a
 * peak time is known ({@link ServerSoundingManager#getPeakDayTime()} is
 * non-negative), the thaw only runs within
 * {@link #THAW_START_BEFORE_PEAK} ticks of it.</p>
 *
 * <p><b>Mechanism:</b> each pass snapshots the loaded chunks, picks up to
 * {@link #CHUNKS_PER_PASS} of them at random and makes
 * {@link #ATTEMPTS_PER_CHUNK} attempts in each. A surface snow layer is
 * thinned or removed only where the biome is not cold enough to snow.</p>
 */
public final class WinterEventEffects {

    /** Snow layers stripped per touched block; at or below this count the
     *  snow block is removed entirely. */
    private static final int LAYERS_PER_TOUCH = 2;

    /** Base ticks between thaw passes before daylight scaling. */
    private static final int TICKS_PER_PASS_BASE = 20;

    /** Maximum tick distance from the outlook peak at which the thaw runs. */
    private static final long THAW_START_BEFORE_PEAK = 6000L;

    /** Ticks between passes, scaled by the current daylight multiplier. */
    private static int effectiveTicksPerPass() {
        // Clamped to at least 1 so a zero or negative multiplier cannot stop passes. With integer
        // division, a multiplier of 6 gives 20 ticks, 3 gives 10 and 1 gives 3; the outer max
        // keeps the interval at least one tick.
        int multiplier = Math.max(1, DaylightCycleManager.getMultiplier());
        return Math.max(1, TICKS_PER_PASS_BASE * multiplier / 6);
    }

    /** Candidate positions tried per chunk per pass. */
    private static final int ATTEMPTS_PER_CHUNK = 6;

    /** Ceiling on chunks visited per pass even if more are loaded. */
    private static final int CHUNKS_PER_PASS = 32;

    private WinterEventEffects() {}

    private static int tickCounter = 0;

    /** Reusable snapshot buffer, cleared at the start of each pass. */
    private static final List<ChunkPos> LOADED_CHUNK_SCRATCH = new ArrayList<>();

    public static void onServerTick(MinecraftServer server) {
        if (server == null) return;
        tickCounter++;
        // The interval is recomputed every tick, so a multiplier change applies at once. The
        // counter resets before the gates below, so a pass they reject still waits a full interval
        // before the next try.
        if (tickCounter < effectiveTicksPerPass()) return;
        tickCounter = 0;

        // Outlook gate — only melt when today's outlook is SLGT or higher.
        RegimePlan plan = OutlookManager.getPlan();
        RegimeDay today = plan.slot(0);
        if (today.severeFinal.ordinal() < OutlookManager.RiskCategory.SLGT.ordinal()) {
            return;
        }

        // Peak gate — when a peak time is known, only run close to it.
        long peak = ServerSoundingManager.getPeakDayTime();
        // A negative peak means none is known; the thaw then runs at any time once the category
        // gate passes.
        if (peak >= 0) {
            long dist = ServerSoundingManager.tickDistance(
                    ServerSoundingManager.getServerDayTime(), peak);
            if (dist > THAW_START_BEFORE_PEAK) return;
        }

        ServerLevel overworld = server.overworld();
        if (overworld == null) return;

        List<ChunkPos> loaded = snapshotLoadedChunks(overworld);
        if (loaded.isEmpty()) return;

        // Visit at most CHUNKS_PER_PASS randomly chosen loaded chunks
        // (picked with replacement).
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // With fewer than CHUNKS_PER_PASS loaded chunks, visits are capped at the loaded count.
        // Because picks repeat, one chunk can take several visits and others none. At most 32 × 6
        // = 192 positions are tried per pass.
        int passes = Math.min(CHUNKS_PER_PASS, loaded.size());
        for (int i = 0; i < passes; i++) {
            ChunkPos cp = loaded.get(rng.nextInt(loaded.size()));
            for (int attempt = 0; attempt < ATTEMPTS_PER_CHUNK; attempt++) {
                tryThawInChunk(overworld, cp);
            }
        }
    }

    private static void tryThawInChunk(ServerLevel level, ChunkPos cp) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // Shifting by 4 gives the chunk's lowest block coordinate, so x and z land on one of its
        // 16 columns.
        int x = (cp.x << 4) + rng.nextInt(16);
        int z = (cp.z << 4) + rng.nextInt(16);

        BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(x, 0, z));
        BlockState state = level.getBlockState(surface);
        if (!(state.getBlock() instanceof SnowLayerBlock)) return;

        // Leave snow alone where the biome is cold enough to snow.
        if (level.getBiome(surface).value().coldEnoughToSnow(surface)) return;

        // Strip LAYERS_PER_TOUCH layers, or remove the block if that many
        // or fewer remain.
        try {
            int layers = state.getValue(SnowLayerBlock.LAYERS);
            // LAYERS runs 1 to 8: a block of 5 layers becomes 3, while one of 2 or 1 layers is
            // removed.
            if (layers > LAYERS_PER_TOUCH) {
                level.setBlock(surface, state.setValue(SnowLayerBlock.LAYERS,
                        layers - LAYERS_PER_TOUCH), Block.UPDATE_CLIENTS);
            } else {
                level.removeBlock(surface, false);
            }
        } catch (Throwable t) {
            // A failure on one block is only logged at debug; the remaining attempts in the pass
            // still run.
            PMWUAtmosphericOverhaul.LOGGER.debug("[THAW] Strip skipped: {}", t.getMessage());
        }
    }

    /** Snapshots the currently ticking chunk positions into the scratch
     *  buffer and returns the shared buffer. */
    private static List<ChunkPos> snapshotLoadedChunks(ServerLevel level) {
        // The buffer is shared: the returned list is valid only until the next call and must not
        // be kept. If the walk fails, whatever was gathered before the failure is returned,
        // possibly empty, which the tick treats as nothing to thaw.
        LOADED_CHUNK_SCRATCH.clear();
        try {
            ChunkMapMixinInterface accessor =
                    (ChunkMapMixinInterface) level.getChunkSource().chunkMap;
            for (ChunkHolder holder : accessor.PMWGetLoadedChunks()) {
                // Null for chunks that are not ticking yet; skip those.
                LevelChunk chunk = holder.getTickingChunk();
                if (chunk == null) continue;
                LOADED_CHUNK_SCRATCH.add(chunk.getPos());
            }
        } catch (Throwable t) {
            PMWUAtmosphericOverhaul.LOGGER.debug("[THAW] Loaded-chunks snapshot failed: {}", t.getMessage());
        }
        return LOADED_CHUNK_SCRATCH;
    }
}
