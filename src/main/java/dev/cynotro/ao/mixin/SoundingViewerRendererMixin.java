/*
 * Replaces the sounding viewer block's picture with a Skew-T diagram or a hodograph drawn from a
 * captured sounding. Each frame, the injected render method checks the player's distance, the
 * viewer's connection and the balloon's state. It keeps per-viewer state in static maps keyed by
 * block position, and it captures the client's current sounding when a connected balloon goes from
 * inactive to active. Data is revealed over time: pmwuao$getLevelsToShow turns elapsed time into a
 * level count that the trace drawers follow, and the parcel trace and the filled markers appear
 * only once all sorted levels are shown. Both diagrams fill a -1..1 panel just in front of the
 * block face, with grid and traces batched into one line buffer and each filled shape drawn in its
 * own buffer afterwards.
 */
package dev.cynotro.ao.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.cynotro.ao.PMWUAtmosphericOverhaul;
import dev.cynotro.ao.client.ClientSoundingState;
import dev.cynotro.ao.client.SoundingDisplayMode;
import dev.cynotro.ao.sounding.SoundingData;
import dev.cynotro.ao.sounding.SoundingLevel;
import dev.protomanly.pmweather.block.SoundingViewerBlock;
import dev.protomanly.pmweather.block.entity.SoundingViewerBlockEntity;
import dev.protomanly.pmweather.block.entity.WeatherPlatformBlockEntity;
import dev.protomanly.pmweather.render.SoundingViewerRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;

import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to intercept SoundingViewerRenderer and render a Skew-T diagram or hodograph
 * of the captured sounding instead of the original viewer contents.
 */
@Mixin(value = SoundingViewerRenderer.class, remap = false)
public class SoundingViewerRendererMixin<T extends BlockEntity> {

    // Track animation time for each sounding display (key = block position, value = start time in ms)
    @Unique
    private static Map<BlockPos, Long> pmwuao$animationStartTime = new HashMap<>();
    /**
     * Hash from pmwuao$getSoundingHash of the most recently captured sounding; being static, one
     * value is shared by every viewer.
     */
    @Unique
    private static int pmwuao$lastSoundingHash = 0;

    // Milliseconds per model level
    @Unique
    private static final float MS_PER_LEVEL = 24000f / 12f; // 2000ms per level

    // Track sounding state per balloon to detect launch events
    @Unique
    private static Map<BlockPos, Boolean> pmwuao$balloonWasActive = new HashMap<>();
    /**
     * Per-viewer sounding held from capture onward. A newer sounding from ClientSoundingState is
     * only picked up after this entry is removed, which happens on a new launch, on disconnect or
     * when the connected block is no longer a weather platform.
     */
    @Unique
    private static Map<BlockPos, SoundingData> pmwuao$capturedSoundings = new HashMap<>();

    // === Skew-T Constants ===
    @Unique private static final float MIN_PRESSURE = 100f;
    /**
     * MIN_PRESSURE and MAX_PRESSURE bound the vertical axis on a log scale: 1050 mb maps to y = -1
     * and 100 mb to y = +1.
     */
    @Unique private static final float MAX_PRESSURE = 1050f;
    /**
     * At the bottom edge MIN_TEMP sits at x = -1 and MAX_TEMP at x = +1; higher up, the whole
     * 100-degree window shifts colder by heightFraction * SKEW_YRANGE.
     */
    @Unique private static final float MIN_TEMP = -50f;
    @Unique private static final float MAX_TEMP = 50f;
    @Unique private static final float TEMP_RANGE = MAX_TEMP - MIN_TEMP;
    @Unique private static final float SKEW_DEGREES = 33.333332f;
    /**
     * tan(33.33°) is about 0.658, so this is about 65.8 degrees: at the 100 mb top edge the
     * visible window runs from about -115.8 °C to -15.8 °C.
     */
    @Unique private static final float SKEW_YRANGE = (float) (Math.tan(Math.toRadians(SKEW_DEGREES)) * TEMP_RANGE);
    /**
     * Logs are taken once here so pmwuao$pressureToY only computes the log of the input pressure.
     */
    @Unique private static final float LOG_PMAX = (float) Math.log(MAX_PRESSURE);
    @Unique private static final float LOG_PMIN = (float) Math.log(MIN_PRESSURE);

