// Stand-in for Minecraft's MultiBufferSource: where block-entity renderers may batch their vertices.
// The renderers here draw through Tesselator and BufferUploader directly, so it hands out nothing.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
