// Stand-in for Blaze3D's VertexFormat: a named list of the elements each vertex carries, and the
// primitive modes vertices are drawn in.
package com.mojang.blaze3d.vertex;

import java.util.EnumSet;
import java.util.Set;

public final class VertexFormat {
    /** What a vertex can carry: position, colour, texture coordinates (UV0) and light coordinates (UV2). */
    public enum Element { POSITION, COLOR, UV0, UV2 }

    private final String name;
    private final Set<Element> elements;

    VertexFormat(String name, Element... elements) {
        this.name = name;
        this.elements = EnumSet.noneOf(Element.class);
        for (Element e : elements) this.elements.add(e);
    }

    public boolean contains(Element e) { return elements.contains(e); }

    public Set<Element> getElements() { return EnumSet.copyOf(elements); }

    public String getName() { return name; }

    @Override public String toString() { return name; }

    public enum Mode {
        /** Every two vertices make one line segment. */
        DEBUG_LINES(2, 2),
        /** The first vertex and each following pair make a triangle. */
        TRIANGLE_FAN(3, 1),
        /** Every four vertices make one quad. */
        QUADS(4, 4);

        /** Vertices in the first primitive, and vertices each further primitive adds. */
        public final int primitiveLength;
        public final int primitiveStride;

        Mode(int primitiveLength, int primitiveStride) {
            this.primitiveLength = primitiveLength;
            this.primitiveStride = primitiveStride;
        }

        /** How many primitives this many vertices make. */
        public int primitiveCount(int vertices) {
            return vertices < primitiveLength ? 0 : (vertices - primitiveLength) / primitiveStride + 1;
        }
    }
}
