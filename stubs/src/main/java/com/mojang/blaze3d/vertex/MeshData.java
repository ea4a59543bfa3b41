// Stand-in for Blaze3D's MeshData: the vertices one BufferBuilder built, ready to upload.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final DrawState drawState;
    private final float[] positions;

    MeshData(DrawState drawState, float[] positions) {
        this.drawState = drawState;
        this.positions = positions;
    }

    public DrawState drawState() { return drawState; }

    /** The x, y, z of each vertex in turn. */
    public float[] positions() { return positions.clone(); }

    @Override public void close() { }

    public record DrawState(VertexFormat format, int vertexCount, VertexFormat.Mode mode) {
    }
}
