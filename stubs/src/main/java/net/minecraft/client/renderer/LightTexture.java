// Stand-in for Minecraft's LightTexture: the light map, bound to texture unit 2 while the light
// layer is on, and the packing of block and sky light into one int.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.resources.ResourceLocation;

public class LightTexture {
    public static final ResourceLocation LIGHT_MAP = ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/light_map_1");

    public void turnOnLightLayer() { RenderSystem.setShaderTexture(2, LIGHT_MAP); }

    public void turnOffLightLayer() { RenderSystem.setShaderTexture(2, null); }

    /** Block light (0-15) and sky light (0-15) as light-map coordinates in one int. */
    public static int pack(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }
}
