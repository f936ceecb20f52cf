/*
 * Renders gun muzzle effects from sprite-sheet atlases: the fire at the muzzle, either as
 * configured layers or as a simpler pair of side and front textures, plus smoke particles. Flame
 * timing comes from the wall-clock age since the shot's start time. Every random choice is drawn
 * from a hash of that start time, so one shot looks the same on each render frame. renderFlame is
 * the entry point for fire; its layered path first asks detailTier for a distance tier that
 * decides which layers are drawn. Every path ends in drawAtlasQuad or drawEnergyPulse writing
 * vertices.
 */
package com.selrinia.gwo.client.render.fx.muzzleFlash;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.render.GwoRenderTypes;
import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SequencedMuzzleEffectRenderer {
    /**
     * Scratch vector shared by all calls, so detailTier can read a translation without allocating.
     */
    private static final Vector3f TEMP_TRANSLATION = new Vector3f();

    private SequencedMuzzleEffectRenderer() {
    }

    /**
     * Returns false when the flame isn't handled here: null input, alpha at or below zero, or no
     * sequenced flame configured. True means the flame is covered, even when nothing was drawn
     * because its time is over.
     */
    public static boolean renderFlame(final PoseStack.Pose muzzlePose, final MultiBufferSource buffer,
            final GunDefinition.MuzzleEffectSettings settings, final long startTime, final boolean inFirstPerson,
            final float alphaMultiplier) {
        if (muzzlePose == null || buffer == null || settings == null || alphaMultiplier <= 0f) {
            return false;
        }
        final var visual = settings.visual();
        if (!visual.hasSequencedFlame()) {
            return false;
        }

        // Clamped at zero so a start time ahead of the clock counts as age 0.
        final long age = Math.max(0L, System.currentTimeMillis() - startTime);
        // Configured layers take over fully, and the side and front textures below are then not
        // drawn.
        if (!visual.flameLayers().isEmpty()) {
            renderLayeredFlame(muzzlePose, buffer, settings, visual, startTime, age, inFirstPerson, alphaMultiplier);
            return true;
        }
        if (age > visual.flameDurationMs()) {
            return true;
        }

        // Non-looping, so the flame holds its last frame until the duration ends.
        final int frame = frameIndex(age, visual.flameFps(), visual.flameFrames(), false);
        final var base = muzzlePose.copy();
        final float scale = settings.scale() * settings.flameScale();
        base.pose().scale(scale, scale, scale);

        if (visual.flameSideTexture() != null) {
            final var sideVertex = buffer
                    .getBuffer(GwoRenderTypes.getMuzzleFlashAdditive(visual.flameSideTexture()));
            // Two side quads at rolls 0 and −π/2 form a cross around the barrel axis, so the flame
            // has width from any side view.
            drawSide(base, sideVertex, frame, visual.flameColumns(), visual.flameRows(),
                    visual.flameSideScale(), 0f, alphaMultiplier);
            drawSide(base, sideVertex, frame, visual.flameColumns(), visual.flameRows(),
                    visual.flameSideScale(), (float) -(Math.PI / 2.0), alphaMultiplier);
        }

        if (visual.flameFrontTexture() != null) {
            final var frontVertex = buffer
                    .getBuffer(GwoRenderTypes.getMuzzleFlashAdditive(visual.flameFrontTexture()));
            // Copied from the scaled base so the front scale multiplies onto the shared scale
            // without changing the side quads' pose.
            final var front = base.copy();
            final float frontScale = visual.flameFrontScale();
            front.pose().scale(frontScale, frontScale, frontScale);
            drawAtlasQuad(front.pose(), frontVertex, frame, visual.flameColumns(), visual.flameRows(),
                    alphaMultiplier);
        }
        return true;
    }

    /**
     * Draws each configured layer that passes four tests: it has a texture or is an energy pulse,
     * its LOD tier fits the current detail, its chance roll passes, and the shot age falls inside
     * its time window.
     */
    private static void renderLayeredFlame(final PoseStack.Pose muzzlePose,
            final MultiBufferSource buffer,
            final GunDefinition.MuzzleEffectSettings settings,
            final GunDefinition.MuzzleVisualSettings visual,
            final long startTime,
            final long age,
            final boolean firstPerson,
            final float alphaMultiplier) {
        // A tier of −1 means the muzzle is beyond the maximum distance, so no layer is drawn.
        final int detailTier = detailTier(muzzlePose.pose(), visual.flameLod(), firstPerson);
        if (detailTier < 0) {
            return;
        }
        final var base = muzzlePose.copy();
        final float scale = settings.scale() * settings.flameScale();
        base.pose().scale(scale, scale, scale);
        // Seeded from the start time so the chance, frame and roll choices stay fixed across all
        // render frames of one shot.
        final long shotSeed = mix64(startTime);
        int layerIndex = 0;
        for (final var layer : visual.flameLayers()) {
            // Mixing in the name hash and the position in the list gives layers that share a name
            // different seeds.
            final long layerSeed = mix64(shotSeed ^ (layer.name() == null ? 0L : layer.name().hashCode())
                    ^ ((long) layerIndex * 0x9E3779B97F4A7C15L));
            if ((layer.texture() == null && layer.type() != GunDefinition.MuzzleFlashLayerType.ENERGY_PULSE)
                    || layer.lodTier() > detailTier
                    || deterministicUnit(layerSeed ^ 0xD1B54A32D192ED03L) >= layer.chance()) {
                // layerIndex must advance on every path, skips included, or later layers would get
                // other seeds and change their rolls.
                layerIndex++;
                continue;
            }
            final long layerAge = age - layer.startMs();
            if (layerAge < 0L || layerAge > layer.durationMs()) {
                layerIndex++;
                continue;
            }

            // E.g. layer startMs 20, duration 100, shot age 76: layerAge is 56, the envelope is
            // 0.5, and alpha is multiplier × layer alpha × 0.5.
            final float envelope = flameEnvelope(layerAge, layer.durationMs());
            final float alpha = alphaMultiplier * layer.alpha() * envelope;
            if (alpha <= 0.001f) {
                layerIndex++;
                continue;
            }

            final var sample = layer.randomFrame()
                    ? randomFrameSample(layerSeed, layer.frames())
                    : frameSample(layerAge, layer.fps(), layer.frames());
            final float rotation = layer.randomRoll()
                    ? (float) (deterministicUnit(layerSeed ^ 0x94D049BB133111EBL) * Math.PI * 2.0)
                    : 0f;
            if (layer.type() == GunDefinition.MuzzleFlashLayerType.ENERGY_PULSE) {
                final var pulseVertex = buffer.getBuffer(GwoRenderTypes.ENERGY_PULSE);
                drawEnergyPulse(base, pulseVertex, layer, alpha);
                layerIndex++;
                continue;
            }

            final var vertex = buffer.getBuffer(GwoRenderTypes.getMuzzleFlashAdditive(layer.texture()));
            // With frame blending, the current frame fades out by the blend fraction while the
            // next fades in, cross-fading between atlas cells. Without it, the current frame is
            // drawn at full alpha.
            drawLayerFrame(base, vertex, layer, sample.currentFrame(),
                    alpha * (layer.frameBlend() ? (1f - sample.blend()) : 1f), rotation);
            if (layer.frameBlend() && sample.nextFrame() != sample.currentFrame() && sample.blend() > 0.001f) {
                drawLayerFrame(base, vertex, layer, sample.nextFrame(), alpha * sample.blend(), rotation);
            }
            layerIndex++;
        }
    }

    /**
     * Draws three filled ellipses in the layer colour, each a fan of 12 wedges that is opaque at
     * the centre and fully transparent at the rim. Plane 0 faces down the axis as a circle of
     * diameter width. Planes 1 and 2 are turned to contain the axis at rolls 0 and π/2, stretched
     * to length and shifted back by 0.6 of the half-length.
     */
    private static void drawEnergyPulse(final PoseStack.Pose base,
            final VertexConsumer out,
            final GunDefinition.MuzzleFlashLayer layer,
            final float alpha) {
        // Colour is packed as 0xRRGGBB; e.g. 0xFF8000 gives red 1.0, green about 0.5 and blue 0.
        final float red = ((layer.color() >> 16) & 0xFF) / 255f;
        final float green = ((layer.color() >> 8) & 0xFF) / 255f;
        final float blue = (layer.color() & 0xFF) / 255f;
        for (int plane = 0; plane < 3; plane++) {
            final var matrix = new Matrix4f(base.pose()).translate(0f, 0f, layer.offset());
            if (plane > 0) {
                matrix.rotateZ((plane - 1) * (float) (Math.PI / 2.0)).rotateX((float) (Math.PI / 2.0));
            }

            final float width = layer.width() * 0.5f;
            final float length = (plane == 0 ? layer.width() : layer.length()) * 0.5f;
            if (plane > 0) {
                matrix.translate(0f, -length * 0.6f, 0f);
            }
            for (int i = 0; i < 12; i++) {
                final double a0 = (Math.PI * i) / 6.0;
                final double a1 = (Math.PI * (i + 1)) / 6.0;
                final float x0 = (float) Math.cos(a0) * width;
                final float y0 = (float) Math.sin(a0) * length;
                final float x1 = (float) Math.cos(a1) * width;
                final float y1 = (float) Math.sin(a1) * length;
                // Each wedge is written as four vertices with the centre repeated, so it is a quad
                // whose fourth corner collapses onto the first.
                out.addVertex(matrix, 0f, 0f, 0f).setColor(red, green, blue, alpha);
                out.addVertex(matrix, x0, y0, 0f).setColor(red, green, blue, 0f);
                out.addVertex(matrix, x1, y1, 0f).setColor(red, green, blue, 0f);
                out.addVertex(matrix, 0f, 0f, 0f).setColor(red, green, blue, alpha);
            }
        }
    }

    private static void drawLayerFrame(final PoseStack.Pose base,
            final VertexConsumer vertex,
            final GunDefinition.MuzzleFlashLayer layer,
            final int frame,
            final float alpha,
            final float rotation) {
        if (alpha <= 0.001f) {
            return;
        }
        // A FRONT layer is one quad facing down the barrel axis, pushed to offset along z, spun by
        // the roll and stretched to width by length. Every other type goes to the axial planes
        // below.
        if (layer.type() == GunDefinition.MuzzleFlashLayerType.FRONT) {
            final var front = base.copy();
            front.pose().translate(0f, 0f, layer.offset());
            if (rotation != 0f) {
                front.pose().rotateZ(rotation);
            }
            front.pose().scale(layer.width(), layer.length(), 1f);
            drawAtlasQuad(front.pose(), vertex, frame, layer.columns(), layer.rows(), alpha);
            return;
        }

        // At least one plane is drawn even for zero or negative counts. Planes are spread over
        // half a turn; e.g. 3 planes sit at rolls of 0, 60 and 120 degrees plus the layer's own
        // roll.
        final int planes = Math.max(1, layer.planes());
        for (int plane = 0; plane < planes; plane++) {
            final float planeRoll = rotation + (plane * ((float) Math.PI / planes));
            drawAxial(base, vertex, frame, layer.columns(), layer.rows(), layer.width(), layer.length(),
                    layer.offset(), planeRoll, alpha);
        }
    }

    private static void drawAxial(final PoseStack.Pose base,
            final VertexConsumer vertex,
            final int frame,
            final int columns,
            final int rows,
            final float width,
            final float length,
            final float offset,
            final float roll,
            final float alpha) {
        // The roll turns the quad about its length axis, which the X rotation then lays along z.
        // Because the translate comes first, the quad spans z from offset − length to offset.
        final var plane = base.copy();
        plane.pose().translate(0f, 0f, offset - (0.5f * length));
        plane.pose().rotateXYZ(-(float) (Math.PI / 2.0), roll, 0f);
        plane.pose().scale(width, length, 1f);
        drawAtlasQuad(plane.pose(), vertex, frame, columns, rows, alpha);
    }

    /**
     * Returns 2, 1, 0 or −1, from full detail down to not drawn, and first person always gets full
     * detail. Otherwise the distance is the length of the pose's translation; e.g. with full 8,
     * medium 24 and max 64, a muzzle 30 units away gets tier 0.
     */
    static int detailTier(final Matrix4f pose, final GunDefinition.MuzzleFlashLod lod, final boolean firstPerson) {
        if (firstPerson) {
            return 2;
        }
        final var safe = lod == null ? GunDefinition.MuzzleFlashLod.defaults() : lod;
        final float distance = pose == null ? 0f : pose.getTranslation(TEMP_TRANSLATION).length();
        if (distance <= safe.fullDistance()) {
            return 2;
        }
        if (distance <= safe.mediumDistance()) {
            return 1;
        }
        if (distance <= safe.maxDistance()) {
            return 0;
        }
        return -1;
    }

    /**
     * Rises from 0.82 to 1 over the first 12% of the duration, then falls to 0 at the end along a
     * smoothstep curve. E.g. at progress 0.56, fade is 0.5, smooth is 0.5 and the result is 0.5. A
     * duration of zero or less is treated as 1 ms.
     */
    static float flameEnvelope(final long ageMs, final int durationMs) {
        final float progress = Mth.clamp((float) ageMs / Math.max(1, durationMs), 0f, 1f);
        if (progress < 0.12f) {
            return Mth.lerp(progress / 0.12f, 0.82f, 1f);
        }
        final float fade = (progress - 0.12f) / 0.88f;
        final float smooth = fade * fade * (3f - 2f * fade);
        return 1f - smooth;
    }

    /**
     * An fps below 1 counts as 1. E.g. age 125 ms at 20 fps with 4 frames gives position 2.5,
     * frames 2 and 3, and blend 0.5. At age 250 both frames are clamped to 3 and blend is 0, so
     * the animation holds its last frame.
     */
    static FrameSample frameSample(final long ageMs, final float fps, final int frameCount) {
        final int frames = Math.max(1, frameCount);
        final float framePosition = Math.max(0f, ageMs * Math.max(1f, fps) / 1000f);
        final int current = Math.min(frames - 1, (int) Math.floor(framePosition));
        final int next = Math.min(frames - 1, current + 1);
        final float blend = current == next ? 0f : framePosition - (float) Math.floor(framePosition);
        return new FrameSample(current, next, Mth.clamp(blend, 0f, 1f));
    }

    static FrameSample randomFrameSample(final long seed, final int frameCount) {
        final int frames = Math.max(1, frameCount);
        // The unit value is below 1, and the clamp also catches a product that rounds up to
        // frames.
        final int frame = (int) Math.floor(deterministicUnit(seed ^ 0xBF58476D1CE4E5B9L) * frames);
        final int clamped = Math.clamp(frame, 0, frames - 1);
        return new FrameSample(clamped, clamped, 0f);
    }

    /**
     * Keeps the top 53 bits of the mixed seed and scales them into [0, 1), the range a double can
     * represent evenly at that step.
     */
    static double deterministicUnit(final long seed) {
        return (mix64(seed) >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * The xor-shifts and multiplications spread each input bit over the whole output, so start
     * times a millisecond apart give unrelated seeds.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return value;
    }

    /**
     * Looks up the non-additive render type for the texture. Rotation comes before scaling in the
     * matrix, so the roll turns the finished width-by-height quad instead of skewing it.
     */
    public static void renderSmokeParticle(final PoseStack.Pose pose, final MultiBufferSource buffer,
            final ResourceLocation texture, final int columns, final int rows, final int frameCount,
            final float framesPerSecond, final long animationStart, final long now, final float width,
            final float height, final float alpha, final boolean loop,
            final float rotation, final float red, final float green, final float blue, final int packedLight) {
        if (pose == null || buffer == null || texture == null || alpha <= 0f) {
            return;
        }
        final long age = Math.max(0L, now - animationStart);
        final int frame = frameIndex(age, framesPerSecond, frameCount, loop);
        final var particle = pose.copy();
        particle.pose().rotateZ(rotation);
        particle.pose().scale(width, height, 1f);
        final var vertex = buffer.getBuffer(GwoRenderTypes.getMuzzleFlash(texture));
        drawAtlasQuad(particle.pose(), vertex, frame, columns, rows, red, green, blue, alpha, packedLight);
    }

    /**
     * Variant for callers that already hold a placed matrix and a vertex consumer; only the frame
     * choice and the draw happen here.
     */
    public static void renderSmokeParticle(final Matrix4f pose, final VertexConsumer vertex,
            final int columns, final int rows, final int frameCount, final float framesPerSecond,
            final long animationStart, final long now, final float alpha, final boolean loop,
            final float red, final float green, final float blue, final int packedLight) {
        if (pose == null || vertex == null || alpha <= 0f) {
            return;
        }
        final long age = Math.max(0L, now - animationStart);
        final int frame = frameIndex(age, framesPerSecond, frameCount, loop);
        drawAtlasQuad(pose, vertex, frame, columns, rows, red, green, blue, alpha, packedLight);
    }

    /**
     * E.g. age 900 ms at 10 fps with 4 frames gives raw 9; looping yields frame 1, and non-looping
     * holds frame 3.
     */
    static int frameIndex(final long ageMs, final float framesPerSecond, final int frameCount, final boolean loop) {
        final int frames = Math.max(1, frameCount);
        final int raw = Math.max(0, (int) Math.floor(ageMs * Math.max(1f, framesPerSecond) / 1000f));
        return loop ? raw % frames : Math.min(frames - 1, raw);
    }

    private static void drawSide(final PoseStack.Pose base, final VertexConsumer vertex, final int frame, final int columns,
            final int rows, final float scale, final float rotation, final float alphaMultiplier) {
        // The translate comes first, and the X rotation lays the quad's height along z, so after
        // scaling the quad spans z from −scale to 0 behind the base origin.
        final var side = base.copy();
        side.pose().translate(0f, 0f, -0.5f * scale);
        side.pose().rotateXYZ((float) (Math.PI / 2.0), rotation, 0f);
        side.pose().scale(scale, scale, scale);
        drawAtlasQuad(side.pose(), vertex, frame, columns, rows, alphaMultiplier);
    }

    private static void drawAtlasQuad(final Matrix4f pose, final VertexConsumer vertex, final int frame, final int columns,
            final int rows, final float alphaMultiplier) {
        drawAtlasQuad(pose, vertex, frame, columns, rows, 1f, 1f, 1f, alphaMultiplier, LightTexture.FULL_BRIGHT);
    }

    private static void drawAtlasQuad(final Matrix4f pose, final VertexConsumer vertex, final int frame, final int columns,
            final int rows, final float red, final float green, final float blue, final float alphaMultiplier,
            final int packedLight) {
        // Grids are row-major, and frames wrap with floorMod, negative ones included. E.g. 4
        // columns, 2 rows and frame 9 give cell 1, column 1, row 0, so u runs 0.25 to 0.5 and v
        // runs 0 to 0.5.
        final int safeColumns = Math.max(1, columns);
        final int safeRows = Math.max(1, rows);
        final int cell = Math.floorMod(frame, safeColumns * safeRows);
        final int column = cell % safeColumns;
        final int row = cell / safeColumns;

        final float u0 = column / (float) safeColumns;
        final float u1 = (column + 1) / (float) safeColumns;
        final float v0 = row / (float) safeRows;
        final float v1 = (row + 1) / (float) safeRows;

        // Alpha and colour are clamped so that over-range products of the multiplied factors stay
        // within 0 to 1.
        final float alpha = Mth.clamp(alphaMultiplier, 0f, 1f);
        final float r = Mth.clamp(red, 0f, 1f);
        final float g = Mth.clamp(green, 0f, 1f);
        final float b = Mth.clamp(blue, 0f, 1f);
        vertex.addVertex(pose, -0.5f, 0.5f, 0f).setColor(r, g, b, alpha).setUv(u0, v0)
                .setLight(packedLight)
                .setOverlay(OverlayTexture.NO_OVERLAY);
        vertex.addVertex(pose, 0.5f, 0.5f, 0f).setColor(r, g, b, alpha).setUv(u1, v0)
                .setLight(packedLight)
                .setOverlay(OverlayTexture.NO_OVERLAY);
        vertex.addVertex(pose, 0.5f, -0.5f, 0f).setColor(r, g, b, alpha).setUv(u1, v1)
                .setLight(packedLight)
                .setOverlay(OverlayTexture.NO_OVERLAY);
        vertex.addVertex(pose, -0.5f, -0.5f, 0f).setColor(r, g, b, alpha).setUv(u0, v1)
                .setLight(packedLight)
                .setOverlay(OverlayTexture.NO_OVERLAY);
    }

    /**
     * Holds two atlas frames and the 0-to-1 weight of the second; equal frames always carry a
     * blend of 0.
     */
    record FrameSample(int currentFrame, int nextFrame, float blend) {
    }
}
