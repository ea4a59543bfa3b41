// Stand-in for what the client's frames drew (the host's part): BufferUploader records each draw
// here, under the pass the host names before calling each renderer; endFrame keeps the frame just
// drawn as the last frame, and describe prints it with the particles, shader inputs and fog.
package net.minecraft.client.main;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import dev.protomanly.pmweather.event.GameBusClientEvents;
import dev.protomanly.pmweather.render.RadarRenderer;
import dev.protomanly.pmweather.shaders.ModShaders;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FrameRecord {
    /** One draw: the pass it belongs to, the shader, the texture on unit 0 (or null), whether the light map was on. */
    public record Draw(String pass, String shader, ResourceLocation texture, boolean lightMap,
                       VertexFormat.Mode mode, String format, int vertices, float maxAlpha, boolean blend, boolean depthWrite) {
        public int primitives() { return mode.primitiveCount(vertices); }

        @Override public String toString() {
            return pass + ": " + vertices + " vertices (" + primitives() + " " + mode + ", " + format + ", alpha up to "
                + String.format("%.3f", maxAlpha) + ") shader "
                + shader + (texture != null ? " texture " + texture : "") + (lightMap ? " lightmap" : "")
                + (blend ? " blend" : "") + (depthWrite ? "" : " no-depth-write");
        }
    }

    private static final List<Draw> current = new ArrayList<>();
    private static List<Draw> last = List.of();
    private static String pass = "level";
    private static long frames;

    private FrameRecord() {}

    /** Names the pass the next draws belong to (e.g. the renderer about to run); returns the previous name. */
    public static synchronized String setPass(String name) {
        String previous = pass;
        pass = name;
        return previous;
    }

    public static synchronized String currentPass() { return pass; }

    /** Runs body with its draws recorded under name, then restores the previous pass. */
    public static void inPass(String name, Runnable body) {
        String previous = setPass(name);
        try {
            body.run();
        } finally {
            setPass(previous);
        }
    }

    public static synchronized void record(Draw draw) { current.add(draw); }

    /** Ends the frame: its draws become the last frame and the next frame starts empty. */
    public static synchronized void endFrame() {
        last = List.copyOf(current);
        current.clear();
        pass = "level";
        frames++;
    }

    public static synchronized long frameCount() { return frames; }

    public static synchronized List<Draw> lastFrame() { return last; }

    /** Vertices of the last frame, per pass. */
    public static Map<String, Integer> verticesByPass() {
        Map<String, Integer> out = new TreeMap<>();
        for (Draw d : lastFrame()) out.merge(d.pass(), d.vertices(), Integer::sum);
        return out;
    }

    /** Vertices of the last frame, per texture on unit 0 ("none" when no texture was bound). */
    public static Map<String, Integer> verticesByTexture() {
        Map<String, Integer> out = new TreeMap<>();
        for (Draw d : lastFrame()) out.merge(d.texture() == null ? "none" : d.texture().toString(), d.vertices(), Integer::sum);
        return out;
    }

    /** Forgets both frames and the particle counts. */
    public static synchronized void reset() {
        current.clear();
        last = List.of();
        pass = "level";
        frames = 0;
        GameBusClientEvents.resetParticleCounts();
    }

    /** The last frame as text: each draw, vertices per pass and texture, particles, shader inputs and fog. */
    public static String describe() {
        StringBuilder sb = new StringBuilder();
        List<Draw> draws = lastFrame();
        sb.append("Frame ").append(frameCount()).append(": ").append(draws.size()).append(" draws\n");
        for (Draw d : draws) sb.append("  ").append(d).append('\n');
        sb.append("Vertices by pass: ").append(verticesByPass()).append('\n');
        sb.append("Vertices by texture: ").append(verticesByTexture()).append('\n');
        sb.append("Particles: snow ").append(GameBusClientEvents.snowParticles)
            .append(", rain ").append(GameBusClientEvents.rainParticles)
            .append(", sleet ").append(GameBusClientEvents.sleetParticles).append('\n');
        sb.append(String.format("Shaders: overcast %.3f, rain strength %.3f, rain shaft %.3f (%d renders)%n",
            ModShaders.overcast, ModShaders.rainStrength, ModShaders.rainShaft, ModShaders.renders));
        sb.append(String.format("Radar: %d cells, max cloud dBZ %.1f, max storm dBZ %.1f%n",
            RadarRenderer.lastCells, RadarRenderer.lastMaxCloudDbz, RadarRenderer.lastMaxStormDbz));
        float[] c = RenderSystem.getShaderFogColor();
        sb.append(String.format("Fog: start %.1f, end %.1f, colour %.3f %.3f %.3f",
            RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(), c[0], c[1], c[2]));
        return sb.toString();
    }
}
