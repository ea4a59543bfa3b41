package dev.cynotro.ao.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.cynotro.ao.outlook.OutlookManager;
import dev.cynotro.ao.outlook.WinterPrecipWindow;
import dev.cynotro.ao.outlook.regime.EventIntensity;
import dev.protomanly.pmweather.event.GameBusClientEvents;
import dev.protomanly.pmweather.weather.Clouds;
import dev.protomanly.pmweather.weather.WeatherHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector2f;

/**
 * Renders snow (for snow storms / blizzards) or rain (for ice storms)
 * on the client using vanilla's weather textures
 * ({@code textures/environment/snow.png} and {@code rain.png}) as
 * continuous vertical fall columns around the camera, in the same way as
 * vanilla's weather rendering.
 * Each (x,z) column is attenuated by PMWeather's cloud density: a column
 * at or below {@link #CLOUD_RETURN_THRESHOLD} is skipped, above it the
 * strength fades in over {@link #COVERAGE_FADE_BAND}.
 * The category comes from {@link OutlookManager#getWinterDay1()}, the layer
 * count and wind from {@link OutlookManager#getDay1Intensity()}, and
 * everything is scaled by the {@link WinterPrecipWindow} envelope for the
 * current day time.
 * Blizzards additionally lean the snow along the wind and pan the texture,
 * and {@link #onRenderFog}/{@link #onFogColor} thicken and whiten the fog
 * as the layer count rises.
 */
