// Stand-in for Minecraft's Level: a dimension with its clock, blocks and biomes. Blocks are kept in a
// map (air where none is set); the surface is the highest non-air block.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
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
    public final boolean isClientSide;
    protected long dayTime;
    protected long gameTime;
    protected final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private Function<BlockPos, Biome> biomes = pos -> new Biome("plains", 0.8f);

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    public boolean isClientSide() { return isClientSide; }

    /** The server this level runs on; null on a client. */
    public net.minecraft.server.MinecraftServer getServer() { return null; }

    public long getDayTime() { return dayTime; }

    public long getGameTime() { return gameTime; }

    public void setDayTime(long time) { dayTime = time; }

    public int getSeaLevel() { return 63; }

    public int getMinBuildHeight() { return -64; }

    public int getMaxBuildHeight() { return 320; }

    /** A set block, or the flat ground: grass at sea level, stone below it, air above. */
    public BlockState getBlockState(BlockPos pos) {
        BlockState set = blocks.get(pos);
        if (set != null) return set;
        Block ground = pos.getY() == getSeaLevel() ? Blocks.GRASS_BLOCK : pos.getY() < getSeaLevel() ? Blocks.STONE : Blocks.AIR;
        return ground.defaultBlockState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos, state);
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * The position just above the highest non-air block of the column. Snow layers don't block
     * motion, so the motion-blocking maps stop below them.
     */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        boolean motion = type == Heightmap.Types.MOTION_BLOCKING || type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        int y = getSeaLevel();
        for (BlockPos p : blocks.keySet()) {
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ()) y = Math.max(y, p.getY());
        }
        for (; y >= getMinBuildHeight(); y--) {
            BlockState state = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!state.isAir() && !(motion && state.getBlock() instanceof SnowLayerBlock)) break;
        }
        return new BlockPos(pos.getX(), y + 1, pos.getZ());
    }

    /** Open sky above a position: only air higher up in the column. */
    public boolean canSeeSky(BlockPos pos) {
        return getHeightmapPos(Heightmap.Types.WORLD_SURFACE, pos).getY() <= pos.getY();
    }

    /** Sky light is 15 under open sky where the dimension has one, else 0; no block gives light. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY && dimensionType.hasSkyLight() && canSeeSky(pos) ? 15 : 0;
    }

    /** How far the sky is darkened (0 to 11) by the sun's angle at this dayTime. */
    public int getSkyDarken() {
        double sun = Math.cos(dimensionType.timeOfDay(dayTime) * Math.PI * 2) * 2 + 0.5;
        return (int) ((1.0 - Math.max(0.0, Math.min(1.0, sun))) * 11.0);
    }

    /** It is day while the sky is darkened by less than 4 and time is not fixed. */
    public boolean isDay() { return !dimensionType.hasFixedTime() && getSkyDarken() < 4; }

    /** The light at a position with the sky dimmed by the time of day. */
    public int getRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.BLOCK, pos), getBrightness(LightLayer.SKY, pos) - getSkyDarken());
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public java.util.Collection<BlockEntity> getBlockEntities() { return blockEntities.values(); }

    public void setBlockEntity(BlockEntity entity) {
        entity.setLevel(this);
        blockEntities.put(entity.getBlockPos(), entity);
    }

    public Holder<Biome> getBiome(BlockPos pos) { return Holder.direct(biomes.apply(pos)); }

    public void setBiomes(Function<BlockPos, Biome> biomes) { this.biomes = biomes; }

    /** The height of the column's surface of that kind: the Y just above its highest block. */
    public int getHeight(Heightmap.Types type, int x, int z) { return getHeightmapPos(type, new BlockPos(x, 0, z)).getY(); }
}
