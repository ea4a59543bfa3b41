// Stand-in for Minecraft's FogRenderer: each frame's fog colour (the sky's, by time of day) and fog
// planes (by render distance), both offered to mods through NeoForge's ViewportEvents and then set
// on RenderSystem. Plane distances set by a mod apply only when it cancels RenderFog.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN }

    /** Sky blue by day, near black at night, then whatever ComputeFogColor leaves. */
    public static void setupColor(Camera camera, float partialTick, ClientLevel level) {
        float sun = Mth.clamp((float) Math.cos(level.dimensionType().timeOfDay(level.getDayTime()) * Math.PI * 2) * 2.0f + 0.5f, 0.0f, 1.0f);
        float red = 0.75f * (sun * 0.94f + 0.06f);
        float green = 0.85f * (sun * 0.94f + 0.06f);
        float blue = 1.0f * (sun * 0.91f + 0.09f);
        ViewportEvent.ComputeFogColor event = new ViewportEvent.ComputeFogColor(
            Minecraft.getInstance().gameRenderer, camera, partialTick, red, green, blue);
        NeoForge.EVENT_BUS.post(event);
        RenderSystem.setShaderFogColor(event.getRed(), event.getGreen(), event.getBlue());
    }

    /** Sky fog starts at the camera; terrain fog in the last tenth (4 to 64 blocks) of the render distance. */
    public static void setupFog(Camera camera, FogMode mode, float renderDistance, float partialTick) {
        float start = mode == FogMode.FOG_SKY ? 0.0f : renderDistance - Mth.clamp(renderDistance / 10.0f, 4.0f, 64.0f);
        float end = renderDistance;
        ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(
            mode, Minecraft.getInstance().gameRenderer, camera, partialTick, start, end);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            start = event.getNearPlaneDistance();
            end = event.getFarPlaneDistance();
        }
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(end);
    }
}
