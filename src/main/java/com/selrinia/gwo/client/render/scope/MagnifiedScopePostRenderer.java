/*
 * Draws magnified-scope overlays (eye-box shadow, lens reflection, reticle and optional
 * rangefinder text) straight onto the main framebuffer. A caller builds a Frame and hands it to
 * queue, and a later render call takes it out, saves the GL stencil, scissor, rasterizer-discard
 * and color-mask state, runs the passes in that order, and restores the state afterwards. Each
 * pass projects the frame's clip vertices through modelView and then projection into normalized
 * device coordinates, then draws them under identity matrices. geometry turns a model node's
 * triangles, or its bone segments baked into bind pose, into that flat vertex list and caches it
 * per model object and node name until clearGeometryCache runs.
 */
package com.selrinia.gwo.client.render.scope;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.MagnifiedScopeOptics;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.model.bone.BoneModelData;
import com.selrinia.gwo.client.model.bone.BoneVertex;
import com.selrinia.gwo.client.render.fx.IrisScopeShadowShader;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.ModuleStateValues;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

public final class MagnifiedScopePostRenderer {
    /**
     * Bind transform for segments whose bone lookup returns null, which leaves their vertices as
     * stored. It is only read, because transformPosition and transformDirection write into their
     * vector argument, not the matrix.
     */
    private static final Matrix4f IDENTITY_MATRIX = new Matrix4f();
    /**
     * Scratch buffer reused by every render call to read GL_COLOR_WRITEMASK, one byte per RGBA
     * channel.
     */
    private static final ByteBuffer COLOR_MASK_BUFFER = BufferUtils.createByteBuffer(4);
    /**
     * Outer map compares models by identity, so two distinct but equal model objects get separate
     * entries. The inner map is keyed by node name, and its entries live until clearGeometryCache.
     */
    private static final Map<GltfModelCache.BakedGltfModel, Map<String, Geometry>> GEOMETRY_CACHE =
            new IdentityHashMap<>();

    /**
     * Single slot: queue overwrites a frame that has not yet been rendered, and render empties it.
     */
    private static Frame queuedFrame;

    private MagnifiedScopePostRenderer() {
    }

    /**
     * Null model or null/blank name returns the shared EMPTY without touching the cache. A name
     * with no geometry also caches EMPTY, so repeated misses skip the node search.
     */
    public static Geometry geometry(GltfModelCache.BakedGltfModel model, String nodeName) {
        if (model == null || nodeName == null || nodeName.isBlank()) {
            return Geometry.EMPTY;
        }
        // Creates the per-model map on the first lookup for that model.
        Map<String, Geometry> modelCache = GEOMETRY_CACHE.computeIfAbsent(model, ignored -> new HashMap<>());
        Geometry cached = modelCache.get(nodeName);
        if (cached != null) {
            return cached;
        }

        ArrayList<Vertex> result = new ArrayList<>();
        // One match supplies both the mesh nodes and the bone segments, so the fallback below
        // searches the same node path.
        GltfModelCache.NodePathMatch matched = model.nodePathMatch(nodeName);
        // Each triangle adds three consecutive vertices, so mesh results come in groups of three,
        // matching the TRIANGLES mode the passes draw with.
        for (GltfModelCache.NodeMesh node : matched.nodeMeshes()) {
            for (GltfModelCache.Triangle triangle : node.triangles()) {
                appendVertex(result, triangle.a());
                appendVertex(result, triangle.b());
                appendVertex(result, triangle.c());
            }
        }

        // Fall back to skinned bone segments, baked into their bind pose
        if (result.isEmpty() && model.boneMeshModel() != null) {
            for (BoneMeshModel.Segment segment : matched.segments()) {
                BoneModelData bone = model.boneMeshModel().bone(segment.boneId());
                // A missing bone leaves the segment's vertices unmoved rather than dropping them.
                Matrix4f bindGlobal = bone == null ? IDENTITY_MATRIX : bone.bindGlobal();
                for (BoneVertex vertex : segment.vertices()) {
                    Vector3f position = bindGlobal.transformPosition(
                            new Vector3f(vertex.x(), vertex.y(), vertex.z()));
                    // transformDirection ignores translation. The normal is renormalized
                    // afterwards because the bind matrix may scale it.
                    Vector3f normal = bindGlobal.transformDirection(
                            new Vector3f(vertex.normalX(), vertex.normalY(), vertex.normalZ()));
                    // Skips normalizing near-zero normals (squared length up to 1e-8), which would
                    // divide by almost zero, so those stay as transformed.
                    if (normal.lengthSquared() > 0.00000001f) {
                        normal.normalize();
                    }
                    result.add(new Vertex(position.x, position.y, position.z,
                            vertex.u(), vertex.v(), normal.x, normal.y, normal.z));
                }
            }
        }

        // Caching EMPTY here stops later calls for a name with no geometry from repeating both
        // searches.
        if (result.isEmpty()) {
            modelCache.put(nodeName, Geometry.EMPTY);
            return Geometry.EMPTY;
        }

        // Both lists are immutable, and positions index i holds the same point as vertices index
        // i.
        List<Vertex> vertices = List.copyOf(result);
        ArrayList<Vector3f> positions = new ArrayList<>(vertices.size());
        for (Vertex vertex : vertices) {
            positions.add(new Vector3f(vertex.x(), vertex.y(), vertex.z()));
        }
        Geometry geometry = new Geometry(vertices, List.copyOf(positions));
        modelCache.put(nodeName, geometry);
        return geometry;
    }