@EventBusSubscriber(modid = "pmwuao", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class WinterWeatherRenderer {

    /**
     * Only static event handlers; never instantiated.
     */
    private WinterWeatherRenderer() {}

    private static final ResourceLocation SNOW_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/environment/snow.png");
    private static final ResourceLocation RAIN_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/environment/rain.png");

    /** Same 32x32 per-XZ drop direction table vanilla's weather renderer builds. */
    private static final float[] RAIN_SIZE_X = new float[32 * 32];
    private static final float[] RAIN_SIZE_Z = new float[32 * 32];

    /**
     * Miles per hour to metres per second, taken as one block per metre.
     */
    private static final double MPH_TO_BPS = 0.447;

    /** Cloud density at or below which a column gets no precipitation. */
    private static final float CLOUD_RETURN_THRESHOLD = 0.15f;

    /** Density range above the threshold over which a column fades up to full strength. */
    private static final float COVERAGE_FADE_BAND = 0.05f;

    static {
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 32; j++) {
                float dx = j - 16;
                float dz = i - 16;
                float distance = Mth.sqrt(dx * dx + dz * dz);
                // Unit vector at right angles to the column's offset from the centre; scaled by
                // 0.5 below, it makes each quad one block wide, facing the middle.
                RAIN_SIZE_X[i << 5 | j] = -dz / distance;
                RAIN_SIZE_Z[i << 5 | j] = dx / distance;
            }
        }
    }

    /** Precipitation envelope of the current day time; 0 outside the storm window. */
    private static float precipEnvelope(ClientLevel level) {
        return WinterPrecipWindow.envelope(level.getDayTime());
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Draws once per frame, after vanilla's own weather pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) {
            return;
        }
        OutlookManager.WinterCategory day1 = OutlookManager.getWinterDay1();
        if (day1 == OutlookManager.WinterCategory.NONE) {
            return;
        }
        EventIntensity intensity = OutlookManager.getDay1Intensity();
        int rawLayers = intensity == null ? -1 : intensity.layerCount();
        float env = precipEnvelope(level);
        if (env <= 0.0f) {
            return;
        }
        // Falls back to 3 layers when the intensity is missing or reports no layers.
        int layers = rawLayers > 0 ? rawLayers : 3;

        boolean snow = day1 == OutlookManager.WinterCategory.BLIZZARD
                || day1 == OutlookManager.WinterCategory.SNOW_STORM;
        // Example: the default 3 layers give 0.59; 8 or more layers give full strength.
        float finalStrength = Mth.clamp(0.35f + layers / 8f * 0.65f, 0f, 1f);
        if (day1 == OutlookManager.WinterCategory.ICE_STORM) {
            finalStrength *= 0.5f;
        }
        // The window's envelope fades the precipitation in and out around the peak.
        finalStrength *= env;

        // Wind lean and texture pan apply to blizzards only.
        Vec3 camPos = event.getCamera().getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        int ticks = event.getRenderTick();
        double leanX = 0.0;
        double leanZ = 0.0;
        double panU = 0.0;
        if (day1 == OutlookManager.WinterCategory.BLIZZARD && intensity != null && intensity.windMphMax() > 0) {
            // Mean of min and max wind scaled by the envelope, e.g. 30 and 50 mph at envelope 1
            // give 40 mph, a 3.22-block lean and 20 wraps.
            double mph = (intensity.windMphMin() + intensity.windMphMax()) * 0.5 * env;
            if (mph > 0.5) {
                // The lean is capped at 8 blocks of top-vertex offset.
                double leanBlocksPerSecond = Math.min(mph * MPH_TO_BPS * 0.18, 8.0);
                leanX = -Math.sin(intensity.windDirRadians()) * leanBlocksPerSecond;
                leanZ = -Math.cos(intensity.windDirRadians()) * leanBlocksPerSecond;

                // Number of horizontal texture wraps per 256-tick cycle grows with the wind.
                int fullWraps = (int) Math.round(mph * 0.5);
                if (fullWraps > 0) {
                    float phaseAlongHeight = ((ticks & 0xFF) + partialTick) / 256f;
                    // A whole number of wraps per cycle makes the pan line up again when the
                    // 256-tick phase restarts.
                    panU = phaseAlongHeight * fullWraps;
                }
            }
        }

        // The snow flag picks the snow texture and light path; false means ice-storm rain.
        renderWeather(mc, level, partialTick, ticks, camPos.x, camPos.y, camPos.z, snow, finalStrength, leanX, leanZ, panU);
    }

    private static int renderWeather(Minecraft mc, ClientLevel level, float partialTick, int ticks,
            double cameraX, double cameraY, double cameraZ,
            boolean snow, float strength, double leanX, double leanZ, double panU) {
        float animationTime = ticks + partialTick;
        LightTexture lightTexture = mc.gameRenderer.lightTexture();
        lightTexture.turnOnLightLayer();
        int cameraXi = Mth.floor(cameraX);
        int cameraYi = Mth.floor(cameraY);
        int cameraZi = Mth.floor(cameraZ);

        Tesselator tesselator = Tesselator.getInstance();
        // Quads show from both sides, blend with what is behind, are hidden by terrain, and write
        // no depth, so overlapping sheets do not block each other.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        // Must stay at or below 15, or the direction-table index computed per column runs past
        // 32x32.
        int renderDistance = Minecraft.useFancyGraphics() ? 10 : 5;
        RenderSystem.setShader(GameRenderer::getParticleShader);
        RenderSystem.setShaderTexture(0, snow ? SNOW_LOCATION : RAIN_LOCATION);
        BufferBuilder bufferBuilder = null;
        BlockPos.MutableBlockPos mutableBlockPos = new BlockPos.MutableBlockPos();
        int rendered = 0;

        // Live cloud field from PMWeather, used to draw precipitation only
        // where the sky is actually overcast.
        WeatherHandler weatherHandler = GameBusClientEvents.weatherHandler;

        Vector2f cloudCheckPos = new Vector2f();

        for (int z = cameraZi - renderDistance; z <= cameraZi + renderDistance; z++) {
            for (int x = cameraXi - renderDistance; x <= cameraXi + renderDistance; x++) {
                // Offsets by 16 so the camera column lands at table cell (16,16), index 528; the
                // index stays inside the 1024-entry table only while renderDistance is at most 15.
                int i = (z - cameraZi + 16) * 32 + x - cameraXi + 16;
                double dropDirX = RAIN_SIZE_X[i] * 0.5;
                double dropDirZ = RAIN_SIZE_Z[i] * 0.5;

                int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                int minY = cameraYi - renderDistance;
                int maxY = cameraYi + renderDistance;
                if (minY < surfaceY) {
                    minY = surfaceY;
                }
                if (maxY < surfaceY) {
                    maxY = surfaceY;
                }
                // Samples light at the surface or camera, whichever is higher, so columns over the
                // player are lit from above ground.
                int lightY = Math.max(surfaceY, cameraYi);
                // Both bounds were raised to the surface, so the camera's range lies wholly below
                // ground here and the column is skipped.
                if (minY == maxY) {
                    continue;
                }

                float columnStrength = 1.0f;
                if (weatherHandler != null) {
                    cloudCheckPos.set(x + 0.5f, z + 0.5f);
                    float cloudDensity = Clouds.getCloudDensity(weatherHandler, cloudCheckPos, partialTick);
                    // Linear ramp across (CLOUD_RETURN_THRESHOLD,
                    // CLOUD_RETURN_THRESHOLD + COVERAGE_FADE_BAND]; denser
                    // clouds saturate at full strength.
                    if (cloudDensity <= CLOUD_RETURN_THRESHOLD) continue;
                    // Example: density 0.175 gives half strength, 0.20 and up gives full.
                    columnStrength = Mth.clamp((cloudDensity - CLOUD_RETURN_THRESHOLD) / COVERAGE_FADE_BAND, 0f, 1f);
                }
                float effectiveStrength = strength * columnStrength;

                rendered++;
                // ^ binds looser than +, so the seed is (x terms) XOR (z terms); a fixed seed per
                // column keeps the jitter steady from frame to frame.
                RandomSource random = RandomSource.create(x * x * 3121 + x * 45238971 ^ z * z * 418711 + z * 13761);
                // Begun lazily so the upload below only runs when at least one column added
                // vertices.
                if (bufferBuilder == null) {
                    bufferBuilder = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
                }

                mutableBlockPos.set(x, lightY, z);
                int packedLight = LevelRenderer.getLightColor(level, mutableBlockPos);
                if (snow) {
                    // Runs from 0 to -1 over each 512-tick cycle.
                    float scroll = -((ticks & 511) + partialTick) / 512.0F;
                    float uJitter = (float) (random.nextDouble() + animationTime * 0.01 * (float) random.nextGaussian());
                    float vJitter = (float) (random.nextDouble() + (double) animationTime * (float) random.nextGaussian() * 0.001);

                    // After the random rolls above, measure the distance from the player's horizontal center
                    double dxCam = (x + 0.5) - cameraX;
                    double dzCam = (z + 0.5) - cameraZ;
                    float worldDistance = (float) Math.sqrt(dxCam * dxCam + dzCam * dzCam);

                    // Normalize against the render radius
                    float normalizedDistance = worldDistance / renderDistance;

                    // --- THE NON-LINEAR CIRCULAR FALLOFF CURVE ---
                    float falloffCurve = 1.0f - (normalizedDistance * normalizedDistance);
                    // Example with radius 10: centre 0.8, edge 0.5 and a corner about 0.2, all
                    // times the column strength.
                    float distanceAlpha = (0.5f + (falloffCurve * 0.3f)) * effectiveStrength;

                    // Unpack the packed light into its block (low) and sky (high) parts
                    int skyLight = packedLight >> 16 & 65535;
                    int blockLight = packedLight & 65535;

                    // Pulls light toward full: level 0 becomes 60 and 240 stays 240, so snow stays
                    // visible in the dark.
                    int uv2U = (blockLight * 3 + 240) / 4;
                    int uv2V = (skyLight * 3 + 240) / 4;

                    emitColumn(bufferBuilder, x, z, maxY, minY, cameraX, cameraY, cameraZ, dropDirX, dropDirZ, leanX, leanZ, uJitter + (float) panU, scroll + vJitter, distanceAlpha, true, 0, uv2U, uv2V);
                } else {
                    // Wraps the tick count every 131072 ticks so it stays small.
                    int fallT = ticks & 131071;
                    // & binds looser than +, so the whole sum is masked into 0..255 as a
                    // per-column phase.
                    int phase = x * x * 3121 + x * 45238971 + z * z * 418711 + z * 13761 & 0xFF;
                    float scroll = 3.0F + random.nextFloat();
                    // The random factor of 3 to 4 sets the fall speed per column; the result stays
                    // within (-32, 0].
                    float vOffset = -(fallT + phase + partialTick) / 32.0F * scroll % 32.0F;

                    // Do the exact same circular math for the liquid rain sheets
                    double dxCam = (x + 0.5) - cameraX;
                    double dzCam = (z + 0.5) - cameraZ;
                    float worldDistance = (float) Math.sqrt(dxCam * dxCam + dzCam * dzCam);

                    float normalizedDistance = worldDistance / renderDistance;
                    float falloffCurve = 1.0f - (normalizedDistance * normalizedDistance);
                    // Centre 1.0, edge 0.5, and close to 0 at the corners of the square.
                    float distanceAlpha = (0.5f + (falloffCurve * 0.5f)) * effectiveStrength;

                    emitColumn(bufferBuilder, x, z, maxY, minY, cameraX, cameraY, cameraZ, dropDirX, dropDirZ, leanX, leanZ, 0.0f, vOffset, distanceAlpha, false, packedLight, 0, 0);
                }
            }
        }

        if (bufferBuilder != null) {
            // Skipped when every column was culled, since buildOrThrow fails with no vertices.
            BufferUploader.drawWithShader(bufferBuilder.buildOrThrow());
        }

        // Restores the state changed above for whatever renders next.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        lightTexture.turnOffLightLayer();
        return rendered;
    }

    private static void emitColumn(BufferBuilder buf, int x, int z, int top, int bottom,
            double cameraX, double cameraY, double cameraZ, double dropDirX, double dropDirZ, double leanX, double leanZ,
            float uOffset, float vOffset, float alpha, boolean snow, int packedLight, int snowU2, int snowV2) {
        // Positions are camera-relative, as the buffer is drawn without a world offset.
        float cx = (float) (x - cameraX + 0.5D);
        float cz = (float) (z - cameraZ + 0.5D);
        float top0 = (float) (top - cameraY);
        float bot0 = (float) (bottom - cameraY);
        float u0 = 0.0F + uOffset;
        float u2 = 1.0F + uOffset;
        // V is tied to world height at 0.25 per block, so the texture repeats every 4 blocks and
        // does not slide as the camera moves up or down.
        float v0 = bottom * 0.25F + vOffset;
        float v2 = top * 0.25F + vOffset;
        // Per-vertex wind lean (top moves by +lean, bottom by 0) tilts the fall
        // column so it slants with our wind instead of dropping vertically.
        vert(buf, (float) (cx - dropDirX + leanX), top0, (float) (cz - dropDirZ + leanZ), u0, v0, alpha, snow, packedLight, snowU2, snowV2);
        vert(buf, (float) (cx + dropDirX + leanX), top0, (float) (cz + dropDirZ + leanZ), u2, v0, alpha, snow, packedLight, snowU2, snowV2);
        vert(buf, (float) (cx + dropDirX), bot0, (float) (cz + dropDirZ), u2, v2, alpha, snow, packedLight, snowU2, snowV2);
        vert(buf, (float) (cx - dropDirX), bot0, (float) (cz - dropDirZ), u0, v2, alpha, snow, packedLight, snowU2, snowV2);
    }

    private static void vert(BufferBuilder buf, float x, float y, float z, float u, float v, float alpha,
            boolean snow, int packedLight, int snowU2, int snowV2) {
        VertexConsumer vc = buf.addVertex(x, y, z).setUv(u, v).setColor(1.0F, 1.0F, 1.0F, alpha);
        // Snow takes the brightened light pair; rain takes the sampled light as is.
        if (snow) {
            vc.setUv2(snowU2, snowV2);
        } else {
            vc.setLight(packedLight);
        }
    }

    /**
     * Blizzard visibility choke: pulls the fog planes in closer as the
     * layer count ({@link EventIntensity#layerCount()}) rises, scaled by the
     * precipitation envelope.
     */
    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (OutlookManager.getWinterDay1() != OutlookManager.WinterCategory.BLIZZARD) {
            return;
        }
        EventIntensity intensity = OutlookManager.getDay1Intensity();
        if (intensity == null || intensity.layerCount() <= 0) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        float env = precipEnvelope(level);
        if (env <= 0.0f) {
            return;
        }
        float t = Mth.clamp(intensity.layerCount() / 8f, 0f, 1f) * env;
        // Example: 4 layers with envelope 1 gives t = 0.5, pulling a 192-block far plane in to
        // 112.
        float far = Mth.lerp(t, event.getFarPlaneDistance(), 32f);
        float near = Mth.lerp(t, event.getNearPlaneDistance(), 8f);
        event.setFarPlaneDistance(far);
        event.setNearPlaneDistance(near);
        // NeoForge applies the new plane distances only when this event is cancelled.
        event.setCanceled(true);
    }

    /**
     * Blends the fog color toward white for blizzards, with the same layer
     * and envelope scaling as {@link #onRenderFog}.
     */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (OutlookManager.getWinterDay1() != OutlookManager.WinterCategory.BLIZZARD) {
            return;
        }
        EventIntensity intensity = OutlookManager.getDay1Intensity();
        if (intensity == null || intensity.layerCount() <= 0) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        float env = precipEnvelope(level);
        if (env <= 0.0f) {
            return;
        }
        // The 0.7 factor caps the tint at 70% white even at full layers and envelope.
        float t = Mth.clamp(intensity.layerCount() / 8f, 0f, 1f) * 0.7f * env;
        event.setRed(Mth.lerp(t, event.getRed(), 0.85f));
        event.setGreen(Mth.lerp(t, event.getGreen(), 0.87f));
        event.setBlue(Mth.lerp(t, event.getBlue(), 0.9f));
    }
}
