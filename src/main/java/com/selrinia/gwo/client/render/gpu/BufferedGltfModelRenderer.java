/*
 * Draws glTF-based models from vertex buffers kept on the GPU. Per-bone transforms, normal
 * matrices, light and visibility reach the shader through a uniform block, so the geometry is not
 * rebuilt each frame. Each public entry point leads to an internal path with the same steps: check
 * the session flags and the material, resolve a shader, fetch or upload the model's BufferedModel
 * from an identity-keyed cache, and bind the shader's bone block. It then refreshes each bone's
 * status from caller callbacks, uploads the statuses and calls drawBuffered. Uploaded data,
 * uniform locations and material uniform values are cached in static fields keyed by shader
 * program or buffer, and clear() resets them. The drawSource scope and setRenderPass feed the
 * batch key that decides whether the previous draw's material bindings can be reused.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.model.bone.BoneVertex;
import com.selrinia.gwo.client.render.GwoRenderPass;
import com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus;
import com.selrinia.gwo.mixin.VertexBufferAccessor;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL31;

public final class BufferedGltfModelRenderer {
    /**
     * Reads a JVM system property. Starting with -Dgwo.disableBufferedGpuModel=true makes every
     * internal render path return false before touching GL.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("gwo.disableBufferedGpuModel");
    /**
     * Off unless the system property is "true". When on, old errors are drained before each draw
     * and glGetError is checked after it; any error sets disabledForSession, which only clear()
     * resets.
     */
    private static final boolean CHECK_GL_ERRORS = Boolean.getBoolean("gwo.checkGpuRenderErrors");
    /**
     * Limit on bone slots per buffer. Uploads with more sections or segments than this return
     * null, and render paths refuse buffers above it. It also sizes the staging FloatBuffer and
     * each per-model uniform buffer.
     */
    private static final int MAX_BONES = 256;
    /**
     * ensureUbo binds the shader's block to this index and uploadStatuses binds the model's buffer
     * to the same index, so both must use the same value.
     */
    private static final int UBO_BINDING_POINT = 7;
    /**
     * Used for every material texture unit that has no texture of its own.
     */
    private static final ResourceLocation DEFAULT_TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    // std140 per bone: a mat4, a mat3 padded to three vec4s, and a vec4 of light and visibility.
    private static final int UBO_FLOATS_PER_BONE = 32;
    /**
     * Keys are compared by identity, so two distinct model objects with equal content each get
     * their own GPU buffers. Keys are either a BakedGltfModel or a caller-supplied bufferKey.
     */
    private static final Map<Object, BufferedModel> BUFFERS = new IdentityHashMap<>();
    /**
     * Set on the first activeBuffers call so that the shader-pack state at that moment is recorded
     * in irisBufferLayout.
     */
    private static boolean bufferLayoutInitialized;
    /**
     * Whether the cached buffers were built while a shader pack was in use; activeBuffers drops
     * every buffer when this stops matching the current state.
     */
    private static boolean irisBufferLayout;
    /**
     * One staging buffer shared by every upload: 256 bones × 32 floats = 8192 floats. Upload
     * methods fill and flip it, so it holds no data between calls.
     */
    private static final FloatBuffer BONE_BUFFER = BufferUtils.createFloatBuffer(MAX_BONES * UBO_FLOATS_PER_BONE);
    private static final UboUploadCache UBO_UPLOAD_CACHE = new UboUploadCache();
    /**
     * Shader program id to uniform name to location. Missing uniforms are cached as -1, so they
     * are not queried again until clear().
     */
    private static final Map<Integer, Map<String, Integer>> UNIFORM_LOCATIONS = new HashMap<>();
    /**
     * Program whose GwoBoneUBO block was last bound to the binding point; -1 forces a fresh query
     * on the next ensureUbo.
     */
    private static int lastShaderProgram = -1;
    /**
     * Program and material values from the last full material uniform upload, used by
     * uploadMaterialUniformsIfNeeded to skip identical uploads.
     */
    private static int lastMaterialShaderProgram = -1;
    private static MaterialUniformState lastMaterialUniforms;
    /**
     * Location cache for GwoDoTransformOverride. -2 is only the value before the first query; a
     * missing uniform is stored as -1.
     */
    private static int transformOverrideShaderProgram = -1;
    private static int transformOverrideLocation = -2;
    /**
     * Locations of the three muzzle flash uniforms for this program, refreshed whenever the shader
     * id changes.
     */
    private static int muzzleFlashShaderProgram = -1;
    private static int muzzleFlashPositionLocation = -2;
    private static int muzzleFlashIntensityLocation = -2;
    private static int muzzleFlashRadiusLocation = -2;
    /**
     * Label for the current draw caller. It is part of the batch key and is checked by
     * DirectRendererGuard on every draw.
     */
    private static String drawSource = "unknown";
    /**
     * Set after a GL error when CHECK_GL_ERRORS is on; while true, every internal render path
     * fails at once.
     */
    private static boolean disabledForSession;
    /**
     * Current pass. It selects the shader and the binding policies and is part of the batch key.
     */
    private static GwoRenderPass renderPass = GwoRenderPass.WORLD_ITEM;
    /**
     * Decides whether a draw may reuse the material bindings of the draw before it. Scope changes,
     * pass changes and failures all invalidate it.
     */
    private static final RenderBatchTracker BATCH_TRACKER = new RenderBatchTracker();

    private BufferedGltfModelRenderer() {
    }

    public static GwoRenderPass renderPass() {
        return renderPass;
    }

    /**
     * Changing the pass invalidates batch adjacency.
     */
    public static void setRenderPass(GwoRenderPass pass) {
        // A null pass falls back to WORLD_ITEM. Adjacency is invalidated before the new pass takes
        // effect, so the first draw in the new pass always binds its material in full.
        GwoRenderPass next = pass == null ? GwoRenderPass.WORLD_ITEM : pass;
        invalidateBatchAdjacency();
        renderPass = next;
    }

    /**
     * A null or blank label becomes "unknown". The returned scope restores the previous label on
     * close, so nested scopes unwind correctly when used with try-with-resources; enterSourceScope
     * is paired with exitSourceScope in close.
     */
    public static DrawSourceScope drawSource(String source) {
        BATCH_TRACKER.enterSourceScope();
        String previous = drawSource;
        drawSource = source != null && !source.isBlank() ? source : "unknown";
        return new DrawSourceScope(previous);
    }

    /**
     * Restores the drawSource label that was current when the scope was opened.
     */
    public static final class DrawSourceScope implements AutoCloseable {
        private final String previous;
        private boolean closed;

        private DrawSourceScope(String previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // Closing twice is a no-op, so the tracker's exitSourceScope runs once for each
            // enterSourceScope.
            if (closed) return;
            closed = true;
            drawSource = previous;
            BATCH_TRACKER.exitSourceScope();
        }
    }

    /**
     * Builds the GPU buffers by drawing the model once with a zero-scale pose.
     */
    public static boolean warmup(GltfModelCache.BakedGltfModel model, GltfRenderMaterial material) {
        // Null or empty models and materials without a diffuse texture cannot be drawn, so the
        // method fails without uploading anything.
        if (model == null || model.isEmpty() || invalidMaterial(material)) {
            return untrackedFailure();
        }
        // Scaling by zero maps every vertex to the origin. The draw therefore still creates the
        // vertex buffer, the bone uniform buffer and the shader bindings, but covers no pixels.
        Matrix4f zeroScalePose = new Matrix4f().scaling(0.0f);
        // Bone-mesh warmup uses the same transparent or cutout render type that a real draw of
        // this material would pick; the non-bone path below always uses cutout inside
        // renderInternal.
        RenderType renderType = TransparencyPolicy.isTransparent(material)
                ? RenderType.entityTranslucent(material.diffuse())
                : RenderType.entityCutoutNoCull(material.diffuse());
        // Bone-mesh models warm up through renderBoneMatrices with every segment visible, so all
        // segment ranges are drawn once.
        if (model.boneMeshModel() != null) {
            return renderBoneMatrices(
                    model,
                    material,
                    zeroScalePose,
                    LightTexture.FULL_BRIGHT,
                    boneName -> {
                        // Uses the node's global transform as the bone matrix, or the identity
                        // when the model has no node of that name.
                        GltfModelCache.NodeInfo info = model.nodeInfo(boneName);
                        return info == null ? new Matrix4f() : info.globalTransform();
                    },
                    (boneName, meshName) -> true,
                    renderType
            );
        }
        // Other models use an identity matrix for each joint and show every bone; renderInternal
        // then needs model.jmeRuntime() to be non-null.
        return render(
                model,
                material,
                zeroScalePose,
                LightTexture.FULL_BRIGHT,
                (BoneMatrixProvider) bone -> new Matrix4f(),
                bone -> true
        );
    }

    public static boolean render(
            GltfModelCache.BakedGltfModel model,
            net.minecraft.resources.ResourceLocation texture,
            Matrix4f poseMatrix,
            int packedLight,
            BoneMatrixProvider matrixProvider,
            BoneVisibility visibility
    ) {
        // Texture-only overloads wrap the texture with GltfRenderMaterial.of and otherwise behave
        // like the material overloads.
        return render(model, GltfRenderMaterial.of(texture), poseMatrix, packedLight, matrixProvider, visibility);
    }

    public static boolean render(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneMatrixProvider matrixProvider,
            BoneVisibility visibility
    ) {
        // Matrix-provider form: a null status provider makes renderInternal use the
        // BoneMatrixProvider branch.
        return renderInternal(model, material, poseMatrix, packedLight, null, matrixProvider, visibility);
    }

    public static boolean render(
            GltfModelCache.BakedGltfModel model,
            net.minecraft.resources.ResourceLocation texture,
            Matrix4f poseMatrix,
            int packedLight,
            RuntimeStatusProvider statusProvider,
            BoneVisibility visibility
    ) {
        return render(model, GltfRenderMaterial.of(texture), poseMatrix, packedLight, statusProvider, visibility);
    }

    public static boolean render(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            RuntimeStatusProvider statusProvider,
            BoneVisibility visibility
    ) {
        // Status-provider form: a non-null status provider takes priority in renderInternal, and
        // the null matrix provider is never read.
        return renderInternal(model, material, poseMatrix, packedLight, statusProvider, null, visibility);
    }

    public static boolean renderBoneModel(
            GltfModelCache.BakedGltfModel model,
            net.minecraft.resources.ResourceLocation texture,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameStatusProvider statusProvider,
            BoneNameVisibility visibility
    ) {
        return renderBoneModel(model, GltfRenderMaterial.of(texture), poseMatrix, packedLight, statusProvider, visibility);
    }

    public static boolean renderBoneModel(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameStatusProvider statusProvider,
            BoneNameVisibility visibility
    ) {
        // Without an explicit render type, bone models draw with entityCutoutNoCull on the
        // material's diffuse texture, whatever the material's transparency.
        return renderBoneInternal(
                model,
                material,
                poseMatrix,
                packedLight,
                statusProvider,
                visibility,
                RenderType.entityCutoutNoCull(material.diffuse())
        );
    }

    public static boolean renderBoneModel(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameStatusProvider statusProvider,
            BoneSegmentVisibility visibility
    ) {
        return renderBoneInternal(
                model,
                material,
                poseMatrix,
                packedLight,
                statusProvider,
                visibility,
                RenderType.entityCutoutNoCull(material.diffuse())
        );
    }

    public static boolean renderBoneModel(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameStatusProvider statusProvider,
            BoneNameVisibility visibility,
            RenderType renderType
    ) {
        return renderBoneInternal(model, material, poseMatrix, packedLight, statusProvider, visibility, renderType);
    }

    public static boolean renderBoneModel(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameStatusProvider statusProvider,
            BoneSegmentVisibility visibility,
            RenderType renderType
    ) {
        return renderBoneInternal(model, material, poseMatrix, packedLight, statusProvider, visibility, renderType);
    }

    public static boolean renderBoneMatrices(
            GltfModelCache.BakedGltfModel model,
            net.minecraft.resources.ResourceLocation texture,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameMatrixProvider matrixProvider,
            BoneNameVisibility visibility
    ) {
        return renderBoneMatrices(model, GltfRenderMaterial.of(texture), poseMatrix, packedLight, matrixProvider, visibility);
    }

    public static boolean renderBoneMatrices(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameMatrixProvider matrixProvider,
            BoneNameVisibility visibility
    ) {
        // Same default cutout render type as renderBoneModel; the overload chosen for visibility
        // decides whether hidden bones are collapsed in the UBO or skipped as index ranges.
        return renderBoneMatrixInternal(
                model,
                material,
                poseMatrix,
                packedLight,
                matrixProvider,
                visibility,
                RenderType.entityCutoutNoCull(material.diffuse())
        );
    }

    public static boolean renderBoneMatrices(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameMatrixProvider matrixProvider,
            BoneSegmentVisibility visibility
    ) {
        return renderBoneMatrixInternal(
                model,
                material,
                poseMatrix,
                packedLight,
                matrixProvider,
                visibility,
                RenderType.entityCutoutNoCull(material.diffuse())
        );
    }

    public static boolean renderBoneMatrices(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameMatrixProvider matrixProvider,
            BoneNameVisibility visibility,
            RenderType renderType
    ) {
        return renderBoneMatrixInternal(model, material, poseMatrix, packedLight, matrixProvider, visibility, renderType);
    }

    public static boolean renderBoneMatrices(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameMatrixProvider matrixProvider,
            BoneSegmentVisibility visibility,
            RenderType renderType
    ) {
        return renderBoneMatrixInternal(model, material, poseMatrix, packedLight, matrixProvider, visibility, renderType);
    }

    public static boolean renderBoneMeshModel(
            Object bufferKey,
            BoneMeshModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameMatrixProvider matrixProvider,
            BoneSegmentVisibility visibility,
            RenderType renderType
    ) {
        // The caller's key, not the model, indexes the buffer cache. Once a buffer exists for a
        // key, later calls with that key reuse it, even if a different BoneMeshModel is passed.
        if (bufferKey == null || model == null || model.isEmpty()) {
            return untrackedFailure();
        }
        return renderBoneMeshInternal(bufferKey, model, material, poseMatrix, packedLight, matrixProvider, visibility, renderType);
    }

    private static boolean renderInternal(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            RuntimeStatusProvider statusProvider,
            BoneMatrixProvider matrixProvider,
            BoneVisibility visibility
    ) {
        // All early checks go through untrackedFailure, so a skipped draw also breaks batch
        // adjacency for the next one.
        if (!ENABLED || disabledForSession || model.jmeRuntime() == null || invalidMaterial(material)) {
            return untrackedFailure();
        }
        // The shader is resolved again on every call from the material, the current pass and the
        // shader-pack state; null means no program fits.
        ShaderInstance shader = GltfShaderResolver.resolve(material, renderPass, com.selrinia.gwo.compat.IrisCompat.isShaderPackInUse());
        if (shader == null) {
            return untrackedFailure();
        }
        // The first call for a model uploads its buffers. If upload returns null, computeIfAbsent
        // stores nothing, so the upload is tried again on the next call.
        BufferedModel buffer = activeBuffers().computeIfAbsent(model, ignored -> upload(model));
        // Rejects buffers whose vertex buffer is invalid, that have no bones, or that exceed the
        // UBO capacity.
        if (buffer == null || buffer.vertexBuffer().isInvalid() || buffer.boneCount() == 0 || buffer.boneCount() > MAX_BONES) {
            return untrackedFailure();
        }
        // Fails when the shader has no GwoBoneUBO block, since the draw would have no bone
        // transforms.
        if (!ensureUbo(shader)) {
            return untrackedFailure();
        }
        // The full buffer is drawn in this path, so hidden bones are collapsed in the UBO (true)
        // rather than skipped by index range.
        if (statusProvider != null) {
            buffer.updateStatuses(poseMatrix, packedLight, statusProvider, visibility, true);
        } else {
            buffer.updateStatuses(poseMatrix, packedLight, matrixProvider, visibility, true);
        }
        // The returned hash also goes into the batch key as the UBO generation.
        long uboGeneration = uploadStatuses(buffer, false);

        // This path always uses the cutout render type, even for transparent materials.
        RenderType renderType = RenderType.entityCutoutNoCull(material.diffuse());
        // Clears older errors so the check after the draw only sees errors from this draw.
        drainGlErrors();
        drawBuffered(renderType, material, shader, buffer, false, uboGeneration);
        // Any error after the draw turns the buffered renderer off for the session; only clear()
        // turns it back on.
        if (CHECK_GL_ERRORS && GL11.glGetError() != GL11.GL_NO_ERROR) {
            disabledForSession = true;
            return untrackedFailure();
        }
        return true;
    }

    private static boolean renderBoneInternal(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameStatusProvider statusProvider,
            BoneNameVisibility visibility,
            RenderType renderType
    ) {
        // Adapts name-only visibility to the segment form by ignoring the mesh name.
        return renderBoneInternal(model, material, poseMatrix, packedLight, statusProvider, (boneName, meshName) -> visibility.visible(boneName), renderType);
    }

    private static boolean renderBoneInternal(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameStatusProvider statusProvider,
            BoneSegmentVisibility visibility,
            RenderType renderType
    ) {
        // Needs a bone-mesh model; jmeRuntime is not checked on this path.
        if (!ENABLED || disabledForSession || model.boneMeshModel() == null || invalidMaterial(material)) {
            return untrackedFailure();
        }
        ShaderInstance shader = GltfShaderResolver.resolve(material, renderPass, com.selrinia.gwo.compat.IrisCompat.isShaderPackInUse());
        if (shader == null) {
            return untrackedFailure();
        }
        BufferedModel buffer = activeBuffers().computeIfAbsent(model, ignored -> upload(model));
        if (buffer == null || buffer.vertexBuffer().isInvalid() || buffer.boneCount() == 0 || buffer.boneCount() > MAX_BONES) {
            return untrackedFailure();
        }
        if (!ensureUbo(shader)) {
            return untrackedFailure();
        }
        // Hidden segments are left out by drawing only visible index ranges, so their transforms
        // stay as computed (false).
        buffer.updateStatuses(poseMatrix, packedLight, statusProvider, visibility, false);
        // When no bone is visible, nothing is drawn and false is returned, as for any other
        // failure.
        if (!buffer.hasVisibleStatus()) {
            return untrackedFailure();
        }
        // Passing true means visibility may be dropped from the hash and UBO, as UboUploadPolicy
        // decides, because ranges handle it.
        long uboGeneration = uploadStatuses(buffer, true);
        drainGlErrors();
        drawBuffered(renderType, material, shader, buffer, true, uboGeneration);
        if (CHECK_GL_ERRORS && GL11.glGetError() != GL11.GL_NO_ERROR) {
            disabledForSession = true;
            return untrackedFailure();
        }
        return true;
    }

    private static boolean renderBoneMatrixInternal(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameMatrixProvider matrixProvider,
            BoneNameVisibility visibility,
            RenderType renderType
    ) {
        if (!ENABLED || disabledForSession || model.boneMeshModel() == null || invalidMaterial(material)) {
            return untrackedFailure();
        }
        ShaderInstance shader = GltfShaderResolver.resolve(material, renderPass, com.selrinia.gwo.compat.IrisCompat.isShaderPackInUse());
        if (shader == null) {
            return untrackedFailure();
        }
        BufferedModel buffer = activeBuffers().computeIfAbsent(model, ignored -> upload(model));
        if (buffer == null || buffer.vertexBuffer().isInvalid() || buffer.boneCount() == 0 || buffer.boneCount() > MAX_BONES) {
            return untrackedFailure();
        }
        if (!ensureUbo(shader)) {
            return untrackedFailure();
        }
        // This overload collapses hidden bones in the UBO and later draws the whole buffer,
        // because drawVisibleRanges is false below.
        buffer.updateStatuses(poseMatrix, packedLight, matrixProvider, visibility, true);
        if (!buffer.hasVisibleStatus()) {
            return untrackedFailure();
        }
        long uboGeneration = uploadStatuses(buffer, false);

        drainGlErrors();
        drawBuffered(renderType, material, shader, buffer, false, uboGeneration);
        if (CHECK_GL_ERRORS && GL11.glGetError() != GL11.GL_NO_ERROR) {
            disabledForSession = true;
            return untrackedFailure();
        }
        return true;
    }

    private static boolean renderBoneMatrixInternal(
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameMatrixProvider matrixProvider,
            BoneSegmentVisibility visibility,
            RenderType renderType
    ) {
        // Segment-visibility matrices use the model itself as the cache key and share
        // renderBoneMeshInternal with renderBoneMeshModel.
        if (!ENABLED || disabledForSession || model.boneMeshModel() == null || invalidMaterial(material)) {
            return untrackedFailure();
        }
        return renderBoneMeshInternal(model, model.boneMeshModel(), material, poseMatrix, packedLight, matrixProvider, visibility, renderType);
    }

    private static boolean renderBoneMeshInternal(
            Object bufferKey,
            BoneMeshModel boneMeshModel,
            GltfRenderMaterial material,
            Matrix4f poseMatrix,
            int packedLight,
            BoneNameMatrixProvider matrixProvider,
            BoneSegmentVisibility visibility,
            RenderType renderType
    ) {
        // Rechecks the flags and material because renderBoneMeshModel reaches this method
        // directly.
        if (!ENABLED || disabledForSession || boneMeshModel == null || boneMeshModel.isEmpty() || invalidMaterial(material)) {
            return untrackedFailure();
        }
        ShaderInstance shader = GltfShaderResolver.resolve(material, renderPass, com.selrinia.gwo.compat.IrisCompat.isShaderPackInUse());
        if (shader == null) {
            return untrackedFailure();
        }
        // Uploads only the bone mesh, even when the key is a BakedGltfModel, so this entry shares
        // the cache slot that upload() would also fill for that model.
        BufferedModel buffer = activeBuffers().computeIfAbsent(bufferKey, ignored -> uploadBoneMesh(boneMeshModel));
        if (buffer == null || buffer.vertexBuffer().isInvalid() || buffer.boneCount() == 0 || buffer.boneCount() > MAX_BONES) {
            return untrackedFailure();
        }
        if (!ensureUbo(shader)) {
            return untrackedFailure();
        }
        // Hidden segments keep their real transforms; drawBuffered with drawVisibleRanges true
        // skips them when the buffer has segment ranges.
        buffer.updateStatuses(poseMatrix, packedLight, matrixProvider, visibility, false);
        if (!buffer.hasVisibleStatus()) {
            return untrackedFailure();
        }
        long uboGeneration = uploadStatuses(buffer, true);

        drainGlErrors();
        drawBuffered(renderType, material, shader, buffer, true, uboGeneration);
        if (CHECK_GL_ERRORS && GL11.glGetError() != GL11.GL_NO_ERROR) {
            disabledForSession = true;
            return untrackedFailure();
        }
        return true;
    }

    /**
     * Releases every cached GPU buffer and forgets all per-program caches, so the next draw
     * queries locations and re-uploads everything. It issues GL calls through close, so call it on
     * the render thread or use clearOnRenderThread.
     */
    public static void clear() {
        closeBuffers();
        bufferLayoutInitialized = false;
        UBO_UPLOAD_CACHE.clear();
        UNIFORM_LOCATIONS.clear();
        GltfMaterialUniformUploader.clear();
        lastShaderProgram = -1;
        lastMaterialShaderProgram = -1;
        lastMaterialUniforms = null;
        transformOverrideShaderProgram = -1;
        transformOverrideLocation = -2;
        muzzleFlashShaderProgram = -1;
        muzzleFlashPositionLocation = -2;
        muzzleFlashIntensityLocation = -2;
        muzzleFlashRadiusLocation = -2;
        invalidateBatchAdjacency();
        // Re-enable the renderer after a GL error disabled it.
        disabledForSession = false;
    }

    /**
     * Returns the cache after checking that the shader-pack state still matches the state in which
     * the buffers were built.
     */
    private static Map<Object, BufferedModel> activeBuffers() {
        boolean irisActive = com.selrinia.gwo.compat.IrisCompat.isShaderPackInUse();
        if (!bufferLayoutInitialized) {
            bufferLayoutInitialized = true;
            irisBufferLayout = irisActive;
        } else if (irisBufferLayout != irisActive) {
            // Switching between Iris and non-Iris rendering drops every cached buffer.
            closeBuffers();
            UBO_UPLOAD_CACHE.clear();
            invalidateBatchAdjacency();
            irisBufferLayout = irisActive;
        }
        return BUFFERS;
    }

    /**
     * Closes every BufferedModel, which frees its vertex buffer and uniform buffer, then empties
     * the map.
     */
    private static void closeBuffers() {
        BUFFERS.values().forEach(BufferedModel::close);
        BUFFERS.clear();
    }

    /**
     * From another thread, the clear is queued with recordRenderCall and runs later on the render
     * thread.
     */
    public static void clearOnRenderThread() {
        if (RenderSystem.isOnRenderThread()) {
            clear();
        } else {
            RenderSystem.recordRenderCall(BufferedGltfModelRenderer::clear);
        }
    }

    /**
     * Forces the next draw to be treated as a new batch instead of reusing the
     * previous draw's material bindings.
     */
    public static void invalidateBatchAdjacency() {
        BATCH_TRACKER.invalidate();
    }

    /**
     * Every failed render goes through here, so a draw that was skipped never leaves stale
     * adjacency behind for the next draw.
     */
    private static boolean untrackedFailure() {
        invalidateBatchAdjacency();
        return false;
    }

    /**
     * Bone-mesh models are uploaded by segment. Other models get one bone slot for each section
     * that has a dominant joint and at least one triangle.
     */
    private static BufferedModel upload(GltfModelCache.BakedGltfModel model) {
        if (model.boneMeshModel() != null && !model.boneMeshModel().isEmpty()) {
            return uploadBoneMesh(model.boneMeshModel());
        }
        // First pass only counts. For example, sections of 4 and 2 triangles with joints 3 and 7
        // give vertexCount 18 and bones [3, 7].
        ArrayList<Integer> bones = new ArrayList<>();
        int vertexCount = 0;
        for (GltfModelCache.NodeMesh nodeMesh : model.nodeMeshes()) {
            for (GltfModelCache.Section section : nodeMesh.sections()) {
                if (section.dominantJoint() < 0 || section.triangles().isEmpty()) continue;
                bones.add(section.dominantJoint());
                vertexCount += section.triangles().size() * 3;
            }
        }
        // Returns null for models with no drawable section or too many slots, which the render
        // paths treat as a failure.
        if (vertexCount == 0 || bones.size() > MAX_BONES) return null;

        // The builder is sized exactly: vertexCount times the NEW_ENTITY vertex size.
        int vertexSize = DefaultVertexFormat.NEW_ENTITY.getVertexSize();
        // try-with-resources releases the native builder memory once the data has been copied into
        // the GPU buffer.
        try (ByteBufferBuilder byteBuffer = new ByteBufferBuilder(vertexCount * vertexSize)) {
            BufferBuilder builder = new BufferBuilder(byteBuffer, VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.NEW_ENTITY);
            int boneSlot = 0;
            // The second pass must skip exactly the same sections in the same order as the first,
            // so slot n matches bones[n] and the nth UBO entry.
            for (GltfModelCache.NodeMesh nodeMesh : model.nodeMeshes()) {
                for (GltfModelCache.Section section : nodeMesh.sections()) {
                    if (section.dominantJoint() < 0 || section.triangles().isEmpty()) continue;
                    for (GltfModelCache.Triangle triangle : section.triangles()) {
                        emit(builder, triangle.a(), boneSlot);
                        emit(builder, triangle.b(), boneSlot);
                        emit(builder, triangle.c(), boneSlot);
                    }
                    // The slot advances once per section, so every vertex of a section carries the
                    // same slot.
                    boneSlot++;
                }
            }
            // STATIC usage because the geometry never changes after upload; only the bone UBO is
            // updated per draw.
            VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            // The vertex buffer must be bound during upload; the finally block unbinds it even if
            // buildOrThrow throws.
            vertexBuffer.bind();
            try {
                vertexBuffer.upload(builder.buildOrThrow());
            } finally {
                VertexBuffer.unbind();
            }
            // Slot i's joint index; BufferedModel stores it in each status, and the matrix and
            // status providers are called with that joint index.
            int[] boneArray = new int[bones.size()];
            for (int i = 0; i < bones.size(); i++) {
                boneArray[i] = bones.get(i);
            }
            return new BufferedModel(vertexBuffer, boneArray, vertexCount);
        }
    }

    /**
     * Builds one bone slot per renderable segment and records each segment's start and count for
     * drawing by range.
     */
    private static BufferedModel uploadBoneMesh(BoneMeshModel model) {
        int vertexCount = model.vertexCount();
        // Rejects meshes with no vertices or more segments than UBO slots.
        if (vertexCount == 0 || model.renderableSegments().size() > MAX_BONES) return null;

        int vertexSize = DefaultVertexFormat.NEW_ENTITY.getVertexSize();
        try (ByteBufferBuilder byteBuffer = new ByteBufferBuilder(vertexCount * vertexSize)) {
            BufferBuilder builder = new BufferBuilder(byteBuffer, VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.NEW_ENTITY);
            ArrayList<String> boneNames = new ArrayList<>();
            ArrayList<String> meshNames = new ArrayList<>();
            ArrayList<Integer> vertexStarts = new ArrayList<>();
            ArrayList<Integer> vertexCounts = new ArrayList<>();
            int boneSlot = 0;
            for (BoneMeshModel.Segment segment : model.renderableSegments()) {
                // These starts and counts, not the emission order, decide which index ranges
                // drawVisibleSegments issues.
                vertexStarts.add(segment.vertexStart());
                vertexCounts.add(segment.vertexCount());
                for (BoneVertex vertex : segment.vertices()) {
                    emit(builder, vertex, boneSlot);
                }
                // Bone and mesh names are what the name-based providers and visibility callbacks
                // receive for this slot.
                boneNames.add(segment.boneName());
                meshNames.add(segment.meshName());
                boneSlot++;
            }
            VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vertexBuffer.bind();
            try {
                vertexBuffer.upload(builder.buildOrThrow());
            } finally {
                VertexBuffer.unbind();
            }
            return new BufferedModel(
                    vertexBuffer,
                    boneNames.toArray(String[]::new),
                    meshNames.toArray(String[]::new),
                    toIntArray(vertexStarts),
                    toIntArray(vertexCounts),
                    vertexCount
            );
        }
    }

    /**
     * Unboxes into a new array of the same length and order.
     */
    private static int[] toIntArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * Color and light are constant in the vertex data. Per-draw light goes into the bone UBO, and
     * UV1 holds the bone slot, which matches the slot's index in the UBO.
     */
    private static void emit(BufferBuilder builder, GltfModelCache.Vertex vertex, int boneSlot) {
        builder
                .addVertex(vertex.localPosition().x, vertex.localPosition().y, vertex.localPosition().z)
                .setColor(255, 255, 255, 255)
                .setUv(vertex.uv().x, vertex.uv().y)
                .setUv1(boneSlot, 0)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(vertex.normal().x, vertex.normal().y, vertex.normal().z);
    }

    private static void emit(BufferBuilder builder, BoneVertex vertex, int boneSlot) {
        builder
                .addVertex(vertex.x(), vertex.y(), vertex.z())
                .setColor(255, 255, 255, 255)
                .setUv(vertex.u(), vertex.v())
                .setUv1(boneSlot, 0)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(vertex.normalX(), vertex.normalY(), vertex.normalZ());
    }

    /**
     * A program id of 0 means no program, so the draw is refused. The block lookup and binding
     * only run when the program changes. A missing GwoBoneUBO block resets the cache, so the next
     * call queries again.
     */
    private static boolean ensureUbo(ShaderInstance shader) {
        int shaderProgram = shader.getId();
        if (shaderProgram == 0) return false;
        if (shaderProgram != lastShaderProgram) {
            int blockIndex = GL31.glGetUniformBlockIndex(shaderProgram, "GwoBoneUBO");
            if (blockIndex == GL31.GL_INVALID_INDEX) {
                lastShaderProgram = -1;
                return false;
            }
            GL31.glUniformBlockBinding(shaderProgram, blockIndex, UBO_BINDING_POINT);
            lastShaderProgram = shaderProgram;
        }
        return true;
    }

    /**
     * A material must have a diffuse texture, because every render type here is built from it.
     */
    private static boolean invalidMaterial(GltfRenderMaterial material) {
        return material == null || material.diffuse() == null;
    }

    /**
     * Draws one prepared buffer. The order matters: batch decision, render type setup, textures
     * and vertex buffer binding, capture of GL state, shader uniforms, the draw itself, then
     * restore in a finally block so a throwing draw still leaves GL state as it found it.
     */
    private static void drawBuffered(RenderType renderType, GltfRenderMaterial suppliedMaterial, ShaderInstance shader, BufferedModel buffer, boolean drawVisibleRanges, long uboGeneration) {
        // Runs before any state is touched, using the current draw source label.
        com.selrinia.gwo.client.render.direct.DirectRendererGuard.assertLegacySubmissionAllowed(drawSource);
        // The routed material, not the supplied one, is used for the batch key, textures, state
        // and uniforms.
        GltfRenderMaterial material = PbrBindingPolicy.route(suppliedMaterial, com.selrinia.gwo.compat.IrisCompat.isShaderPackInUse());
        // Recording happens before any binding, so the decision compares this draw with the
        // previous recorded draw.
        boolean batchCompatible = recordBatchCandidate(renderType, material, shader, buffer, drawVisibleRanges, uboGeneration);
        renderType.setupRenderState();
        bindMaterialTextures(material, batchCompatible);
        VertexBuffer vertexBuffer = buffer.vertexBuffer();
        vertexBuffer.bind();
        // Shader color and depth, cull and blend flags are captured here and restored in the
        // finally block by RenderStateScope.restore.
        float[] shaderColor = RenderSystem.getShaderColor();
        float previousR = shaderColor[0];
        float previousG = shaderColor[1];
        float previousB = shaderColor[2];
        float previousA = shaderColor[3];
        boolean previousDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean previousDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean previousCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean previousBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        IrisTransparentBlendState.Scope transparentBlend = null;
        try {
            // Applies transparency, depth write, depth test and double-sided flags from the routed
            // material in RESTRICT_ONLY mode.
            RenderStateScope.apply(
                    RenderStateScope.ApplyMode.RESTRICT_ONLY,
                    TransparencyPolicy.isTransparent(material),
                    material.depthWrite(),
                    material.depthTest(),
                    material.doubleSided()
            );
            // Puts the shader color back to the values captured before RenderStateScope.apply.
            RenderSystem.setShaderColor(previousR, previousG, previousB, previousA);
            VertexBufferAccessor accessor = (VertexBufferAccessor) vertexBuffer;
            Matrix4f modelView = RenderSystem.getModelViewMatrix();
            Matrix4f projection = RenderSystem.getProjectionMatrix();
            // During a shader-pack shadow pass the projection passed to the default uniforms comes
            // from IrisCompat.
            if (com.selrinia.gwo.compat.IrisCompat.isRenderingShadowPass()) {
                projection = com.selrinia.gwo.compat.IrisCompat.shadowProjectionMatrix(projection);
            }
            shader.setDefaultUniforms(accessor.gwo$getMode(), modelView, projection, Minecraft.getInstance().getWindow());
            if (com.selrinia.gwo.compat.IrisCompat.isRenderingShadowPass() && shader.PROJECTION_MATRIX != null) {
                shader.PROJECTION_MATRIX.set(com.selrinia.gwo.compat.IrisCompat.shadowProjectionMatrix(projection));
            }
            // apply makes the program current. The raw glUniform calls in setTransformOverride,
            // setIntUniform and uploadMuzzleFlashUniforms affect the current program, so they must
            // come after this line.
            shader.apply();
            setTransformOverride(shader, 1);
            uploadMaterialUniformsIfNeeded(shader, material, batchCompatible);
            uploadMuzzleFlashUniforms(shader);
            if (PbrBindingPolicy.usesExtendedTargets(renderPass, com.selrinia.gwo.compat.IrisCompat.isShaderPackInUse(), com.selrinia.gwo.compat.IrisCompat.isRenderingShadowPass())) {
                com.selrinia.gwo.client.render.IrisExtendRT.setUpDrawBuffers();
            }
            // A transparent blend scope takes priority; the emission-only scope is only started
            // when no blend scope was opened and extended targets are in use.
            if (PbrBindingPolicy.usesTransparentBlend(material, renderPass, com.selrinia.gwo.compat.IrisCompat.isShaderPackInUse(), com.selrinia.gwo.compat.IrisCompat.isRenderingShadowPass())) {
                transparentBlend = IrisTransparentBlendState.begin(renderPass == GwoRenderPass.FIRST_PERSON);
            }
            if (transparentBlend == null && PbrBindingPolicy.usesExtendedTargets(renderPass, com.selrinia.gwo.compat.IrisCompat.isShaderPackInUse(), com.selrinia.gwo.compat.IrisCompat.isRenderingShadowPass())) {
                transparentBlend = IrisTransparentBlendState.beginEmissionOnly(material.transparent());
            }
            // Segment-range drawing only happens on the bone-mesh paths and only when at least one
            // segment has a valid range; otherwise the whole buffer is drawn in one call.
            if (drawVisibleRanges && buffer.hasSegmentRanges()) {
                drawVisibleSegments(accessor, buffer);
            } else {
                drawElements(accessor, buffer.vertexCount(), 0);
            }
            setTransformOverride(shader, 0);
            shader.clear();
        } finally {
            // The blend scope is closed before the captured state is restored, so the restore has
            // the final word.
            if (transparentBlend != null) {
                transparentBlend.close();
            }
            RenderStateScope.restore(previousR, previousG, previousB, previousA, previousDepthMask, previousDepthTest, previousCull, previousBlend);
            VertexBuffer.unbind();
            renderType.clearRenderState();
        }
    }
    /**
     * Builds the batch key from pass, render type, program id, buffer, draw mode, index type,
     * vertex count, range signature, material, transparency, draw source, shadow-pass flag and UBO
     * generation. Returns whether the tracker allows reusing the material bindings and uniforms.
     */
    private static boolean recordBatchCandidate(
            RenderType renderType,
            GltfRenderMaterial material,
            ShaderInstance shader,
            BufferedModel buffer,
            boolean drawVisibleRanges,
            long uboGeneration
    ) {
        VertexBufferAccessor accessor = (VertexBufferAccessor) buffer.vertexBuffer();
        RenderBatchKey.DrawState drawState = new RenderBatchKey.DrawState(
                accessor.gwo$getMode(),
                accessor.gwo$getIndexType(),
                buffer.vertexCount(),
                drawRangeSignature(buffer, drawVisibleRanges)
        );
        RenderBatchKey candidate = RenderBatchKey.of(
                renderPass,
                renderType,
                shader.getId(),
                buffer,
                drawState,
                material,
                TransparencyPolicy.isTransparent(material),
                drawSource,
                com.selrinia.gwo.compat.IrisCompat.isRenderingShadowPass(),
                buffer,
                uboGeneration
        );
        RenderBatchTracker.Decision decision = BATCH_TRACKER.record(candidate);
        return decision.reuseMaterialBindings();
    }

    /**
     * Sums the drawn index ranges into a rolling long hash with factor 31; overflow wraps. Without
     * ranges the signature only depends on vertex count, for example seed×31+18 for an 18-vertex
     * buffer.
     */
    private static long drawRangeSignature(BufferedModel buffer, boolean drawVisibleRanges) {
        long hash = 1_125_899_906_842_597L;
        if (!drawVisibleRanges || !buffer.hasSegmentRanges()) {
            return hash * 31L + buffer.vertexCount();
        }
        for (BoneRenderStatus status : buffer.statuses()) {
            // Skips the same statuses that drawVisibleSegments skips, so the signature changes
            // exactly when the drawn ranges change.
            if (!status.visible || status.vertexStart < 0 || status.vertexCount <= 0) continue;
            hash = hash * 31L + status.vertexStart;
            hash = hash * 31L + status.vertexCount;
        }
        return hash;
    }

    /**
     * In shader-pack material mode textures are always bound through PbrTextureBinder. Otherwise,
     * a batch-compatible draw keeps the previous draw's units; a full bind sets units 0, 1 and 3
     * to 6 and leaves unit 2 untouched.
     */
    private static void bindMaterialTextures(GltfRenderMaterial material, boolean skipIfAlreadyBound) {
        if (PbrBindingPolicy.usesShaderPackMaterial(renderPass, com.selrinia.gwo.compat.IrisCompat.isShaderPackInUse())) {
            PbrTextureBinder.bindTrackedMaterial(material, DEFAULT_TEXTURE);
            return;
        }
        if (skipIfAlreadyBound) {
            return;
        }
        RenderSystem.setShaderTexture(0, material.textureOrDefault(0, DEFAULT_TEXTURE));
        RenderSystem.setShaderTexture(1, material.textureOrDefault(1, DEFAULT_TEXTURE));
        RenderSystem.setShaderTexture(3, material.textureOrDefault(3, DEFAULT_TEXTURE));
        RenderSystem.setShaderTexture(4, material.textureOrDefault(4, DEFAULT_TEXTURE));
        RenderSystem.setShaderTexture(5, material.textureOrDefault(5, DEFAULT_TEXTURE));
        RenderSystem.setShaderTexture(6, material.textureOrDefault(6, DEFAULT_TEXTURE));
    }

    /**
     * The count is an index count and the offset is converted to bytes. For example, a range
     * starting at index 90 with 4-byte indices begins 360 bytes into the index buffer.
     */
    private static void drawElements(VertexBufferAccessor accessor, int vertexCount, int indexOffset) {
        VertexFormat.IndexType indexType = accessor.gwo$getIndexType();
        GlStateManager._drawElements(
                accessor.gwo$getMode().asGLMode,
                vertexCount,
                indexType.asGLType,
                (long) indexOffset * indexType.bytes
        );
    }

    /**
     * Merges adjacent visible segments into one draw call. For example, with visible (0,30),
     * visible (30,60), hidden (90,12) and visible (102,6), it issues draws for start 0 count 90
     * and start 102 count 6.
     */
    private static void drawVisibleSegments(VertexBufferAccessor accessor, BufferedModel buffer) {
        int rangeStart = -1;
        int rangeCount = 0;
        for (BoneRenderStatus status : buffer.statuses()) {
            // A hidden segment, or one with no valid range, ends the current run so the gap is
            // never drawn.
            if (!status.visible || status.vertexStart < 0 || status.vertexCount <= 0) {
                if (rangeStart >= 0) {
                    drawElements(accessor, rangeCount, rangeStart);
                    rangeStart = -1;
                    rangeCount = 0;
                }
                continue;
            }
            // A new run starts when none is open or when this segment does not start right where
            // the run ends; otherwise the segment extends the run.
            if (rangeStart < 0 || status.vertexStart != rangeStart + rangeCount) {
                if (rangeStart >= 0) {
                    drawElements(accessor, rangeCount, rangeStart);
                }
                rangeStart = status.vertexStart;
                rangeCount = status.vertexCount;
            } else {
                rangeCount += status.vertexCount;
            }
        }
        // Draws the run still open after the last segment.
        if (rangeStart >= 0) {
            drawElements(accessor, rangeCount, rangeStart);
        }
    }

    /**
     * Also resets GwoUseWeaponRoot and GwoBoneBase to 0 on each call. Uses the ShaderInstance
     * uniform when the shader declares it, else a raw location on the current program; -1 skips
     * the upload.
     */
    private static void setTransformOverride(ShaderInstance shader, int value) {
        setIntUniform(shader, "GwoUseWeaponRoot", 0);
        setIntUniform(shader, "GwoBoneBase", 0);
        Uniform uniform = shader.getUniform("GwoDoTransformOverride");
        if (uniform != null) {
            uniform.set(value);
            uniform.upload();
        } else {
            int location = transformOverrideLocation(shader);
            if (location != -1) {
                GL20.glUniform1i(location, value);
            }
        }
    }

    /**
     * Queries the location only when the program differs from the last one asked about.
     */
    private static int transformOverrideLocation(ShaderInstance shader) {
        int shaderId = shader.getId();
        if (shaderId != transformOverrideShaderProgram) {
            transformOverrideShaderProgram = shaderId;
            transformOverrideLocation = GL20.glGetUniformLocation(shaderId, "GwoDoTransformOverride");
        }
        return transformOverrideLocation;
    }

    /**
     * Skips the upload only when the batch tracker allowed reuse, the program is the same and
     * every material value compares equal to the last upload; any failure on one of these forces a
     * full upload with alpha 1.0.
     */
    private static void uploadMaterialUniformsIfNeeded(
            ShaderInstance shader,
            GltfRenderMaterial material,
            boolean batchCompatible
    ) {
        int shaderProgram = shader.getId();
        MaterialUniformState state = MaterialUniformState.of(material);
        if (batchCompatible
                && shaderProgram == lastMaterialShaderProgram
                && state.equals(lastMaterialUniforms)) {
            return;
        }
        GltfMaterialUniformUploader.upload(shader, material, 1.0f, false);
        lastMaterialShaderProgram = shaderProgram;
        lastMaterialUniforms = state;
    }

    /**
     * Prefers the shader's own Uniform object; otherwise writes through the cached raw location,
     * which needs the program to be current.
     */
    private static void setIntUniform(ShaderInstance shader, String name, int value) {
        Uniform uniform = shader.getUniform(name);
        if (uniform != null) {
            uniform.set(value);
            uniform.upload();
            return;
        }
        int location = uniformLocation(shader.getId(), name);
        if (location != -1) {
            GL20.glUniform1i(location, value);
        }
    }

    /**
     * Creates the per-program map on first use and caches every result, including -1 for absent
     * uniforms.
     */
    private static int uniformLocation(int shaderProgram, String name) {
        return UNIFORM_LOCATIONS.computeIfAbsent(shaderProgram, ignored -> new HashMap<>())
                .computeIfAbsent(name, uniform -> GL20.glGetUniformLocation(shaderProgram, uniform));
    }

    /**
     * Returns a hash of the bone data, which also serves as the UBO generation in the batch key.
     * When UboUploadCache reports the same hash for this buffer, the upload is skipped and only
     * the binding point is rebound.
     */
    private static long uploadStatuses(BufferedModel buffer, boolean drawVisibleRanges) {
        BoneRenderStatus[] statuses = buffer.statuses();
        boolean hasSegmentRanges = buffer.hasSegmentRanges();
        long hash = statusHash(statuses, drawVisibleRanges, hasSegmentRanges);
        int bufferUboId = buffer.ensureUbo();
        if (bufferUboId == -1) {
            return hash;
        }
        if (UBO_UPLOAD_CACHE.isReusable(buffer, hash)) {
            GL31.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, UBO_BINDING_POINT, bufferUboId);
            return hash;
        }
        // Per bone: 16 floats of transform, 12 of normal matrix, then block light, sky light,
        // visibility and padding, for 32 floats as the std140 layout expects.
        BONE_BUFFER.clear();
        for (BoneRenderStatus status : statuses) {
            loadMat4(status.transform);
            loadMat3(status.normal);
            // Splits packed light into its two 16-bit halves; LightTexture.FULL_BRIGHT, 0xF000F0,
            // gives 240 and 240.
            BONE_BUFFER.put(status.packedLight & 0xFFFF);
            BONE_BUFFER.put(status.packedLight >> 16 & 0xFFFF);
            BONE_BUFFER.put(UboUploadPolicy.visibleUniform(drawVisibleRanges, hasSegmentRanges, status.visible));
            BONE_BUFFER.put(0f);
        }
        // After flip, the limit is the number of floats written, so only boneCount×32 floats are
        // sent, starting at offset 0.
        BONE_BUFFER.flip();
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, bufferUboId);
        GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, 0, BONE_BUFFER);
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
        // Binding the buffer to the shared point is what connects it to the GwoBoneUBO block bound
        // in ensureUbo.
        GL31.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, UBO_BINDING_POINT, bufferUboId);
        UBO_UPLOAD_CACHE.markUploaded(buffer, hash);
        return hash;
    }

    /**
     * Hashes packed light, the transform and, when UboUploadPolicy allows it, visibility. The
     * normal matrix is not hashed because it is derived from the transform.
     */
    private static long statusHash(
            BoneRenderStatus[] statuses,
            boolean drawVisibleRanges,
            boolean hasSegmentRanges
    ) {
        long hash = 1_125_899_906_842_597L;
        boolean hashVisibility = UboUploadPolicy.hashVisibility(drawVisibleRanges, hasSegmentRanges);
        for (BoneRenderStatus status : statuses) {
            hash = hash * 31L + status.packedLight;
            if (hashVisibility) {
                hash = hash * 31L + (status.visible ? 1 : 0);
            }
            hash = hashMatrix(hash, status.transform);
        }
        return hash;
    }

    /**
     * Hashes the exact bit patterns of all 16 elements in the same order loadMat4 writes them, so
     * any change to an element changes the hash.
     */
    private static long hashMatrix(long hash, Matrix4f matrix) {
        hash = hash * 31L + Float.floatToIntBits(matrix.m00());
        hash = hash * 31L + Float.floatToIntBits(matrix.m01());
        hash = hash * 31L + Float.floatToIntBits(matrix.m02());
        hash = hash * 31L + Float.floatToIntBits(matrix.m03());
        hash = hash * 31L + Float.floatToIntBits(matrix.m10());
        hash = hash * 31L + Float.floatToIntBits(matrix.m11());
        hash = hash * 31L + Float.floatToIntBits(matrix.m12());
        hash = hash * 31L + Float.floatToIntBits(matrix.m13());
        hash = hash * 31L + Float.floatToIntBits(matrix.m20());
        hash = hash * 31L + Float.floatToIntBits(matrix.m21());
        hash = hash * 31L + Float.floatToIntBits(matrix.m22());
        hash = hash * 31L + Float.floatToIntBits(matrix.m23());
        hash = hash * 31L + Float.floatToIntBits(matrix.m30());
        hash = hash * 31L + Float.floatToIntBits(matrix.m31());
        hash = hash * 31L + Float.floatToIntBits(matrix.m32());
        hash = hash * 31L + Float.floatToIntBits(matrix.m33());
        return hash;
    }

    /**
     * Locations are queried when the program changes. If any of the three is missing nothing is
     * written. A zero intensity or a null position only writes intensity 0 and leaves position and
     * radius as they were.
     */
    private static void uploadMuzzleFlashUniforms(ShaderInstance shader) {
        int shaderId = shader.getId();
        if (shaderId != muzzleFlashShaderProgram) {
            muzzleFlashShaderProgram = shaderId;
            muzzleFlashPositionLocation = GL20.glGetUniformLocation(shaderId, "MuzzleFlashPosition");
            muzzleFlashIntensityLocation = GL20.glGetUniformLocation(shaderId, "MuzzleFlashIntensity");
            muzzleFlashRadiusLocation = GL20.glGetUniformLocation(shaderId, "MuzzleFlashRadius");
        }
        if (muzzleFlashPositionLocation == -1 || muzzleFlashIntensityLocation == -1 || muzzleFlashRadiusLocation == -1) {
            return;
        }
        com.selrinia.gwo.client.camera.GunWeaponStatus status = com.selrinia.gwo.client.camera.GunWeaponStatus.INSTANCE;
        float intensity = status.muzzleFlashIntensity();
        if (intensity <= 0f) {
            GL20.glUniform1f(muzzleFlashIntensityLocation, 0f);
            return;
        }
        Vector3f position = status.muzzleFlashPosition();
        if (position == null) {
            GL20.glUniform1f(muzzleFlashIntensityLocation, 0f);
            return;
        }
        GL20.glUniform3f(muzzleFlashPositionLocation, position.x, position.y, position.z);
        GL20.glUniform1f(muzzleFlashIntensityLocation, intensity);
        GL20.glUniform1f(muzzleFlashRadiusLocation, status.muzzleFlashRadius());
    }

    /**
     * JOML's mCR accessors name column C and row R, so this writes column-major order, as GLSL
     * matrices expect.
     */
    private static void loadMat4(Matrix4f matrix) {
        BONE_BUFFER.put(matrix.m00()).put(matrix.m01()).put(matrix.m02()).put(matrix.m03());
        BONE_BUFFER.put(matrix.m10()).put(matrix.m11()).put(matrix.m12()).put(matrix.m13());
        BONE_BUFFER.put(matrix.m20()).put(matrix.m21()).put(matrix.m22()).put(matrix.m23());
        BONE_BUFFER.put(matrix.m30()).put(matrix.m31()).put(matrix.m32()).put(matrix.m33());
    }

    /**
     * std140 stores each mat3 column as a vec4, so each column gets a trailing zero: 12 floats in
     * all.
     */
    private static void loadMat3(Matrix3f matrix) {
        BONE_BUFFER.put(matrix.m00()).put(matrix.m01()).put(matrix.m02()).put(0f);
        BONE_BUFFER.put(matrix.m10()).put(matrix.m11()).put(matrix.m12()).put(0f);
        BONE_BUFFER.put(matrix.m20()).put(matrix.m21()).put(matrix.m22()).put(0f);
    }

    /**
     * Only runs when error checking is on; without it no glGetError calls are made.
     */
    private static void drainGlErrors() {
        if (!CHECK_GL_ERRORS) return;
        while (GL11.glGetError() != GL11.GL_NO_ERROR) {
            // Discard earlier errors so the check after the draw only reports this draw.
        }
    }

    @FunctionalInterface
    public interface BoneMatrixProvider {
        /**
         * Called with the joint index stored for each slot, not the slot number.
         */
        Matrix4f matrix(int bone);
    }

    @FunctionalInterface
    public interface BoneVisibility {
        boolean visible(int bone);
    }

    @FunctionalInterface
    public interface RuntimeStatusProvider {
        RuntimeBoneRenderStatus status(int bone);
    }

    @FunctionalInterface
    public interface BoneNameStatusProvider {
        RuntimeBoneRenderStatus status(String boneName);
    }

    @FunctionalInterface
    public interface BoneNameMatrixProvider {
        Matrix4f matrix(String boneName);
    }

    @FunctionalInterface
    public interface BoneNameVisibility {
        boolean visible(String boneName);
    }

    @FunctionalInterface
    public interface BoneSegmentVisibility {
        boolean visible(String boneName, String meshName);
    }

    @FunctionalInterface
    public interface JointMatrixProvider {
        Matrix4f matrix(String boneName);
    }

    /**
     * The material values that decide whether material uniforms must be uploaded again; record
     * equality compares every component.
     */
    private record MaterialUniformState(
            boolean hasNormal,
            boolean hasSpecular,
            boolean hasRoughness,
            boolean hasMetallic,
            boolean hasEmissive,
            float specularStrength,
            float roughnessValue,
            float metallicValue,
            float emissiveStrength,
            float alpha
    ) {
        static MaterialUniformState of(GltfRenderMaterial material) {
            return new MaterialUniformState(
                    material.hasNormal(),
                    material.hasSpecular(),
                    material.hasRoughness(),
                    material.hasMetallic(),
                    material.hasEmissive(),
                    material.specularStrength(),
                    material.roughnessValue(),
                    material.metallicValue(),
                    material.emissiveStrength(),
                    material.alpha()
            );
        }
    }

    /**
     * One cached upload: the vertex buffer, one status per bone slot in slot order, the total
     * vertex count and a uniform buffer created lazily.
     */
    private static final class BufferedModel {
        private final VertexBuffer vertexBuffer;
        private final BoneRenderStatus[] statuses;
        private final int vertexCount;
        /**
         * -1 means no GL uniform buffer has been created yet.
         */
        private int uboId = -1;

        /**
         * Joint-index form used by upload(); statuses carry no names or segment ranges, so the
         * whole buffer is always drawn.
         */
        private BufferedModel(VertexBuffer vertexBuffer, int[] bones, int vertexCount) {
            this.vertexBuffer = vertexBuffer;
            this.statuses = new BoneRenderStatus[bones.length];
            this.vertexCount = vertexCount;
            for (int i = 0; i < bones.length; i++) {
                statuses[i] = new BoneRenderStatus(bones[i]);
            }
        }

        /**
         * Name-only form; the mesh names are nulls, which BoneRenderStatus turns into empty
         * strings, and no ranges are set.
         */
        private BufferedModel(VertexBuffer vertexBuffer, String[] boneNames, int vertexCount) {
            this(vertexBuffer, boneNames, new String[boneNames.length], null, null, vertexCount);
        }

        private BufferedModel(
                VertexBuffer vertexBuffer,
                String[] boneNames,
                String[] meshNames,
                int[] vertexStarts,
                int[] vertexCounts,
                int vertexCount
        ) {
            this.vertexBuffer = vertexBuffer;
            this.statuses = new BoneRenderStatus[boneNames.length];
            this.vertexCount = vertexCount;
            for (int i = 0; i < boneNames.length; i++) {
                // Short or missing arrays fall back to an empty mesh name and -1 ranges, which
                // hasSegmentRanges and drawVisibleSegments treat as having no range.
                String meshName = i >= meshNames.length ? "" : meshNames[i];
                int vertexStart = vertexStarts == null || i >= vertexStarts.length ? -1 : vertexStarts[i];
                int segmentVertexCount = vertexCounts == null || i >= vertexCounts.length ? -1 : vertexCounts[i];
                statuses[i] = new BoneRenderStatus(i, boneNames[i], meshName, vertexStart, segmentVertexCount);
            }
        }

        private VertexBuffer vertexBuffer() {
            return vertexBuffer;
        }

        private int boneCount() {
            return statuses.length;
        }

        private int vertexCount() {
            return vertexCount;
        }

        private BoneRenderStatus[] statuses() {
            return statuses;
        }

        /**
         * Allocates room for MAX_BONES once, 256×32×4 = 32768 bytes, so later uploads only
         * overwrite the start with glBufferSubData. DYNAMIC_DRAW because the contents change
         * between draws.
         */
        private int ensureUbo() {
            if (uboId != -1) return uboId;
            uboId = GL15.glGenBuffers();
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, uboId);
            GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, (long) MAX_BONES * UBO_FLOATS_PER_BONE * Float.BYTES, GL15.GL_DYNAMIC_DRAW);
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
            return uboId;
        }

        /**
         * Frees the vertex buffer and the uniform buffer; the id is reset so a second close does
         * not delete the buffer twice.
         */
        private void close() {
            vertexBuffer.close();
            if (uboId != -1) {
                int id = uboId;
                // GL buffers may only be deleted on the render thread.
                if (RenderSystem.isOnRenderThread()) {
                    GL15.glDeleteBuffers(id);
                } else {
                    RenderSystem.recordRenderCall(() -> GL15.glDeleteBuffers(id));
                }
                uboId = -1;
            }
        }

        /**
         * True when any slot has a start of zero or more and a positive count; buffers from
         * upload() never do, so they are always drawn whole.
         */
        private boolean hasSegmentRanges() {
            for (BoneRenderStatus status : statuses) {
                if (status.vertexStart >= 0 && status.vertexCount > 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Each overload runs the matching BoneRenderStatus.update on every slot, in slot order.
         */
        private void updateStatuses(Matrix4f poseMatrix, int packedLight, BoneMatrixProvider matrixProvider, BoneVisibility visibility, boolean hideInvisibleInUbo) {
            for (BoneRenderStatus status : statuses) {
                status.update(poseMatrix, packedLight, matrixProvider, visibility, hideInvisibleInUbo);
            }
        }

        private void updateStatuses(Matrix4f poseMatrix, int packedLight, RuntimeStatusProvider statusProvider, BoneVisibility visibility, boolean hideInvisibleInUbo) {
            for (BoneRenderStatus status : statuses) {
                status.update(poseMatrix, packedLight, statusProvider, visibility, hideInvisibleInUbo);
            }
        }

        private void updateStatuses(Matrix4f poseMatrix, int packedLight, BoneNameStatusProvider statusProvider, BoneSegmentVisibility visibility, boolean hideInvisibleInUbo) {
            for (BoneRenderStatus status : statuses) {
                status.update(poseMatrix, packedLight, statusProvider, visibility, hideInvisibleInUbo);
            }
        }

        private void updateStatuses(Matrix4f poseMatrix, int packedLight, BoneNameMatrixProvider matrixProvider, BoneNameVisibility visibility, boolean hideInvisibleInUbo) {
            for (BoneRenderStatus status : statuses) {
                status.update(poseMatrix, packedLight, matrixProvider, visibility, hideInvisibleInUbo);
            }
        }

        private void updateStatuses(Matrix4f poseMatrix, int packedLight, BoneNameMatrixProvider matrixProvider, BoneSegmentVisibility visibility, boolean hideInvisibleInUbo) {
            for (BoneRenderStatus status : statuses) {
                status.update(poseMatrix, packedLight, matrixProvider, visibility, hideInvisibleInUbo);
            }
        }

        /**
         * Checks the flag set by the last updateStatuses call; bone paths skip the draw when this
         * is false.
         */
        private boolean hasVisibleStatus() {
            for (BoneRenderStatus status : statuses) {
                if (status.visible) return true;
            }
            return false;
        }
    }

    /**
     * Per-slot identity (joint index, bone and mesh name, vertex range) plus the mutable values
     * written to the UBO on each draw.
     */
    private static final class BoneRenderStatus {
        private final int bone;
        private final String boneName;
        private final String meshName;
        private final int vertexStart;
        private final int vertexCount;
        private final Matrix4f transform = new Matrix4f();
        private final Matrix3f normal = new Matrix3f();
        private int packedLight;
        private boolean visible;

        /**
         * Joint-index form with no name and no range; the name-based updates would pass a null
         * name to their callbacks.
         */
        private BoneRenderStatus(int bone) {
            this.bone = bone;
            this.boneName = null;
            this.meshName = "";
            this.vertexStart = -1;
            this.vertexCount = -1;
        }

        private BoneRenderStatus(int bone, String boneName) {
            this(bone, boneName, "", -1, -1);
        }

        private BoneRenderStatus(int bone, String boneName, String meshName) {
            this(bone, boneName, meshName, -1, -1);
        }

        /**
         * A null mesh name becomes the empty string, so visibility callbacks never receive null
         * here.
         */
        private BoneRenderStatus(int bone, String boneName, String meshName, int vertexStart, int vertexCount) {
            this.bone = bone;
            this.boneName = boneName;
            this.meshName = meshName == null ? "" : meshName;
            this.vertexStart = vertexStart;
            this.vertexCount = vertexCount;
        }

        /**
         * The final transform is pose × bone matrix. The normal matrix is derived from its
         * upper-left 3×3 with JOML's normal(), which keeps normals correct under non-uniform
         * scale.
         */
        private void update(Matrix4f poseMatrix, int packedLight, BoneMatrixProvider matrixProvider, BoneVisibility visibility, boolean hideInvisibleInUbo) {
            transform.set(poseMatrix).mul(matrixProvider.matrix(bone));
            normal.set(transform).normal();
            this.packedLight = packedLight;
            this.visible = visibility.visible(bone);
            hideTransformIfInvisible(hideInvisibleInUbo);
        }

        private void update(Matrix4f poseMatrix, int packedLight, RuntimeStatusProvider statusProvider, BoneVisibility visibility, boolean hideInvisibleInUbo) {
            // A missing runtime status keeps the pose as the transform and marks the bone hidden;
            // otherwise the bone needs both the runtime flag and the caller's visibility.
            RuntimeBoneRenderStatus runtime = statusProvider.status(bone);
            if (runtime == null) {
                transform.set(poseMatrix);
                normal.set(transform).normal();
                visible = false;
            } else {
                transform.set(poseMatrix).mul(runtime.global());
                normal.set(transform).normal();
                visible = runtime.visible() && visibility.visible(bone);
            }
            this.packedLight = packedLight;
            hideTransformIfInvisible(hideInvisibleInUbo);
        }

        private void update(Matrix4f poseMatrix, int packedLight, BoneNameStatusProvider statusProvider, BoneSegmentVisibility visibility, boolean hideInvisibleInUbo) {
            // Looks the bone up by name; a null result hides the bone just like the index-based
            // form.
            RuntimeBoneRenderStatus runtime = statusProvider.status(boneName);
            if (runtime == null) {
                transform.set(poseMatrix);
                normal.set(transform).normal();
                visible = false;
            } else {
                transform.set(poseMatrix).mul(runtime.global());
                normal.set(transform).normal();
                visible = runtime.visible() && visibility.visible(boneName, meshName);
            }
            this.packedLight = packedLight;
            hideTransformIfInvisible(hideInvisibleInUbo);
        }

        private void update(Matrix4f poseMatrix, int packedLight, BoneNameMatrixProvider matrixProvider, BoneNameVisibility visibility, boolean hideInvisibleInUbo) {
            Matrix4f matrix = matrixProvider.matrix(boneName);
            transform.set(poseMatrix).mul(matrix);
            normal.set(transform).normal();
            visible = visibility.visible(boneName);
            this.packedLight = packedLight;
            hideTransformIfInvisible(hideInvisibleInUbo);
        }

        private void update(Matrix4f poseMatrix, int packedLight, BoneNameMatrixProvider matrixProvider, BoneSegmentVisibility visibility, boolean hideInvisibleInUbo) {
            Matrix4f matrix = matrixProvider.matrix(boneName);
            transform.set(poseMatrix).mul(matrix);
            normal.set(transform).normal();
            visible = visibility.visible(boneName, meshName);
            this.packedLight = packedLight;
            hideTransformIfInvisible(hideInvisibleInUbo);
        }

        // Collapses a hidden bone's vertices into one point far below the model.
        private void hideTransformIfInvisible(boolean hideInvisibleInUbo) {
            // With hiding on, every vertex of the bone maps to one point: any (x, y, z, 1) becomes
            // (0, -100000, 0, 1) because only the translation column is kept. The zeroed normal
            // matrix sends all normals to zero.
            if (!hideInvisibleInUbo || visible) return;
            transform.zero();
            transform.m30(0f);
            transform.m31(-100000f);
            transform.m32(0f);
            transform.m33(1f);
            normal.zero();
        }
    }
}