    /**
     * Passing null discards any frame that has not been drawn yet.
     */
    public static void queue(Frame frame) {
        queuedFrame = frame;
    }

    /**
     * Drops every cached entry, so the next geometry call for any model rebuilds from the model's
     * nodes.
     */
    public static void clearGeometryCache() {
        GEOMETRY_CACHE.clear();
    }

    public static void render() {
        // The slot is emptied before any check, so a frame is drawn at most once and is dropped,
        // not kept, when skipped during the Iris shadow pass or for a zero-size target.
        Frame frame = queuedFrame;
        queuedFrame = null;
        if (frame == null || IrisCompat.isRenderingShadowPass()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.getMainRenderTarget();
        if (main == null || main.width <= 0 || main.height <= 0) {
            return;
        }

        // Captured so the finally block can put each toggle back exactly as it was, enabled or
        // disabled.
        boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean rasterizerDiscard = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        ByteBuffer colorMask = COLOR_MASK_BUFFER;
        colorMask.clear();
        // glGetBooleanv fills four bytes in R, G, B, A order; any non-zero byte means that channel
        // is writable.
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
        boolean colorMaskR = colorMask.get(0) != 0;
        boolean colorMaskG = colorMask.get(1) != 0;
        boolean colorMaskB = colorMask.get(2) != 0;
        boolean colorMaskA = colorMask.get(3) != 0;
        // Binds the main target for drawing (the argument also sets its viewport) and writes only
        // to color attachment 0.
        main.bindWrite(true);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        // Turns off stencil, scissor and rasterizer discard and opens all color channels, since
        // any of them could clip or suppress the overlays.
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
        GL11.glColorMask(true, true, true, true);
        try {
            // Order matters under blending: the shadow goes down first, the reflection over it,
            // then the reticle and rangefinder text on top.
            renderScopeShadow(
                    frame.aperture(), frame.eyeBox(), frame.clipVertices(), frame.modelView(), frame.projection());
            renderReflection(frame.reflectionTexture(), frame.reflectionAlpha(), frame.reflectionGrazingStrength(), frame.aperture(),
                    frame.opticalBlend(), frame.eyeBox(), frame.clipVertices(), frame.modelView(),
                    frame.projection());
            // Module states can crop the reticle texture. The defaults describe a 256x256 texture
            // used whole from (0,0).
            GunDefinition.ModuleDefinition module = frame.module();
            renderReticle(
                    frame.reticlePoint(),
                    frame.aperture(),
                    frame.reticleTexture(),
                    frame.reticleScale(),
                    frame.fixedScreenReticle(),
                    frame.reticleAlpha(),
                    frame.reticleRoll(),
                    intState(module, "reticle_preview_texture_width", 256),
                    intState(module, "reticle_preview_texture_height", 256),
                    intState(module, "reticle_preview_u", 0),
                    intState(module, "reticle_preview_v", 0),
                    intState(module, "reticle_preview_width", 256),
                    intState(module, "reticle_preview_height", 256),
                    frame.clipVertices(),
                    frame.modelView(),
                    frame.projection());
            // Rangefinder text is drawn as a second reticle pass using a texture made from the
            // text.
            if (!frame.rangefinderText().isBlank()) {
                MagnifiedScopeOptics.Aperture aperture = frame.aperture();
                // Places the text at the upper left of the aperture centre in device coordinates:
                // with centre (0,0) and radii (0.5,0.5) the point is (-0.2, 0.24).
                MagnifiedScopeOptics.Point point = new MagnifiedScopeOptics.Point(
                        aperture.centerX() - aperture.radiusX() * 0.40f,
                        aperture.centerY() + aperture.radiusY() * 0.48f);
                // Fixed scale 0.55, no rotation, the full 256x256 texture, and alpha capped at 1.
                renderReticle(
                        point,
                        aperture,
                        RangefinderReticleTexture.update(frame.rangefinderText()),
                        0.55f,
                        false,
                        Math.min(1.0f, frame.reticleAlpha()),
                        0.0f,
                        256,
                        256,
                        0,
                        0,
                        256,
                        256,
                        frame.clipVertices(),
                        frame.modelView(),
                        frame.projection());
            }
        } finally {
            // Each toggle is set explicitly both ways, so the state after render matches what was
            // read before the passes.
            if (stencil) {
                GL11.glEnable(GL11.GL_STENCIL_TEST);
            } else {
                GL11.glDisable(GL11.GL_STENCIL_TEST);
            }
            if (scissor) {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            } else {
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
            }
            if (rasterizerDiscard) {
                GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            } else {
                GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            }
            GL11.glColorMask(colorMaskR, colorMaskG, colorMaskB, colorMaskA);
            // Rebinding leaves the main target and attachment 0 as the draw destination after the
            // passes, whatever the passes bound.
            main.bindWrite(true);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        }
    }

    /**
     * Copies position, UV and normal as they are; no transform is applied to mesh vertices.
     */
    private static void appendVertex(List<Vertex> result, GltfModelCache.Vertex vertex) {
        result.add(new Vertex(
                vertex.position().x,
                vertex.position().y,
                vertex.position().z,
                vertex.uv().x,
                vertex.uv().y,
                vertex.normal().x,
                vertex.normal().y,
                vertex.normal().z));
    }

    /**
     * Alpha is combined from the configured value, optical blend, eye box and grazing strength,
     * and the pass is skipped at 0.001 or below. It uses the lens geometry when present and
     * otherwise falls back to the aperture's bounding rectangle.
     */
    private static void renderReflection(
            ResourceLocation texture,
            float configuredAlpha,
            float grazingStrength,
            MagnifiedScopeOptics.Aperture aperture,
            float opticalBlend,
            MagnifiedScopeOptics.EyeBox eyeBox,
            List<Vertex> clipVertices,
            Matrix4f modelView,
            Matrix4f projection) {
        float alpha = MagnifiedScopeOptics.reflectionAlpha(configuredAlpha, opticalBlend, eyeBox, grazingStrength);
        if (texture == null || aperture == null || alpha <= 0.001f) {
            return;
        }
        if (clipVertices != null && !clipVertices.isEmpty()) {
            renderOverlayGeometry(aperture, clipVertices, modelView, projection, texture, 1.0f, 1.0f, 1.0f, alpha);
        } else {
            renderOverlay(aperture, texture, 1.0f, 1.0f, 1.0f, alpha);
        }
    }

    /**
     * Draws one textured quad over the aperture's bounding rectangle. Identity projection and
     * model-view mean the corners are read directly as device coordinates.
     */
    private static void renderOverlay(
            MagnifiedScopeOptics.Aperture aperture,
            ResourceLocation texture,
            float red,
            float green,
            float blue,
            float alpha) {
        if (aperture == null || texture == null || alpha <= 0.001f) {
            return;
        }
        // Example: centre (0.1, 0) and radii (0.3, 0.4) give left -0.2, right 0.4, bottom -0.4,
        // top 0.4.
        float left = aperture.centerX() - aperture.radiusX();
        float right = aperture.centerX() + aperture.radiusX();
        float bottom = aperture.centerY() - aperture.radiusY();
        float top = aperture.centerY() + aperture.radiusY();
        // Same setup as beginOverlay; restoreOverlayState in the finally undoes it even if drawing
        // throws.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.DISTANCE_TO_ORIGIN);
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(red, green, blue, Math.clamp(alpha, 0.0F, 1.0F));
        try {
            Matrix4f identity = new Matrix4f();
            BufferBuilder buffer = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            // V runs from 1 at the bottom to 0 at the top, so the texture's first row lands on the
            // top edge.
            buffer.addVertex(identity, left, bottom, 0.0F).setUv(0.0F, 1.0F);
            buffer.addVertex(identity, right, bottom, 0.0F).setUv(1.0F, 1.0F);
            buffer.addVertex(identity, right, top, 0.0F).setUv(1.0F, 0.0F);
            buffer.addVertex(identity, left, top, 0.0F).setUv(0.0F, 0.0F);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            restoreOverlayState();
        }
    }

    /**
     * Projects each lens vertex into device coordinates and textures it by where it falls inside
     * the aperture's bounding rectangle, so the texture stretches over that rectangle and the lens
     * shape cuts it out.
     */
    private static void renderOverlayGeometry(
            MagnifiedScopeOptics.Aperture aperture,
            List<Vertex> vertices,
            Matrix4f modelView,
            Matrix4f projection,
            ResourceLocation texture,
            float red,
            float green,
            float blue,
            float alpha) {
        if (aperture == null || vertices == null || vertices.isEmpty() || texture == null || alpha <= 0.001f) {
            return;
        }
        beginOverlay(texture, red, green, blue, alpha);
        // Culling is off because projected triangles can wind either way and would otherwise
        // vanish.
        RenderSystem.disableCull();
        try {
            Matrix4f identity = new Matrix4f();
            BufferBuilder buffer = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX);
            float left = aperture.centerX() - aperture.radiusX();
            float bottom = aperture.centerY() - aperture.radiusY();
            // Width is twice the radius. The 0.001 floor keeps a zero radius from dividing by
            // zero.
            float inverseWidth = 1.0f / Math.max(0.001f, aperture.radiusX() * 2.0f);
            float inverseHeight = 1.0f / Math.max(0.001f, aperture.radiusY() * 2.0f);
            for (Vertex vertex : vertices) {
                // JOML's mul applies the matrix to the vector, so this computes projection *
                // modelView * position.
                Vector4f clip = new Vector4f(vertex.x(), vertex.y(), vertex.z(), 1.0f)
                        .mul(modelView)
                        .mul(projection);
                // A non-finite or near-zero w would make the perspective divide blow up, so such
                // vertices are skipped.
                if (!Float.isFinite(clip.w) || Math.abs(clip.w) < 0.000001f) {
                    continue;
                }
                // Source and target are the same aperture, so the scale is 1 and the point is
                // unchanged whenever both radii are at least 0.001.
                MagnifiedScopeOptics.Point fitted = fitProjectedPoint(
                        clip.x / clip.w,
                        clip.y / clip.w,
                        aperture,
                        aperture);
                // Example: centre 0 and radius 0.5 give left -0.5 and inverseWidth 1, so x = 0.25
                // maps to u = 0.75. y = 0.25 maps to 0.75 before the flip and v = 0.25 after it.
                float u = Math.clamp((fitted.x() - left) * inverseWidth, 0.0f, 1.0f);
                float v = 1.0f - Math.clamp((fitted.y() - bottom) * inverseHeight, 0.0f, 1.0f);
                buffer.addVertex(identity, fitted.x(), fitted.y(), 0.0f).setUv(u, v);
            }
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            restoreOverlayState();
            RenderSystem.enableCull();
        }
    }

