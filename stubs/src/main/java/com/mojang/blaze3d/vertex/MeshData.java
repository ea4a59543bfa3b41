// Stand-in for Blaze3D's MeshData: the vertices one BufferBuilder built, ready to upload.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final DrawState drawState;
    private final float[] positions;
    private final float maxAlpha;

    MeshData(DrawState drawState, float[] positions, float maxAlpha) {
        this.drawState = drawState;
        this.positions = positions;
        this.maxAlpha = maxAlpha;
    }

    public DrawState drawState() { return drawState; }

    /** The x, y, z of each vertex in turn. */
    public float[] positions() { return positions.clone(); }

    /** The largest colour alpha of the vertices (0 without colours). */
    public float maxAlpha() { return maxAlpha; }

    @Override public void close() { }

    public record DrawState(VertexFormat format, int vertexCount, VertexFormat.Mode mode) {
    }
}
