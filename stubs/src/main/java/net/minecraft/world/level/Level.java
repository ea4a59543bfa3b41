// Stand-in for Minecraft's Level: a dimension with its clock, blocks and biomes. Blocks are kept in a
// map (air where none is set); the surface is the highest non-air block.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceLocation.fromNamespaceAndPath("minecraft", "dimension"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    protected long dayTime;
    protected long gameTime;
    protected final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private Function<BlockPos, Biome> biomes = pos -> new Biome("plains", 0.8f);

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    public boolean isClientSide() { return clientSide; }

    public long getDayTime() { return dayTime; }

    public long getGameTime() { return gameTime; }

    public void setDayTime(long time) { dayTime = time; }

    public int getSeaLevel() { return 63; }

    public int getMinBuildHeight() { return -64; }

    public int getMaxBuildHeight() { return 320; }

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return blocks.remove(pos) != null;
    }

    /**
     * The position just above the highest block of the column (or the world bottom). Snow layers
     * don't block motion, so the motion-blocking maps stop below them.
     */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        boolean motion = type == Heightmap.Types.MOTION_BLOCKING || type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        int top = getMinBuildHeight();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (motion && e.getValue().getBlock() instanceof SnowLayerBlock) continue;
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() + 1 > top) top = p.getY() + 1;
        }
        return new BlockPos(pos.getX(), top, pos.getZ());
    }

    public Holder<Biome> getBiome(BlockPos pos) { return Holder.direct(biomes.apply(pos)); }

    public void setBiomes(Function<BlockPos, Biome> biomes) { this.biomes = biomes; }
}