    /**
     * Textures the lens triangles so the reticle image is centred on point, rotated by rotation
     * radians and sized by halfPixels. Texels outside the reticle square clamp to its edge rather
     * than tiling.
     */
    private static void renderReticle(
            MagnifiedScopeOptics.Point point,
            MagnifiedScopeOptics.Aperture aperture,
            ResourceLocation texture,
            float scale,
            boolean fixedScreenSize,
            float alpha,
            float rotation,
            int textureWidth,
            int textureHeight,
            int cropU,
            int cropV,
            int cropWidth,
            int cropHeight,
            List<Vertex> vertices,
            Matrix4f modelView,
            Matrix4f projection) {
        if (point == null || aperture == null || texture == null || vertices == null || vertices.isEmpty()
                || alpha <= 0.001f) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Window framebuffer size in pixels, floored at 1 so the later scaling never works with
        // zero.
        float width = Math.max(1.0f, minecraft.getWindow().getWidth());
        float height = Math.max(1.0f, minecraft.getWindow().getHeight());
        // halfPixels is the on-screen distance in pixels from the reticle centre to its texture
        // edge: an offset equal to it reaches u = 1.
        float halfPixels = MagnifiedScopeOptics.reticleHalfPixels(
                aperture, width, height, scale, fixedScreenSize, (float) minecraft.getWindow().getGuiScale());
        // Computed once per call and shared by every vertex.
        float cosine = (float) Math.cos(rotation);
        float sine = (float) Math.sin(rotation);
        beginOverlay(texture, 1.0f, 1.0f, 1.0f, alpha);
        RenderSystem.disableCull();
        // Records the texture currently bound to GL_TEXTURE_2D and its wrap modes before switching
        // that binding to clamp-to-edge. The finally block restores all three.
        int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int oldWrapS = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S);
        int oldWrapT = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T);
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_WRAP_S,
                GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_WRAP_T,
                GL12.GL_CLAMP_TO_EDGE);
        try {
            Matrix4f identity = new Matrix4f();
            BufferBuilder buffer = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX);
            for (Vertex vertex : vertices) {
                Vector4f clip = new Vector4f(vertex.x(), vertex.y(), vertex.z(), 1.0f)
                        .mul(modelView)
                        .mul(projection);
                if (!Float.isFinite(clip.w) || Math.abs(clip.w) < 0.000001f) {
                    continue;
                }
                MagnifiedScopeOptics.Point fitted = fitProjectedPoint(
                        clip.x / clip.w,
                        clip.y / clip.w,
                        aperture,
                        aperture);
                // Offset from the reticle centre in pixels, rotated into the reticle's local frame
                float pixelX = (fitted.x() - point.x()) * width * 0.5f;
                float pixelY = (fitted.y() - point.y()) * height * 0.5f;
                // Rotates the pixel offset by minus rotation, which turns the drawn image by plus
                // rotation. Example: rotation pi/2 and offset (0,10) give local (10,0).
                float localX = pixelX * cosine + pixelY * sine;
                float localY = -pixelX * sine + pixelY * cosine;
                // Example: halfPixels 100 and localX 50 give localU 0.75. V is flipped, so
                // positive localY moves toward the top of the texture.
                float localU = 0.5f + localX / (2.0f * halfPixels);
                float localV = 0.5f - localY / (2.0f * halfPixels);
                // Maps the 0..1 local coordinate into the crop rectangle of the full texture,
                // using the texture size and the crop's offset and size.
                float u = MagnifiedScopeOptics.reticleTextureCoordinate(
                        localU, textureWidth, cropU, cropWidth, fixedScreenSize);
                float v = MagnifiedScopeOptics.reticleTextureCoordinate(
                        localV, textureHeight, cropV, cropHeight, fixedScreenSize);
                buffer.addVertex(identity, fitted.x(), fitted.y(), 0.0f).setUv(u, v);
            }
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            // The old binding is restored before the wrap modes, so the saved modes go back onto
            // the texture they were read from.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundTexture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, oldWrapS);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, oldWrapT);
            restoreOverlayState();
            RenderSystem.enableCull();
        }
    }

    /**
     * Packs the lens triangles as device-coordinate positions plus matching 0..1 screen UVs, and
     * hands them to the Iris shadow shader along with the exit pupil and blackout alpha.
     */
    private static void renderScopeShadow(
            MagnifiedScopeOptics.Aperture aperture,
            MagnifiedScopeOptics.EyeBox eyeBox,
            List<Vertex> vertices,
            Matrix4f modelView,
            Matrix4f projection) {
        if (aperture == null || eyeBox == null || eyeBox.exitPupil() == null
                || vertices == null || vertices.isEmpty()) {
            return;
        }
        // Five floats per vertex: x, y, z in NDC, then u, v in screen space
        float[] packed = new float[vertices.size() * 5];
        // Counts floats actually written; skipped vertices leave the tail of the array unused.
        int offset = 0;
        for (Vertex vertex : vertices) {
            Vector4f clip = new Vector4f(vertex.x(), vertex.y(), vertex.z(), 1.0f)
                    .mul(modelView)
                    .mul(projection);
            if (!Float.isFinite(clip.w) || Math.abs(clip.w) < 0.000001f) {
                continue;
            }
            MagnifiedScopeOptics.Point fitted = fitProjectedPoint(
                    clip.x / clip.w,
                    clip.y / clip.w,
                    aperture,
                    aperture);
            packed[offset++] = fitted.x();
            packed[offset++] = fitted.y();
            packed[offset++] = 0.0f;
            // Converts device coordinates in -1..1 to screen UVs in 0..1; for example x = -0.5
            // gives 0.25.
            packed[offset++] = fitted.x() * 0.5f + 0.5f;
            packed[offset++] = fitted.y() * 0.5f + 0.5f;
        }
        // Fewer than 15 floats means fewer than three vertices, which cannot form a triangle.
        if (offset < 15) {
            return;
        }
        // Trims the unused tail so the shader receives only written vertices.
        if (offset != packed.length) {
            packed = Arrays.copyOf(packed, offset);
        }
        MagnifiedScopeOptics.Aperture pupil = eyeBox.exitPupil();
        // Converts the pupil to screen space the same way: centre c becomes c*0.5+0.5 and radius r
        // becomes r*0.5. For example, centre (0.2,-0.4) with radii (0.3,0.3) becomes (0.6,0.3)
        // with radii 0.15.
        IrisScopeShadowShader.render(packed, new IrisScopeShadowShader.Params(
                pupil.centerX() * 0.5f + 0.5f,
                pupil.centerY() * 0.5f + 0.5f,
                pupil.radiusX() * 0.5f,
                pupil.radiusY() * 0.5f,
                eyeBox.blackoutAlpha()));
    }

    /**
     * Pushes the model-view stack and backs up the projection, so every call must be followed by
     * restoreOverlayState, which pops and restores them.
     */
    private static void beginOverlay(ResourceLocation texture,
                                     float red, float green, float blue, float alpha) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.DISTANCE_TO_ORIGIN);
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(red, green, blue, Math.clamp(alpha, 0.0F, 1.0F));
    }

    /**
     * Resets to white, pops the model-view pushed by the setup, restores the projection, and
     * leaves depth test enabled and blending disabled regardless of their state before the
     * overlay.
     */
    private static void restoreOverlayState() {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.restoreProjectionMatrix();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * Maps a point from the source aperture onto the target, keeping its offset relative to the
     * centre and scaling it by the radius ratio. Example: source centre 0 radius 0.5, target
     * centre 0.2 radius 1, and x = 0.25 give 0.2 + 0.25*2 = 0.7.
     */
    private static MagnifiedScopeOptics.Point fitProjectedPoint(
            float x,
            float y,
            MagnifiedScopeOptics.Aperture source,
            MagnifiedScopeOptics.Aperture target) {
        if (source == null || target == null) {
            return new MagnifiedScopeOptics.Point(x, y);
        }
        float scaleX = target.radiusX() / Math.max(0.001f, source.radiusX());
        float scaleY = target.radiusY() / Math.max(0.001f, source.radiusY());
        return new MagnifiedScopeOptics.Point(
                target.centerX() + (x - source.centerX()) * scaleX,
                target.centerY() + (y - source.centerY()) * scaleY);
    }

    /**
     * A null module or missing key yields the fallback; otherwise the state string is parsed by
     * ModuleStateValues with the same fallback.
     */
    private static int intState(GunDefinition.ModuleDefinition module, String key, int fallback) {
        if (module == null) {
            return fallback;
        }
        return ModuleStateValues.integer(
                module.states().getOrDefault(key, Integer.toString(fallback)), key, fallback, 1);
    }

    /**
     * Model-space vertex with texture coordinate and normal; the passes here read only x, y and z.
     */
    public record Vertex(float x, float y, float z,
                         float u, float v,
                         float normalX, float normalY, float normalZ) {
    }

    /**
     * positions holds the same points as vertices, as vectors, index for index.
     */
    public record Geometry(List<Vertex> vertices, List<Vector3f> positions) {
        /**
         * Shared empty result, returned for bad arguments and cached for names with no geometry.
         */
        private static final Geometry EMPTY = new Geometry(List.of(), List.of());
    }

    /**
     * Everything one render call needs. Aperture, eye box and reticle point are in device
     * coordinates, and clipVertices are model-space points projected by modelView then projection.
     */
    public record Frame(
            GunDefinition.ModuleDefinition module,
            MagnifiedScopeOptics.Aperture aperture,
            MagnifiedScopeOptics.EyeBox eyeBox,
            List<Vertex> clipVertices,
            Matrix4f modelView,
            Matrix4f projection,
            MagnifiedScopeOptics.Aperture reflectionAperture,
            float opticalBlend,
            MagnifiedScopeOptics.Point reticlePoint,
            ResourceLocation reticleTexture,
            float reticleScale,
            boolean fixedScreenReticle,
            float reticleAlpha,
            float reticleRoll,
            ResourceLocation reflectionTexture,
            float reflectionAlpha,
            float reflectionGrazingStrength,
            String rangefinderText) {
    }
}
