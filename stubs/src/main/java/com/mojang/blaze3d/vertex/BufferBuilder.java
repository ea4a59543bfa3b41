// Stand-in for Blaze3D's BufferBuilder: collects vertices for one draw in a mode and format. Each
// vertex must get every element of the format before the next starts or the buffer is built;
// elements the format does not have are ignored. build() gives null when nothing was added. The
// largest colour alpha set is kept with the vertices.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.vertex.VertexFormat.Element;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private float[] positions = new float[3 * 64];
    private int vertices;
    private float maxAlpha;
    private final Set<Element> pending = EnumSet.noneOf(Element.class);
    private boolean building = true;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        endLastVertex();
        if (positions.length < (vertices + 1) * 3) positions = Arrays.copyOf(positions, positions.length * 2);
        positions[vertices * 3] = x;
        positions[vertices * 3 + 1] = y;
        positions[vertices * 3 + 2] = z;
        vertices++;
        pending.addAll(format.getElements());
        pending.remove(Element.POSITION);
        return this;
    }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        maxAlpha = Math.max(maxAlpha, alpha);
        return set(Element.COLOR);
    }

    @Override
    public VertexConsumer setUv(float u, float v) { return set(Element.UV0); }

    @Override
    public VertexConsumer setUv2(int u, int v) { return set(Element.UV2); }

    private VertexConsumer set(Element e) {
        ensureBuilding();
        if (vertices == 0) throw new IllegalStateException("Not building a vertex");
        pending.remove(e);
        return this;
    }

    private void ensureBuilding() {
        if (!building) throw new IllegalStateException("Not building!");
    }

    private void endLastVertex() {
        if (vertices > 0 && !pending.isEmpty()) {
            throw new IllegalStateException("Missing elements in vertex: " + pending);
        }
    }

    /** The vertices as mesh data, or null when none was added; the builder can't be used after. */
    public MeshData build() {
        ensureBuilding();
        endLastVertex();
        building = false;
        if (vertices == 0) return null;
        return new MeshData(new MeshData.DrawState(format, vertices, mode), Arrays.copyOf(positions, vertices * 3), maxAlpha);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
