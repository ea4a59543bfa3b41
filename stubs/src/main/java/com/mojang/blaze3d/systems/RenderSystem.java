// Stand-in for Blaze3D's RenderSystem: the render state the callers set (shader, bound textures,
// blend, depth writes, fog). Nothing reaches a GPU; BufferUploader reads this state for each draw
// it records, and the state no draw record shows (blend function, depth test, culling, the
// model-view matrix) is accepted and dropped.
package com.mojang.blaze3d.systems;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4fStack;

import java.util.function.Supplier;

public class RenderSystem {
    private static final ResourceLocation[] shaderTextures = new ResourceLocation[12];
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static ShaderInstance shader;
    private static boolean blend;
    private static boolean depthMask = true;
    private static float fogStart;
    private static float fogEnd = 1.0f;
    private static final float[] fogColor = {0.0f, 0.0f, 0.0f, 1.0f};

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }

    public static ShaderInstance getShader() { return shader; }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        if (unit >= 0 && unit < shaderTextures.length) shaderTextures[unit] = texture;
    }

    /** The texture bound to a unit, or null. */
    public static ResourceLocation getShaderTexture(int unit) {
        return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : null;
    }

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    public static boolean isBlendEnabled() { return blend; }

    public static void defaultBlendFunc() { }

    public static void enableDepthTest() { }

    public static void depthMask(boolean write) { depthMask = write; }

    public static boolean isDepthMaskEnabled() { return depthMask; }

    public static void enableCull() { }

    public static void disableCull() { }

    /** The stack callers push their model-view transforms on. */
    public static Matrix4fStack getModelViewStack() { return modelViewStack; }

    public static void applyModelViewMatrix() { }

    public static void setShaderFogStart(float start) { fogStart = start; }

    public static float getShaderFogStart() { return fogStart; }

    public static void setShaderFogEnd(float end) { fogEnd = end; }

    public static float getShaderFogEnd() { return fogEnd; }

    public static void setShaderFogColor(float red, float green, float blue) {
        fogColor[0] = red;
        fogColor[1] = green;
        fogColor[2] = blue;
    }

    /** A copy of the fog colour: red, green, blue, alpha. */
    public static float[] getShaderFogColor() { return fogColor.clone(); }
}
