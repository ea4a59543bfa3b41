// Stand-in for PMWeather's RadarRenderer: the radar's screen on top of its block, a grid of cells
// around the radar each coloured by the reflectivity there: light returns from cloud, and each
// supercell's own return. One quad per cell with any return, drawn through BufferUploader.
package dev.protomanly.pmweather.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import dev.protomanly.pmweather.block.entity.RadarBlockEntity;
import dev.protomanly.pmweather.event.GameBusClientEvents;
import dev.protomanly.pmweather.weather.Clouds;
import dev.protomanly.pmweather.weather.Storm;
import dev.protomanly.pmweather.weather.WeatherHandler;
import dev.protomanly.pmweather.weather.storms.Supercell;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector2f;

public class RadarRenderer {
    /** Cells each side of the radar, and blocks per cell. */
    public static final int RANGE_CELLS = 8;
    public static final float CELL_BLOCKS = 128.0f;
    /** Reflectivity of the densest cloud; cells below MIN_DBZ are left out. */
    public static final float CLOUD_MAX_DBZ = 30.0f;
    public static final float MIN_DBZ = 5.0f;

    /** What the last render drew: cells shown, and the strongest cloud and storm returns. */
    public static int lastCells;
    public static float lastMaxCloudDbz;
    public static float lastMaxStormDbz;

    public void render(RadarBlockEntity radar, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, int packedOverlay) {
        WeatherHandler handler = GameBusClientEvents.weatherHandler;
        lastCells = 0;
        lastMaxCloudDbz = 0.0f;
        lastMaxStormDbz = 0.0f;
        if (handler == null) return;
        BlockPos pos = radar.getBlockPos();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Vector2f sample = new Vector2f();
        float cell = 1.0f / (2 * RANGE_CELLS + 1);
        for (int i = -RANGE_CELLS; i <= RANGE_CELLS; i++) {
            for (int j = -RANGE_CELLS; j <= RANGE_CELLS; j++) {
                float wx = pos.getX() + 0.5f + i * CELL_BLOCKS;
                float wz = pos.getZ() + 0.5f + j * CELL_BLOCKS;
                sample.set(wx, wz);
                float cloudDbz = Clouds.getCloudDensity(handler, sample, partialTicks) * CLOUD_MAX_DBZ;
                float stormDbz = 0.0f;
                Vec3 gridPos = new Vec3(wx, pos.getY(), wz);
                for (Storm storm : handler.getStorms()) {
                    if (storm instanceof Supercell supercell) {
                        stormDbz = Math.max(stormDbz, supercell.getRadarReflectivityReturn(radar, gridPos));
                    }
                }
                lastMaxCloudDbz = Math.max(lastMaxCloudDbz, cloudDbz);
                lastMaxStormDbz = Math.max(lastMaxStormDbz, stormDbz);
                float dbz = Math.max(cloudDbz, stormDbz);
                if (dbz < MIN_DBZ) continue;
                // Screen spans 0..1 over the block top; green through yellow to red as dBZ rises.
                float x0 = (i + RANGE_CELLS) * cell;
                float z0 = (j + RANGE_CELLS) * cell;
                float t = Math.min(1.0f, dbz / 65.0f);
                float r = Math.min(1.0f, t * 2.0f);
                float g = Math.min(1.0f, 2.0f - t * 2.0f);
                builder.addVertex(x0, 1.01f, z0).setColor(r, g, 0.0f, 0.8f);
                builder.addVertex(x0, 1.01f, z0 + cell).setColor(r, g, 0.0f, 0.8f);
                builder.addVertex(x0 + cell, 1.01f, z0 + cell).setColor(r, g, 0.0f, 0.8f);
                builder.addVertex(x0 + cell, 1.01f, z0).setColor(r, g, 0.0f, 0.8f);
                lastCells++;
            }
        }
        MeshData mesh = builder.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
        RenderSystem.disableBlend();
    }
}
