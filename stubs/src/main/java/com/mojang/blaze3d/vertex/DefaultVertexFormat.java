// Stand-in for Blaze3D's DefaultVertexFormat: the vertex formats the callers draw with.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.vertex.VertexFormat.Element;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR =
        new VertexFormat("POSITION_COLOR", Element.POSITION, Element.COLOR);
    public static final VertexFormat PARTICLE =
        new VertexFormat("PARTICLE", Element.POSITION, Element.UV0, Element.COLOR, Element.UV2);
}