    // === Colors (RGBA) ===
    @Unique private static final float[] COLOR_ISOTHERM = {0.4f, 0.4f, 0.4f, 0.8f};
    @Unique private static final float[] COLOR_ISOBAR = {0.5f, 0.5f, 0.5f, 0.8f};
    @Unique private static final float[] COLOR_DRY_ADIABAT = {0.3f, 0.3f, 0.3f, 0.6f};
    @Unique private static final float[] COLOR_MOIST_ADIABAT = {0.25f, 0.35f, 0.25f, 0.5f};
    @Unique private static final float[] COLOR_TEMP = {1.0f, 0.2f, 0.2f, 1.0f};
    @Unique private static final float[] COLOR_DEWPOINT = {0.2f, 1.0f, 0.2f, 1.0f};
    @Unique private static final float[] COLOR_PARCEL = {1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * The LCL, LFC and EL colors fill the right-edge marker rectangles drawn by
     * pmwuao$drawFilledLevelMarkers.
     */
    @Unique private static final float[] COLOR_LCL = {1.0f, 1.0f, 0.0f, 1.0f};
    @Unique private static final float[] COLOR_LFC = {0.0f, 1.0f, 0.0f, 1.0f};
    @Unique private static final float[] COLOR_EL = {1.0f, 0.6f, 0.8f, 1.0f};

    // === Hodograph Constants ===
    @Unique private static final float HODO_MAX_SPEED = 100f; // knots

    // === Hodograph Colors (altitude-based) ===
    @Unique private static final float[] HODO_COLOR_0_1KM = {1.0f, 0.333f, 1.0f, 1.0f};    // Magenta/Pink (SFC-1km)
    @Unique private static final float[] HODO_COLOR_1_3KM = {0.667f, 0.0f, 0.0f, 1.0f};    // Dark Red (1-3km)
    @Unique private static final float[] HODO_COLOR_3_6KM = {0.0f, 0.667f, 0.0f, 1.0f};    // Green (3-6km)
    @Unique private static final float[] HODO_COLOR_6_9KM = {1.0f, 1.0f, 0.333f, 1.0f};    // Yellow (6-9km)
    @Unique private static final float[] HODO_COLOR_9_12KM = {0.333f, 1.0f, 1.0f, 1.0f};   // Cyan (9-12km)
    @Unique private static final float[] HODO_COLOR_RING = {0.33f, 0.33f, 0.33f, 0.8f};     // Dark gray ring
    @Unique private static final float[] HODO_COLOR_RM = {0.333f, 0.333f, 1.0f, 1.0f};     // Blue (right-mover)
    @Unique private static final float[] HODO_COLOR_LM = {1.0f, 0.333f, 0.333f, 1.0f};     // Red (left-mover)
    @Unique private static final float[] HODO_COLOR_MW = {1.0f, 0.667f, 0.0f, 1.0f};       // Orange (mean wind)

    /**
     * Runs before the original render body. Returning without ci.cancel() lets the original
     * renderer draw; calling it replaces the original output with nothing or with this mixin's
     * diagram.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void pmwuao$renderSkewT(T blockEntity, float partialTick, PoseStack poseStack,
                                     MultiBufferSource bufferSource, int packedLight, int overlayLight,
                                     CallbackInfo ci) {
        // Only handle SoundingViewerBlockEntity
        if (!(blockEntity instanceof SoundingViewerBlockEntity soundingViewer)) {
            // Other block entity types go through to the original renderer untouched.
            return;
        }

        // Distance culling
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player there is no distance to measure, so nothing is drawn at all.
        if (player == null) {
            ci.cancel();
            return;
        }
        double dist = player.position().distanceTo(blockEntity.getBlockPos().getCenter());
        // Measured from the block's center; beyond 25 blocks neither this diagram nor the original
        // contents are drawn.
        if (dist > 25d) {
            ci.cancel();
            return;
        }

        BlockPos viewerPos = blockEntity.getBlockPos();

        // Check if connected to a balloon
        if (!soundingViewer.isConnected) {
            // Not connected - clear any captured data and cancel rendering
            pmwuao$balloonWasActive.put(viewerPos, false);
            // Clearing the capture and the start time means a later connection starts a fresh
            // capture and restarts the animation from one level.
            pmwuao$capturedSoundings.remove(viewerPos);
            pmwuao$animationStartTime.remove(viewerPos);
            ci.cancel();
            return;
        }

        // Get the connected balloon
        BlockEntity connectedBE = blockEntity.getLevel().getBlockEntity(soundingViewer.connectedTo);
        if (!(connectedBE instanceof WeatherPlatformBlockEntity balloon)) {
            // Connection is broken/missing - clear state
            pmwuao$balloonWasActive.put(viewerPos, false);
            pmwuao$capturedSoundings.remove(viewerPos);
            pmwuao$animationStartTime.remove(viewerPos);
            ci.cancel();
            return;
        }

        // Check balloon active state and capture sounding when balloon launches
        boolean currentlyActive = balloon.active;
        // Defaulting to false makes the first frame that sees an already active balloon count as a
        // launch.
        boolean wasActive = pmwuao$balloonWasActive.getOrDefault(viewerPos, false);

        // Detect launch event (balloon was inactive, now active)
        boolean justLaunched = !wasActive && currentlyActive;
        // Written every frame so the launch edge fires once per inactive-to-active change rather
        // than on every active frame.
        pmwuao$balloonWasActive.put(viewerPos, currentlyActive);

        // Removing the capture makes the block below read the current sounding again. The start
        // time is not removed here; it is overwritten when the new capture succeeds.
        if (justLaunched) {
            // Balloon just launched - clear old animation data so fresh sounding loads and starts animating
            pmwuao$capturedSoundings.remove(viewerPos);
        }

        // If balloon has a sounding but we haven't captured it yet, capture it now
        if (balloon.sounding != null && !pmwuao$capturedSoundings.containsKey(viewerPos)) {
            // The data comes from ClientSoundingState, not from balloon.sounding; the balloon's
            // field only decides whether capture is attempted. A null or invalid current sounding
            // stores nothing, and the capture is retried on the next frame.
            SoundingData currentSounding = ClientSoundingState.getCurrentSounding();
            if (currentSounding != null && currentSounding.isValid()) {
                pmwuao$capturedSoundings.put(viewerPos, currentSounding);
                pmwuao$animationStartTime.put(viewerPos, System.currentTimeMillis());
                pmwuao$lastSoundingHash = pmwuao$getSoundingHash(currentSounding);
                PMWUAtmosphericOverhaul.LOGGER.info("[SOUNDING] Balloon launched — captured {} ({} levels)",
                    currentSounding.getStationId(), currentSounding.getLevelCount());
            }
        }

        // Get the captured sounding for this balloon
        SoundingData capturedSounding = pmwuao$capturedSoundings.get(viewerPos);
        // Rendering is not cancelled here, so the original viewer contents show until a valid
        // sounding is captured.
        if (capturedSounding == null || !capturedSounding.isValid()) {
            // No sounding captured yet (balloon not launched or no sounding available)
            return;
        }

        // Cancel the original rendering
        ci.cancel();

        // Get progressive levels to show based on elapsed time
        int levelsToShow = pmwuao$getLevelsToShow(viewerPos);

        // Render our Skew-T or Hodograph with the captured sounding data
        try {
            // The mode is looked up per block position, so neighbouring viewers can show different
            // diagrams of their own captures.
            if (SoundingDisplayMode.isHodographMode(blockEntity.getBlockPos())) {
                pmwuao$doHodographRender(blockEntity, poseStack, bufferSource, capturedSounding, levelsToShow);
            } else {
                pmwuao$doSkewTRender(blockEntity, poseStack, capturedSounding, levelsToShow);
            }
        } catch (Exception e) {
            // The original render was already cancelled above, so a failing frame draws whatever
            // was done before the exception and logs it.
            PMWUAtmosphericOverhaul.LOGGER.error("[SOUNDING] Render error", e);
        }
    }

    /**
     * Get the number of levels to draw for progressive drawing, based on elapsed animation time.
     * Returns 1 immediately and grows by one level every MS_PER_LEVEL milliseconds.
     */
    @Unique
    private int pmwuao$getLevelsToShow(BlockPos viewerPos) {
        // A missing start time is created on first use, so the animation then starts from this
        // call.
        Long startTime = pmwuao$animationStartTime.get(viewerPos);
        if (startTime == null) {
            startTime = System.currentTimeMillis();
            pmwuao$animationStartTime.put(viewerPos, startTime);
        }

        long elapsed = System.currentTimeMillis() - startTime;
        // Elapsed time is divided as a float and truncated: after 4500 ms, 4500 / 2000 = 2.25,
        // giving 2 + 1 = 3 levels. The count grows without limit; each caller stops at the size of
        // its own level list.
        return (int)(elapsed / MS_PER_LEVEL) + 1; // +1 to show first level immediately
    }

    /**
     * Check if animation is complete (all data shown).
     */
    @Unique
    private boolean pmwuao$isAnimationComplete(int levelsToShow, int totalModelLevels) {
        // Once this is true the parcel trace, the level markers and the storm motion markers are
        // drawn. Callers pass the sorted level count as the total.
        return levelsToShow >= totalModelLevels;
    }

    /**
     * Generate a hash from sounding data to detect when new data arrives.
     */
    @Unique
    private int pmwuao$getSoundingHash(SoundingData sounding) {
        // A null sounding or null level list hashes to 0.
        if (sounding == null || sounding.getLevels() == null) {
            return 0;
        }
        // Simple hash based on level count and station
        String stationId = sounding.getStationId();
        int stationHash = stationId != null ? stationId.hashCode() : 0;
        // For example, 40 levels with station hash h give 40 * 31 + h = 1240 + h; int arithmetic
        // wraps on overflow.
        return sounding.getLevelCount() * 31 + stationHash;
    }

    @Unique
    private void pmwuao$doSkewTRender(T blockEntity, PoseStack poseStack, SoundingData soundingData, int levelsToShow) {
        BlockState blockState = blockEntity.getBlockState();
        Direction facing = blockState.getValue(SoundingViewerBlock.FACING);

        // The block's pose is multiplied onto the global model-view stack because the Tesselator
        // draws below go straight to the shader rather than through the buffer source.
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.pushMatrix();
        modelViewStack.mul(poseStack.last().pose());
        modelViewStack.translate(0.5f, 0.5f, 0.5f);

        // SOUTH and any other facing keep the panel unrotated; the other three turn it about the
        // vertical axis to face the block's front.
        Quaternionf rotation = switch (facing) {
            case NORTH -> Axis.YP.rotationDegrees(180f);
            case EAST -> Axis.YP.rotationDegrees(90f);
            case WEST -> Axis.YP.rotationDegrees(270f);
            default -> Axis.YP.rotationDegrees(0f);
        };

        modelViewStack.rotate(rotation);
        // Moves the panel 0.55 out from the block center, just past the 0.5 half-width of the
        // face.
        modelViewStack.translate(0f, 0f, 0.55f);
        // The shader only sees the modified stack after it is uploaded here.
        RenderSystem.applyModelViewMatrix();

        RenderSystem.enableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        // The position-color shader matches the POSITION_COLOR vertex format used by every buffer
        // in this method.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.defaultBlendFunc();

        Tesselator tesselator = Tesselator.getInstance();

        // Draw black background over the whole panel
        BufferBuilder bufferBuilder = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Vector3f topLeft = new Vector3f(-1f, 1f, 0f);
        Vector3f bottomLeft = new Vector3f(-1f, -1f, 0f);
        Vector3f bottomRight = new Vector3f(1f, -1f, 0f);
        Vector3f topRight = new Vector3f(1f, 1f, 0f);
        bufferBuilder.addVertex(topLeft).setColor(0f, 0f, 0f, 1f);
        bufferBuilder.addVertex(bottomLeft).setColor(0f, 0f, 0f, 1f);
        bufferBuilder.addVertex(bottomRight).setColor(0f, 0f, 0f, 1f);
        bufferBuilder.addVertex(topRight).setColor(0f, 0f, 0f, 1f);

        MeshData meshData = bufferBuilder.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }

        // Draw grid lines
        BufferBuilder lineBuilder = tesselator.begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);

