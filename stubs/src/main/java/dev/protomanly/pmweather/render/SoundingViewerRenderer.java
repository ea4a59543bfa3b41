// Stand-in for PMWeather's SoundingViewerRenderer: the viewer's own screen, a placeholder plot: a
// dark panel with a frame, and when the connected weather platform holds a sounding, a bar as tall
// as that sounding's convective risk. Drawn through BufferUploader.
package dev.protomanly.pmweather.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import dev.protomanly.pmweather.block.entity.SoundingViewerBlockEntity;
import dev.protomanly.pmweather.block.entity.WeatherPlatformBlockEntity;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public class SoundingViewerRenderer<T extends BlockEntity> {
    /** Vertices the last render drew. */
    public static int lastVertices;

    public void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, int overlayLight) {
        lastVertices = 0;
        if (!(blockEntity instanceof SoundingViewerBlockEntity viewer)) return;
        float risk = -1.0f;
        if (viewer.isConnected && viewer.connectedTo != null && blockEntity.getLevel() != null
                && blockEntity.getLevel().getBlockEntity(viewer.connectedTo) instanceof WeatherPlatformBlockEntity platform
                && platform.sounding != null) {
            risk = platform.sounding.getRisk(0);
        }

        RenderSystem.enableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Tesselator tesselator = Tesselator.getInstance();

        // Panel on the block's south face, just outside it.
        BufferBuilder panel = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        quad(panel, 0.05f, 0.05f, 0.95f, 0.95f, 1.01f, 0.05f, 0.05f, 0.1f);
        if (risk >= 0.0f) {
            quad(panel, 0.8f, 0.1f, 0.9f, 0.1f + 0.8f * Math.min(1.0f, risk), 1.02f, 1.0f, 0.3f, 0.2f);
        }
        draw(panel.build());

        BufferBuilder frame = tesselator.begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);
        float[][] corners = {{0.05f, 0.05f}, {0.95f, 0.05f}, {0.95f, 0.95f}, {0.05f, 0.95f}};
        for (int k = 0; k < 4; k++) {
            float[] a = corners[k];
            float[] b = corners[(k + 1) % 4];
            frame.addVertex(a[0], a[1], 1.015f).setColor(0.7f, 0.7f, 0.7f, 1.0f);
            frame.addVertex(b[0], b[1], 1.015f).setColor(0.7f, 0.7f, 0.7f, 1.0f);
        }
        draw(frame.build());
    }

    private static void quad(BufferBuilder b, float x0, float y0, float x1, float y1, float z, float r, float g, float bl) {
        b.addVertex(x0, y1, z).setColor(r, g, bl, 1.0f);
        b.addVertex(x0, y0, z).setColor(r, g, bl, 1.0f);
        b.addVertex(x1, y0, z).setColor(r, g, bl, 1.0f);
        b.addVertex(x1, y1, z).setColor(r, g, bl, 1.0f);
    }

    private static void draw(MeshData mesh) {
        if (mesh == null) return;
        lastVertices += mesh.drawState().vertexCount();
        BufferUploader.drawWithShader(mesh);
    }
}
