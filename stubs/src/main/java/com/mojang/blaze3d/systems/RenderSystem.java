// Stand-in for Blaze3D's RenderSystem: the render state the callers set (shader, bound textures,
// blend, depth, cull, model-view matrix, fog). Nothing reaches a GPU; BufferUploader reads this
// state for each draw it records.
package com.mojang.blaze3d.systems;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import java.util.function.Supplier;

public class RenderSystem {
    private static final ResourceLocation[] shaderTextures = new ResourceLocation[12];
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static ShaderInstance shader;
    private static boolean blend;
    private static boolean depthTest;
    private static boolean depthMask = true;
    private static boolean cull = true;
    private static String blendFunc = "SRC_ALPHA, ONE_MINUS_SRC_ALPHA";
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

    public static void defaultBlendFunc() { blendFunc = "SRC_ALPHA, ONE_MINUS_SRC_ALPHA"; }

    public static String getBlendFunc() { return blendFunc; }

    public static void enableDepthTest() { depthTest = true; }

    public static void disableDepthTest() { depthTest = false; }

    public static boolean isDepthTestEnabled() { return depthTest; }

    public static void depthMask(boolean write) { depthMask = write; }

    public static boolean isDepthMaskEnabled() { return depthMask; }

    public static void enableCull() { cull = true; }

    public static void disableCull() { cull = false; }

    public static boolean isCullEnabled() { return cull; }

    /** The stack callers push their model-view transforms on; applyModelViewMatrix makes it current. */
    public static Matrix4fStack getModelViewStack() { return modelViewStack; }

    public static void applyModelViewMatrix() { modelViewMatrix.set(modelViewStack); }

    /** A copy of the model-view matrix last applied. */
    public static Matrix4f getModelViewMatrix() { return new Matrix4f(modelViewMatrix); }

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
