// Stand-in for Blaze3D's VertexConsumer: starts a vertex at a position, then sets its colour,
// texture and light coordinates.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setUv(float u, float v);

    /** Light coordinates: block light and sky light. */
    VertexConsumer setUv2(int u, int v);

    default VertexConsumer addVertex(Vector3f pos) { return addVertex(pos.x(), pos.y(), pos.z()); }

    /** A packed light value: block light in the low 16 bits, sky light in the high 16. */
    default VertexConsumer setLight(int packedLight) { return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF); }
}
