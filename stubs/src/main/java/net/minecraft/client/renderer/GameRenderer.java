// Stand-in for Minecraft's GameRenderer: the main camera, the light map, and the shaders callers
// pick for their draws.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance PARTICLE = new ShaderInstance("particle");

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) { }

    public Camera getMainCamera() { return mainCamera; }

    public LightTexture lightTexture() { return lightTexture; }

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }

    public static ShaderInstance getParticleShader() { return PARTICLE; }
}
