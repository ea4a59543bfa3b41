// Stand-in for Blaze3D's BufferUploader: "draws" built vertices with the current shader, which
// here means recording the draw (vertex count, largest alpha, mode, format, shader, blend and depth
// state, and the textures it samples: unit 0 for formats with texture coordinates, the light map on
// unit 2 for formats with light coordinates) in the frame record.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.main.FrameRecord;
import net.minecraft.client.renderer.ShaderInstance;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) throw new IllegalStateException("No shader set for draw");
        MeshData.DrawState state = mesh.drawState();
        FrameRecord.record(new FrameRecord.Draw(FrameRecord.currentPass(), shader.getName(),
            state.format().contains(VertexFormat.Element.UV0) ? RenderSystem.getShaderTexture(0) : null,
            state.format().contains(VertexFormat.Element.UV2) && RenderSystem.getShaderTexture(2) != null,
            state.mode(), state.format().getName(), state.vertexCount(), mesh.maxAlpha(),
            RenderSystem.isBlendEnabled(), RenderSystem.isDepthMaskEnabled()));
        mesh.close();
    }
}