        // Grid lines go in before the sounding traces.
        pmwuao$drawIsobars(lineBuilder);
        pmwuao$drawIsotherms(lineBuilder);
        pmwuao$drawDryAdiabats(lineBuilder);
        pmwuao$drawMoistAdiabats(lineBuilder);

        // Draw sounding traces
        pmwuao$drawSoundingTraces(lineBuilder, soundingData, levelsToShow);
        // Adds nothing until the animation is complete.
        pmwuao$drawParcelTrace(lineBuilder, soundingData, levelsToShow);

        // Built and drawn before the markers, because each marker rectangle starts its own
        // Tesselator buffer.
        meshData = lineBuilder.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }

        // Draw filled level markers (after upload)
        pmwuao$drawFilledLevelMarkers(tesselator, soundingData, levelsToShow);

        // Restore matrix
        modelViewStack.mul(poseStack.last().pose().invert());
        modelViewStack.translate(-0.5f, -0.5f, -0.5f);
        modelViewStack.rotate(rotation.invert());
        modelViewStack.translate(0f, 0f, -0.55f);
        // popMatrix restores the matrix saved by pushMatrix, and applyModelViewMatrix uploads it
        // again for later rendering.
        modelViewStack.popMatrix();
        RenderSystem.applyModelViewMatrix();

        // Blending is turned off and the default blend function restored for whatever renders
        // next.
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    // === Skew-T Drawing Methods ===

    @Unique
    private void pmwuao$drawSoundingTraces(BufferBuilder builder, SoundingData soundingData, int levelsToShow) {
        // Levels are walked in the order getSortedLevels gives them.
        var levels = soundingData.getSortedLevels();
        if (levels == null || levels.isEmpty()) return;

        // With fewer than one level to show there is nothing to connect.
        if (levelsToShow < 1) return;

        Vec2 lastTempPos = null;
        Vec2 lastDewPos = null;
        int levelCount = 0;

        // Each level adds one segment per trace, joining it to the previous level; the first level
        // only sets the start point. With levelsToShow = 3, two temperature and two dewpoint
        // segments are drawn.
        for (var level : levels) {
            if (levelCount >= levelsToShow) break;
            levelCount++;

            float pressure = level.getPressureMb();
            float temp = level.getTemperatureC();
            float dewpoint = level.getDewpointC();

            // A pressure below 100 mb would fall above the panel top, so the walk stops at the
            // first such level.
            if (pressure < MIN_PRESSURE) break;

            Vec2 tempPos = pmwuao$skewTPosition(temp, pressure);
            if (lastTempPos != null) {
                // Temperature and dewpoint use the same z and advance together, one level at a
                // time.
                builder.addVertex(lastTempPos.x, lastTempPos.y, 0.01f).setColor(COLOR_TEMP[0], COLOR_TEMP[1], COLOR_TEMP[2], COLOR_TEMP[3]);
                builder.addVertex(tempPos.x, tempPos.y, 0.01f).setColor(COLOR_TEMP[0], COLOR_TEMP[1], COLOR_TEMP[2], COLOR_TEMP[3]);
            }
            lastTempPos = tempPos;

            Vec2 dewPos = pmwuao$skewTPosition(dewpoint, pressure);
            if (lastDewPos != null) {
                builder.addVertex(lastDewPos.x, lastDewPos.y, 0.01f).setColor(COLOR_DEWPOINT[0], COLOR_DEWPOINT[1], COLOR_DEWPOINT[2], COLOR_DEWPOINT[3]);
                builder.addVertex(dewPos.x, dewPos.y, 0.01f).setColor(COLOR_DEWPOINT[0], COLOR_DEWPOINT[1], COLOR_DEWPOINT[2], COLOR_DEWPOINT[3]);
            }
            lastDewPos = dewPos;
        }
    }

    @Unique
    private void pmwuao$drawParcelTrace(BufferBuilder builder, SoundingData soundingData, int levelsToShow) {
        // Only drawn once every sorted level has been shown
        var levels = soundingData.getSortedLevels();
        // The gate counts sorted levels, but the points drawn come from the separate parcel trace
        // list.
        if (levels == null || !pmwuao$isAnimationComplete(levelsToShow, levels.size())) return;

        var parcelTrace = soundingData.getParcelTrace();
        if (parcelTrace == null || parcelTrace.isEmpty()) return;

        Vec2 lastPos = null;

        // The parcel trace is drawn all at once, with no per-level animation.
        for (var point : parcelTrace) {
            float pressure = point.getPressure();
            float temp = point.getTemperature();

            Vec2 pos = pmwuao$skewTPosition(temp, pressure);

            if (lastPos != null) {
                // When a segment crosses the top edge it is cut at y = 1 by linear interpolation,
                // then the trace ends. For example, lastPos.y = 0.9 and pos.y = 1.1 give t = 0.5,
                // so the cut x is the midpoint of the two x values.
                if (pos.y > 1.0f && lastPos.y <= 1.0f) {
                    float t = (1.0f - lastPos.y) / (pos.y - lastPos.y);
                    float clippedX = lastPos.x + t * (pos.x - lastPos.x);
                    builder.addVertex(lastPos.x, lastPos.y, 0.015f).setColor(COLOR_PARCEL[0], COLOR_PARCEL[1], COLOR_PARCEL[2], COLOR_PARCEL[3]);
                    builder.addVertex(clippedX, 1.0f, 0.015f).setColor(COLOR_PARCEL[0], COLOR_PARCEL[1], COLOR_PARCEL[2], COLOR_PARCEL[3]);
                    return;
                } else if (pos.y <= 1.0f) {
                    builder.addVertex(lastPos.x, lastPos.y, 0.015f).setColor(COLOR_PARCEL[0], COLOR_PARCEL[1], COLOR_PARCEL[2], COLOR_PARCEL[3]);
                    builder.addVertex(pos.x, pos.y, 0.015f).setColor(COLOR_PARCEL[0], COLOR_PARCEL[1], COLOR_PARCEL[2], COLOR_PARCEL[3]);
                }
            }
            lastPos = pos;
        }
    }

    /**
     * Draws filled rectangular markers for LCL, LFC, and EL at the right edge of the diagram.
     */
    @Unique
    private void pmwuao$drawFilledLevelMarkers(Tesselator tesselator, SoundingData soundingData, int levelsToShow) {
        var levels = soundingData.getSortedLevels();
        if (levels == null || !pmwuao$isAnimationComplete(levelsToShow, levels.size())) return;

        SoundingData.Indices indices = soundingData.getIndices();
        if (indices == null) return;

        // Each marker is a 0.012-tall strip from x = 0.94 to the right edge at x = 1, centered on
        // the index pressure.
        float markerSize = 0.006f;
        float markerX = 0.94f;

        // LCL - draw filled rectangle
        int lclPressure = indices.getLCLPressure();
        // A pressure of 0 or less is skipped. For example, 850 mb maps to y ≈ -0.820, giving a
        // strip from about -0.826 to -0.814.
        if (lclPressure > 0) {
            float yLCL = pmwuao$pressureToY(lclPressure);
            // Pressures that map outside the panel are not drawn.
            if (yLCL >= -1.0f && yLCL <= 1.0f) {
                pmwuao$drawFilledRect(tesselator, markerX, yLCL - markerSize, 1.0f, yLCL + markerSize, 0.025f, COLOR_LCL);
            }
        }

        // LFC - draw filled rectangle
        int lfcPressure = indices.getLFCPressure();
        if (lfcPressure > 0) {
            float yLFC = pmwuao$pressureToY(lfcPressure);
            if (yLFC >= -1.0f && yLFC <= 1.0f) {
                pmwuao$drawFilledRect(tesselator, markerX, yLFC - markerSize, 1.0f, yLFC + markerSize, 0.025f, COLOR_LFC);
            }
        }

        // EL - draw filled rectangle
        int elPressure = indices.getELPressure();
        if (elPressure > 0) {
            float yEL = pmwuao$pressureToY(elPressure);
            if (yEL >= -1.0f && yEL <= 1.0f) {
                pmwuao$drawFilledRect(tesselator, markerX, yEL - markerSize, 1.0f, yEL + markerSize, 0.025f, COLOR_EL);
            }
        }
    }

    /**
     * Draws a filled rectangle using QUADS.
     */
    @Unique
    private void pmwuao$drawFilledRect(Tesselator tesselator, float x1, float y1, float x2, float y2, float depth, float[] color) {
        // Each rectangle gets its own buffer and draw call, with corners in the same top-left,
        // bottom-left, bottom-right, top-right order as the background quad.
        BufferBuilder builder = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        builder.addVertex(x1, y2, depth).setColor(color[0], color[1], color[2], color[3]);
        builder.addVertex(x1, y1, depth).setColor(color[0], color[1], color[2], color[3]);
        builder.addVertex(x2, y1, depth).setColor(color[0], color[1], color[2], color[3]);
        builder.addVertex(x2, y2, depth).setColor(color[0], color[1], color[2], color[3]);
        MeshData meshData = builder.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }
    }

    @Unique
    private void pmwuao$drawIsobars(BufferBuilder builder) {
        // Standard pressure levels; 1000 mb lands near y = -0.959 and 100 mb on the top edge.
        int[] pressures = {1000, 925, 850, 700, 500, 400, 300, 250, 200, 150, 100};
        for (int p : pressures) {
            float y = pmwuao$pressureToY(p);
            // The range check leaves out any level whose y falls outside the panel.
            if (y >= -1f && y <= 1f) {
                builder.addVertex(-1f, y, 0.003f).setColor(COLOR_ISOBAR[0], COLOR_ISOBAR[1], COLOR_ISOBAR[2], COLOR_ISOBAR[3]);
                builder.addVertex(1f, y, 0.003f).setColor(COLOR_ISOBAR[0], COLOR_ISOBAR[1], COLOR_ISOBAR[2], COLOR_ISOBAR[3]);
            }
        }
    }

    @Unique
    private void pmwuao$drawIsotherms(BufferBuilder builder) {
        // The range reaches down to -150 because the skew shifts the top edge's window to about
        // -116..-16 °C. Colder isotherms enter the panel from the upper left, and the 10-degree
        // step gives evenly spaced slanted lines.
        for (int t = -150; t <= 60; t += 10) {
            // Steps 1050, 1025, … down to 100 mb in 25 mb steps. At p = 100, nextP is raised back
            // to 100, so the last pair has equal ends and is skipped by the equality check below.
            for (int p = 1050; p >= MIN_PRESSURE; p -= 25) {
                int nextP = p - 25;
                if (nextP < MIN_PRESSURE) nextP = 100;

                Vec2 p1 = pmwuao$skewTPosition(t, p);
                Vec2 p2 = pmwuao$skewTPosition(t, nextP);

                // A segment is dropped when either end is more than half a panel width outside;
                // otherwise each end is clamped separately onto the panel edge.
                if (p1.x <= -1.5f || p1.x >= 1.5f || p2.x <= -1.5f || p2.x >= 1.5f) continue;

                Vec2 clipped1 = pmwuao$clipToBounds(p1);
                Vec2 clipped2 = pmwuao$clipToBounds(p2);

                if (clipped1.x != clipped2.x || clipped1.y != clipped2.y) {
                    // The 0 °C and -20 °C isotherms are drawn blue instead of gray.
                    if (t == 0 || t == -20) {
                        builder.addVertex(clipped1.x, clipped1.y, 0.002f).setColor(0f, 0f, 1f, 0.8f);
                        builder.addVertex(clipped2.x, clipped2.y, 0.002f).setColor(0f, 0f, 1f, 0.8f);
                    } else {
                        builder.addVertex(clipped1.x, clipped1.y, 0.002f).setColor(COLOR_ISOTHERM[0], COLOR_ISOTHERM[1], COLOR_ISOTHERM[2], COLOR_ISOTHERM[3]);
                        builder.addVertex(clipped2.x, clipped2.y, 0.002f).setColor(COLOR_ISOTHERM[0], COLOR_ISOTHERM[1], COLOR_ISOTHERM[2], COLOR_ISOTHERM[3]);
                    }
                }
            }
        }
    }

    @Unique
    private void pmwuao$drawDryAdiabats(BufferBuilder builder) {
        // Seven adiabats, with starting values -50, -30, -10, 10, 30, 50 and 70 °C; the next step,
        // 90, is past the bound of 80.
        for (int startT = -50; startT <= 80; startT += 20) {
            float theta = startT + 273.15f;
            Vec2 lastPos = null;
            for (int p = 1050; p >= MIN_PRESSURE; p -= 10) {
                // Poisson's relation with exponent 2/7: a 30 °C (303.15 K) adiabat at 500 mb gives
                // 303.15 / 2^0.2857 ≈ 248.7 K, about -24.5 °C.
                float temp = theta / (float) Math.pow(1000f / p, 0.2857142857f);
                float tempC = temp - 273.15f;

                Vec2 pos = pmwuao$skewTPosition(tempC, p);
                // A segment is skipped only when both ends lie at or beyond the same side limit of
                // ±1.5; otherwise both ends are clamped onto the panel.
                if (lastPos != null && (pos.x > -1.5f || lastPos.x > -1.5f) && (pos.x < 1.5f || lastPos.x < 1.5f)) {
                    Vec2 clippedLast = pmwuao$clipToBounds(lastPos);
                    Vec2 clippedCurrent = pmwuao$clipToBounds(pos);
                    if (clippedLast.x != clippedCurrent.x || clippedLast.y != clippedCurrent.y) {
                        builder.addVertex(clippedLast.x, clippedLast.y, 0.001f).setColor(COLOR_DRY_ADIABAT[0], COLOR_DRY_ADIABAT[1], COLOR_DRY_ADIABAT[2], COLOR_DRY_ADIABAT[3]);
                        builder.addVertex(clippedCurrent.x, clippedCurrent.y, 0.001f).setColor(COLOR_DRY_ADIABAT[0], COLOR_DRY_ADIABAT[1], COLOR_DRY_ADIABAT[2], COLOR_DRY_ADIABAT[3]);
                    }
                }
                lastPos = pos;
            }
        }
    }

    @Unique
    private void pmwuao$drawMoistAdiabats(BufferBuilder builder) {
        // Seven curves, each starting at 1000 mb with the listed temperature.
        float[] startTemps = {-20f, -10f, 0f, 8f, 16f, 24f, 32f};
        for (float startT : startTemps) {
            Vec2 lastPos = null;
            float curTemp = startT;

            // Temperature is integrated step by step, so each point depends on every earlier 25 mb
            // step; 37 points are produced, from 1000 down to 100 mb.
            for (int p = 1000; p >= MIN_PRESSURE; p -= 25) {
                Vec2 pos = pmwuao$skewTPosition(curTemp, p);
                if (lastPos != null) {
                    // Drawn when either end is inside the panel. Unlike the other grid lines, a
                    // segment whose clamped ends meet is still emitted.
                    if (pmwuao$isInBounds(pos) || pmwuao$isInBounds(lastPos)) {
                        Vec2 clippedLast = pmwuao$clipToBounds(lastPos);
                        Vec2 clippedCurrent = pmwuao$clipToBounds(pos);
                        builder.addVertex(clippedLast.x, clippedLast.y, 0.001f).setColor(COLOR_MOIST_ADIABAT[0], COLOR_MOIST_ADIABAT[1], COLOR_MOIST_ADIABAT[2], COLOR_MOIST_ADIABAT[3]);
                        builder.addVertex(clippedCurrent.x, clippedCurrent.y, 0.001f).setColor(COLOR_MOIST_ADIABAT[0], COLOR_MOIST_ADIABAT[1], COLOR_MOIST_ADIABAT[2], COLOR_MOIST_ADIABAT[3]);
                    }
                }
                lastPos = pos;

                // The rate is computed at the current step's temperature and pressure and applied
                // to get the next point's temperature.
                float dtdp = pmwuao$moistAdiabaticLapseRate(curTemp, p);
                // The rate is per metre; a 25 mb step rises 287 * T / (9.81 * p) metres per mb
                // (hydrostatic balance), about 210 m near 1000 mb.
                curTemp = curTemp - dtdp * 287f * (curTemp + 273.15f) / (9.81f * p) * 25f;
            }
        }
    }

    @Unique
    private Vec2 pmwuao$skewTPosition(float temp, float pressure) {
        // Worked example: 0 °C at 1050 mb gives y = -1, heightFraction 0, skewedMaxTemp 50, so x =
        // 1 - 50 / 100 * 2 = 0. At 100 mb the same 0 °C gives skewedMaxTemp ≈ -15.8 and x ≈ 1.32,
        // off the right edge, which is why isotherms slant right going up.
        float y = pmwuao$pressureToY(pressure);
        float heightFraction = (y + 1f) / 2f;
        float skewedMaxTemp = MAX_TEMP - heightFraction * SKEW_YRANGE;
        float x = 1f - (skewedMaxTemp - temp) / TEMP_RANGE * 2f;
        return new Vec2(x, y);
    }

    @Unique
    private float pmwuao$pressureToY(float pressure) {
        float logRange = LOG_PMAX - LOG_PMIN;
        // Pressures below 100 mb give y above 1 and above 1050 mb give y below -1. For example,
        // 500 mb gives logFromBottom ≈ 0.742 and normalized ≈ 0.316, so y ≈ -0.37.
        float logFromBottom = LOG_PMAX - (float) Math.log(pressure);
        float normalized = logFromBottom / logRange;
        return normalized * 2f - 1f;
    }

    @Unique
    private float pmwuao$moistAdiabaticLapseRate(float t, float p) {
        // es is the saturation vapour pressure in mb from a Magnus-type exponential and ws the
        // saturation mixing ratio in kg/kg. At 20 °C and 1000 mb, es ≈ 23.4 and ws ≈ 0.0149.
        float es = 6.112f * (float) Math.exp(17.67f * t / (t + 243.5f));
        float ws = 0.622f * es / (p - es);
        float tk = t + 273.15f;
        float eps = 0.622f;
        float Cp = 1004f;
        // The latent heat of vaporisation falls linearly with temperature in °C.
        float lv = 2501000f - 2370f * t;
        float top = 1f + (lv * ws) / (287f * tk);
        float bottom = 1f + (lv * lv * ws * eps) / (Cp * 287f * tk * tk);
        // With no moisture (ws = 0), top and bottom are both 1 and this returns 0.0098, the dry
        // rate in K per metre.
        return 9.8f * top / bottom / 1000f;
    }

    @Unique
    private boolean pmwuao$isInBounds(Vec2 pos) {
        // Edges count as inside.
        return pos.x >= -1f && pos.x <= 1f && pos.y >= -1f && pos.y <= 1f;
    }

    @Unique
    private Vec2 pmwuao$clipToBounds(Vec2 pos) {
        // Each coordinate is clamped on its own: (1.3, 0.5) becomes (1, 0.5), so a point outside
        // is moved to the nearest edge and not to where its segment crosses it.
        float x = Math.max(-1f, Math.min(1f, pos.x));
        float y = Math.max(-1f, Math.min(1f, pos.y));
        return new Vec2(x, y);
    }

    // === Hodograph Rendering Methods ===

    @Unique
    private void pmwuao$doHodographRender(T blockEntity, PoseStack poseStack, MultiBufferSource bufferSource,
                                           SoundingData soundingData, int levelsToShow) {
        // Panel placement, shader and background follow pmwuao$doSkewTRender, so both modes fill
        // the same face area.
        BlockState blockState = blockEntity.getBlockState();
        Direction facing = blockState.getValue(SoundingViewerBlock.FACING);

        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.pushMatrix();
        modelViewStack.mul(poseStack.last().pose());
        modelViewStack.translate(0.5f, 0.5f, 0.5f);

        Quaternionf rotation = switch (facing) {
            case NORTH -> Axis.YP.rotationDegrees(180f);
            case EAST -> Axis.YP.rotationDegrees(90f);
            case WEST -> Axis.YP.rotationDegrees(270f);
            default -> Axis.YP.rotationDegrees(0f);
        };

        modelViewStack.rotate(rotation);
        modelViewStack.translate(0f, 0f, 0.55f);
        RenderSystem.applyModelViewMatrix();

        RenderSystem.enableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.defaultBlendFunc();

        Tesselator tesselator = Tesselator.getInstance();

        // Draw black background matching Skew-T format
        BufferBuilder bufferBuilder = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        bufferBuilder.addVertex(-1f, 1f, 0f).setColor(0f, 0f, 0f, 1f);
        bufferBuilder.addVertex(-1f, -1f, 0f).setColor(0f, 0f, 0f, 1f);
        bufferBuilder.addVertex(1f, -1f, 0f).setColor(0f, 0f, 0f, 1f);
        bufferBuilder.addVertex(1f, 1f, 0f).setColor(0f, 0f, 0f, 1f);

        MeshData meshData = bufferBuilder.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }

        // Draw hodograph elements
        BufferBuilder lineBuilder = tesselator.begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);

        pmwuao$drawHodographRings(lineBuilder);
        pmwuao$drawHodographAxes(lineBuilder);

        // Rings and axes are drawn even when no wind data is present.
        if (soundingData != null && soundingData.hasWindData()) {
            pmwuao$drawHodographTrace(lineBuilder, soundingData, levelsToShow);
        }

        meshData = lineBuilder.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }

        // Draw filled storm motion markers
        if (soundingData != null && soundingData.getIndices() != null) {
            var levels = soundingData.getSortedLevels();
            if (levels != null && pmwuao$isAnimationComplete(levelsToShow, levels.size())) {
                pmwuao$drawFilledStormMotionMarkers(tesselator, soundingData);
            }
        }

        // Only popMatrix is used here to restore the stack saved above.
        modelViewStack.popMatrix();
        RenderSystem.applyModelViewMatrix();

        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    @Unique
    private void pmwuao$drawHodographRings(BufferBuilder builder) {
        // Speed rings every 10 knots
        int[] speeds = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};

        // The radius is the speed divided by HODO_MAX_SPEED, so the 100 ring touches the panel
        // edges at the axis ends; a speed above HODO_MAX_SPEED would be skipped.
        for (int speed : speeds) {
            float radius = speed / HODO_MAX_SPEED;
            if (radius > 1.0f) continue;

            // 36 segments of 10 degrees each approximate every ring.
            int segments = 36;
            for (int i = 0; i < segments; i++) {
                float angle1 = (float)(2 * Math.PI * i / segments);
                float angle2 = (float)(2 * Math.PI * (i + 1) / segments);

                float x1 = radius * (float)Math.cos(angle1);
                float y1 = radius * (float)Math.sin(angle1);
                float x2 = radius * (float)Math.cos(angle2);
                float y2 = radius * (float)Math.sin(angle2);

                builder.addVertex(x1, y1, 0.001f).setColor(HODO_COLOR_RING[0], HODO_COLOR_RING[1], HODO_COLOR_RING[2], HODO_COLOR_RING[3]);
                builder.addVertex(x2, y2, 0.001f).setColor(HODO_COLOR_RING[0], HODO_COLOR_RING[1], HODO_COLOR_RING[2], HODO_COLOR_RING[3]);
            }
        }
    }

    @Unique
    private void pmwuao$drawHodographAxes(BufferBuilder builder) {
        // The axes cross at the panel center, where u = v = 0, and run the full width and height.
        float[] axisColor = {0.5f, 0.5f, 0.5f, 1.0f};

        // Horizontal axis (v = 0)
        builder.addVertex(-1f, 0f, 0.002f).setColor(axisColor[0], axisColor[1], axisColor[2], axisColor[3]);
        builder.addVertex(1f, 0f, 0.002f).setColor(axisColor[0], axisColor[1], axisColor[2], axisColor[3]);

        // Vertical axis (u = 0)
        builder.addVertex(0f, -1f, 0.002f).setColor(axisColor[0], axisColor[1], axisColor[2], axisColor[3]);
        builder.addVertex(0f, 1f, 0.002f).setColor(axisColor[0], axisColor[1], axisColor[2], axisColor[3]);
    }

    @Unique
    private void pmwuao$drawHodographTrace(BufferBuilder builder, SoundingData soundingData, int levelsToShow) {
        List<SoundingLevel> windLevels = soundingData.getWindLevels();
        // With no wind levels only rings and axes show.
        if (windLevels.isEmpty()) return;

        if (levelsToShow < 1) return;

        // Heights are measured from the sounding's minimum height to pick layer colors.
        float surfaceHeight = soundingData.getMinHeight();
        SoundingLevel lastLevel = null;
        float lastU = 0, lastV = 0;

        int levelCount = 0;
        for (var level : windLevels) {
            if (levelCount >= levelsToShow) break;
            levelCount++;

            // The u and v components are divided by HODO_MAX_SPEED and clamped: u = 30, v = -45
            // gives (0.3, -0.45), and anything beyond ±100 sits on the edge.
            float height = level.getHeightM();
            float u = level.getWindU();
            float v = level.getWindV();

            float[] color = pmwuao$getHodographColor(height, surfaceHeight);
            // The first level above 12 km AGL ends the trace, so no later level is drawn even if
            // lower.
            if (color == null) break;

            float x = u / HODO_MAX_SPEED;
            float y = v / HODO_MAX_SPEED;
            x = Math.max(-1.0f, Math.min(1.0f, x));
            y = Math.max(-1.0f, Math.min(1.0f, y));

            // Each segment takes the color of its newer, upper end, so a segment crossing 1 km is
            // drawn in the 1–3 km color.
            if (lastLevel != null) {
                float lastX = lastU / HODO_MAX_SPEED;
                float lastY = lastV / HODO_MAX_SPEED;
                lastX = Math.max(-1.0f, Math.min(1.0f, lastX));
                lastY = Math.max(-1.0f, Math.min(1.0f, lastY));

                builder.addVertex(lastX, lastY, 0.01f).setColor(color[0], color[1], color[2], color[3]);
                builder.addVertex(x, y, 0.01f).setColor(color[0], color[1], color[2], color[3]);
            }

            lastLevel = level;
            lastU = u;
            lastV = v;
        }
    }

    /**
     * Draws filled storm motion markers as solid circles.
     */
    @Unique
    private void pmwuao$drawFilledStormMotionMarkers(Tesselator tesselator, SoundingData soundingData) {
        SoundingData.Indices indices = soundingData.getIndices();
        if (indices == null) return;

        // Markers are 0.01 in radius, a 1-knot equivalent on the hodograph scale.
        float circleRadius = 0.010f;
        int segments = 16;  // Number of vertices around circle

        // Right Moving (RM) - Blue
        int rmDir = indices.getRMDirection();
        int rmSpd = indices.getRMSpeed();
        // A speed of 0 or less means that motion is not drawn.
        if (rmSpd > 0) {
            Vec2 rmPos = pmwuao$stormMotionToHodoPos(rmDir, rmSpd);
            pmwuao$drawFilledCircle(tesselator, rmPos.x, rmPos.y, circleRadius, segments, HODO_COLOR_RM);
        }

        // Left Moving (LM) - Red
        int lmDir = indices.getLMDirection();
        int lmSpd = indices.getLMSpeed();
        if (lmSpd > 0) {
            Vec2 lmPos = pmwuao$stormMotionToHodoPos(lmDir, lmSpd);
            pmwuao$drawFilledCircle(tesselator, lmPos.x, lmPos.y, circleRadius, segments, HODO_COLOR_LM);
        }

        // Mean Wind - Orange
        int mwDir = indices.getMWDirection();
        int mwSpd = indices.getMWSpeed();
        if (mwSpd > 0) {
            Vec2 mwPos = pmwuao$stormMotionToHodoPos(mwDir, mwSpd);
            pmwuao$drawFilledCircle(tesselator, mwPos.x, mwPos.y, circleRadius, segments, HODO_COLOR_MW);
        }
    }

    /**
     * Draws a solid filled circle using TRIANGLE_FAN.
     */
    @Unique
    private void pmwuao$drawFilledCircle(Tesselator tesselator, float centerX, float centerY, float radius, int segments, float[] color) {
        // A fan of one center vertex plus 17 perimeter vertices (i = 0..16); the last repeats the
        // first to close the circle. Each circle is its own draw call.
        BufferBuilder builder = tesselator.begin(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);

        // Center vertex
        builder.addVertex(centerX, centerY, 0.025f).setColor(color[0], color[1], color[2], color[3]);

        // Perimeter vertices (repeat first vertex to close the fan)
        for (int i = 0; i <= segments; i++) {
            float angle = (float)(2 * Math.PI * i / segments);
            float x = centerX + radius * (float)Math.cos(angle);
            float y = centerY + radius * (float)Math.sin(angle);
            builder.addVertex(x, y, 0.025f).setColor(color[0], color[1], color[2], color[3]);
        }

        MeshData meshData = builder.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }
    }

    @Unique
    private Vec2 pmwuao$stormMotionToHodoPos(int direction, int speed) {
        // Direction is in degrees: 0 gives +v (up) and 90 gives +u (right). For example, 90° at 30
        // gives (0.3, 0).
        double dirRad = Math.toRadians(direction);

        float u = (float)(speed * Math.sin(dirRad));
        float v = (float)(speed * Math.cos(dirRad));

        // Scale by the hodograph's full speed range and clamp to the panel
        float x = u / HODO_MAX_SPEED;
        float y = v / HODO_MAX_SPEED;

        return new Vec2(
            Math.max(-1f, Math.min(1f, x)),
            Math.max(-1f, Math.min(1f, y))
        );
    }

    @Unique
    private float[] pmwuao$getHodographColor(float heightM, float surfaceHeight) {
        // Upper bounds are inclusive: exactly 1000 m AGL is still the lowest layer. For example, a
        // level at 2500 m over a 200 m surface is 2300 m AGL and gets the dark red 1–3 km color.
        float heightAgl = heightM - surfaceHeight;

        // Returning null makes pmwuao$drawHodographTrace stop at this level.
        if (heightAgl > 12000) return null;  // Don't draw above 12km AGL

        // Return layer colors by height above ground
        if (heightAgl <= 1000) return HODO_COLOR_0_1KM;    // SFC-1km: Magenta
        else if (heightAgl <= 3000) return HODO_COLOR_1_3KM;   // 1-3km: Red
        else if (heightAgl <= 6000) return HODO_COLOR_3_6KM;   // 3-6km: Green
        else if (heightAgl <= 9000) return HODO_COLOR_6_9KM;   // 6-9km: Yellow
        else return HODO_COLOR_9_12KM;                          // 9-12km: Cyan
    }
}
