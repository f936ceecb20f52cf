/*
 * Draws a first-person weapon scene, its arms and its cartridges straight from GPU vertex buffers,
 * with every bone transform kept in one uniform-buffer palette of up to 256 entries. beginFrame
 * checks that the frame fits and fills that palette: scene segments first, then arms, then
 * cartridges. It then hands back a DirectFrameScope whose render calls lazily open a guarded
 * PassState. PassState records the GL depth, cull, blend and shader-colour state when it starts,
 * skips repeated pipeline, shader, material and uniform changes while drawing, and restores the
 * recorded state on close. renderDetachedModel reuses the same palette buffer for a single model
 * outside a frame, and clearOnRenderThread drops all shared caches and GL objects together.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.selrinia.gwo.client.GltfGunRenderer;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.render.GwoRenderPass;
import com.selrinia.gwo.client.render.IrisExtendRT;
import com.selrinia.gwo.client.render.direct.CompiledWeaponScene;
import com.selrinia.gwo.client.render.direct.DirectRendererGuard;
import com.selrinia.gwo.client.render.direct.FirstPersonFrameData;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.mixin.VertexBufferAccessor;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL31;

/**
 * Only static members and nested types, so every scratch buffer and cache below is shared by all
 * callers on the render thread.
 */
public final class GwoFirstPersonDirectRenderer {
    /**
     * Binding point for the palette UBO. ensureUniformBlock maps each shader's GwoBoneUBO block
     * here, and DirectFrameScope.state and renderDetachedModel bind the buffer here.
     */
    private static final int UBO_BINDING_POINT = 7;
    /**
     * Fallback for any material texture slot that has no texture, used by every vanilla unit and
     * by the shader-pack binder.
     */
    private static final ResourceLocation DEFAULT_TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    /**
     * Staging for palette entries. Each entry is 32 floats: a 16-float mat4, a 12-float padded
     * mat3, and 4 floats of light and visibility. So 8192 floats hold exactly 256 entries, the cap
     * checked throughout, and match the 32768 bytes allocated for the UBO.
     */
    private static final FloatBuffer BONE_BUFFER = BufferUtils.createFloatBuffer(8192);
    /**
     * Scratch count and byte-offset lists for the arm multi-draw, refilled on every drawArmRanges
     * call; 256 ranges match the segment cap.
     */
    private static final IntBuffer ARM_COUNTS = BufferUtils.createIntBuffer(256);
    private static final PointerBuffer ARM_OFFSETS = BufferUtils.createPointerBuffer(256);
    /**
     * 16-float scratch used to upload the weapon root matrix.
     */
    private static final FloatBuffer ROOT_BUFFER = BufferUtils.createFloatBuffer(16);
    /**
     * Scratch matrices reused for each palette entry and shared by every palette builder, so those
     * builders must not run concurrently.
     */
    private static final Matrix4f TRANSFORM = new Matrix4f();
    private static final Matrix3f NORMAL = new Matrix3f();
    /**
     * Uniform locations cached per program id, then per name. Results of -1 are cached too, so a
     * name absent from a program is queried from GL once.
     */
    private static final Map<Integer, Map<String, Integer>> UNIFORM_LOCATIONS = new HashMap<>();
    /**
     * Id of the last program whose GwoBoneUBO block was mapped to the binding point; -1 when none.
     */
    private static int uniformBlockShader = -1;
    /**
     * Program id and raw location remembered by setTransformOverride when the shader has no
     * Uniform object of that name; clearOnRenderThread puts back these starting values.
     */
    private static int transformOverrideShader = -1;
    private static int transformOverrideLocation = -2;
    /**
     * GL name of the shared palette UBO: -1 until the first upload and after clearOnRenderThread
     * deletes it.
     */
    private static int paletteUbo = -1;
    /**
     * Tracks which span of BONE_BUFFER changed since the last upload, so uploadPaletteBuffer sends
     * only that span.
     */
    private static final PaletteUploadDiff PALETTE_DIFF = new PaletteUploadDiff(8192);
    /**
     * Identity and serial of the frame whose palette sits in the UBO. ensureUnifiedPalette skips
     * rebuilding when both match; renderDetachedModel resets them after overwriting the buffer.
     */
    private static FirstPersonFrameData uploadedFrame;
    private static long uploadedFrameSerial = Long.MIN_VALUE;

    private GwoFirstPersonDirectRenderer() {
    }

    /**
     * Delegates to DirectGpuMeshCache.supported.
     */
    public static boolean supportsScene(CompiledWeaponScene scene) {
        return DirectGpuMeshCache.supported(scene);
    }

    /**
     * Requires both loaded GWO shaders and a scene the mesh cache can upload.
     */
    public static boolean available(CompiledWeaponScene scene) {
        return GwoShaders.ready() && supportsScene(scene);
    }

    /**
     * Counts every palette entry the frame will need: one per renderable segment of each scene
     * model and of the arms, plus one per cartridge instance. The frame is rejected above 256. For
     * example, 180 scene segments, 40 arm segments and 30 cartridges need 250 entries and pass; 40
     * cartridges would need 260 and fail.
     */
    public static boolean available(FirstPersonFrameData frame) {
        if (frame == null || !available(frame.scene())) return false;
        FirstPersonFrameData.ArmFrameData arms = frame.arms();
        if (arms.present() && !DirectGpuMeshCache.supported(arms.modularModel())) return false;
        int segments = 0;
        for (CompiledWeaponScene.ModelDescriptor model : frame.scene().models()) {
            segments += model.model().boneMeshModel().renderableSegments().size();
        }
        if (arms.present()) {
            segments += arms.model().boneMeshModel().renderableSegments().size();
        }
        for (FirstPersonFrameData.CartridgeFrameData cartridge : frame.cartridges()) {
            if (cartridge.present()) segments += cartridge.count();
        }
        return segments <= 256;
    }

    /**
     * The palette is built and uploaded before the scope is handed out, so every draw in the scope
     * reads this frame's bone entries. A null result means the caller has to draw some other way.
     */
    public static DirectFrameScope beginFrame(FirstPersonFrameData frame) {
        if (!available(frame) || !ensureUnifiedPalette(frame)) return null;
        DirectGpuMeshCache.GpuScene scene = DirectGpuMeshCache.get(frame.scene());
        return scene == null ? null : new DirectFrameScope(frame, scene);
    }

    /**
     * Render calls open a guarded PassState lazily and share it until barrier or close. barrier
     * ends the interval so other code can draw with restored GL state, and the next render call
     * opens a fresh one. After close, every render call returns false.
     */
    public static final class DirectFrameScope implements AutoCloseable {
        private final FirstPersonFrameData frame;
        private final DirectGpuMeshCache.GpuScene scene;
        private DirectRendererGuard.PassScope guard;
        private PassState pass;
        private boolean closed;

        private DirectFrameScope(FirstPersonFrameData frame, DirectGpuMeshCache.GpuScene scene) {
            this.frame = frame;
            this.scene = scene;
        }

        /**
         * Draws opaque scene batches, then arms, then cartridges inside one pass; each uses its
         * own bone base into the palette uploaded by beginFrame.
         */
        public boolean renderOpaque() {
            PassState state = state();
            if (state == null) return false;
            drawSceneBatches(frame, scene, scene.opaqueBatches(), state);
            drawArms(frame, state);
            drawCartridges(frame, state);
            return true;
        }

        /**
         * With no transparent batches nothing is opened, and the call reports success unless the
         * scope is already closed.
         */
        public boolean renderTransparent() {
            if (scene.transparentBatches().length == 0) return !closed;
            PassState state = state();
            if (state == null) return false;
            drawSceneBatches(frame, scene, scene.transparentBatches(), state);
            return true;
        }

        /**
         * Draws the special-kind index ranges of one model with the given material. The material
         * index Integer.MIN_VALUE + 1 + ordinal is negative, which keeps it apart from scene
         * material indices, whose range drawSceneBatches checks. Bone base 0 is used because scene
         * segments occupy the start of the palette.
         */
        public boolean renderSpecial(CompiledWeaponScene.SpecialKind kind, int modelIndex, GltfRenderMaterial material) {
            if (kind == null || material == null || modelIndex < 0 || modelIndex >= frame.scene().models().length) return false;
            // The shader-pack flag decides both how the material is routed and which shader
            // resolves for it.
            GltfRenderMaterial routed = PbrBindingPolicy.route(material, IrisCompat.isShaderPackInUse());
            PassState state = state();
            if (state == null) return false;
            ShaderInstance shader = GltfShaderResolver.resolve(routed, GwoRenderPass.FIRST_PERSON, IrisCompat.isShaderPackInUse());
            if (shader == null || !ensureUniformBlock(shader)) return false;
            state.applyPipeline(CompiledWeaponScene.RasterStateKey.of(routed));
            state.applyShader(shader, scene.vertexBuffer(), frame.weaponRootMatrix());
            state.applyMaterial(Integer.MIN_VALUE + 1 + kind.ordinal(), shader, routed, 1.0F, false, false);
            state.applyBoneBase(shader, 0);
            drawSceneSpecialRanges(frame, scene, modelIndex, kind);
            return true;
        }

        /**
         * Ends the current pass interval and restores GL state without closing the scope.
         */
        public void barrier() {
            if (closed || pass == null) return;
            closeInterval();
        }

        /**
         * Returns null once closed. Otherwise it opens the guard and PassState on first use and
         * binds the palette UBO to its binding point each time a new interval starts.
         */
        private PassState state() {
            if (closed) return null;
            if (pass == null) {
                guard = DirectRendererGuard.beginPass();
                pass = PassState.begin();
                GL31.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, UBO_BINDING_POINT, paletteUbo);
            }
            return pass;
        }

        /**
         * Closes the pass before the guard, the reverse of their opening order in state.
         */
        private void closeInterval() {
            if (pass != null) {
                pass.close();
                pass = null;
            }
            if (guard != null) {
                guard.close();
                guard = null;
            }
        }

        @Override
        public void close() {
            if (closed) return;
            closeInterval();
            closed = true;
        }
    }

    /**
     * Walks the model's special segments in order and merges each visible segment that starts
     * where the current range ends into one draw. A hidden segment or a gap flushes the range. For
     * example, visible segments (start 0, count 30) and (30, 12) become one draw of 42 indices
     * from 0, and a following one at 60 starts a second draw.
     */
    private static void drawSceneSpecialRanges(FirstPersonFrameData frame, DirectGpuMeshCache.GpuScene scene,
                                              int modelIndex, CompiledWeaponScene.SpecialKind kind) {
        VertexBufferAccessor accessor = (VertexBufferAccessor) scene.vertexBuffer();
        int rangeStart = -1;
        int rangeCount = 0;
        for (int segmentIndex : scene.specialSegmentIndices(modelIndex, kind)) {
            DirectGpuMeshCache.SceneSegment segment = scene.segments()[segmentIndex];
            if (!frame.visible(segment.globalBoneSlot())) {
                if (rangeStart >= 0) drawElements(accessor, rangeCount, rangeStart);
                rangeStart = -1;
                rangeCount = 0;
                continue;
            }
            if (rangeStart >= 0 && segment.vertexStart() == rangeStart + rangeCount) {
                rangeCount += segment.vertexCount();
            } else {
                if (rangeStart >= 0) drawElements(accessor, rangeCount, rangeStart);
                rangeStart = segment.vertexStart();
                rangeCount = segment.vertexCount();
            }
        }
        // Flushes the last open range.
        if (rangeStart >= 0) drawElements(accessor, rangeCount, rangeStart);
    }

    /**
     * Draws one bone mesh outside any frame scope. It writes its own palette from entry 0, one
     * entry per segment, each using matrixProvider's matrix for the bone name (identity when
     * absent), marked visible, with the given light. Returns false without drawing for empty
     * input, more than 256 segments, missing shaders, or a shader without the GwoBoneUBO block.
     */
    public static boolean renderDetachedModel(Object owner, BoneMeshModel model, GltfRenderMaterial material, Matrix4f root,
                                              Function<String, Matrix4f> matrixProvider, int packedLight) {
        if (owner == null || model == null || model.isEmpty() || material == null || !GwoShaders.ready()
                || model.renderableSegments().size() > 256) {
            return false;
        }
        GltfRenderMaterial routed = PbrBindingPolicy.route(material, IrisCompat.isShaderPackInUse());
        DirectGpuMeshCache.GpuMesh mesh = DirectGpuMeshCache.get(owner, model);
        if (mesh == null || mesh.segments().length == 0) return false;
        ShaderInstance shader = GltfShaderResolver.resolve(routed, GwoRenderPass.FIRST_PERSON, IrisCompat.isShaderPackInUse());
        if (shader == null || !ensureUniformBlock(shader)) return false;
        // Entries are written from position 0 in segment order, so segment i of the mesh reads
        // entry i.
        BONE_BUFFER.clear();
        for (DirectGpuMeshCache.Segment segment : mesh.segments()) {
            Matrix4f local = matrixProvider == null ? null : matrixProvider.apply(segment.boneName());
            TRANSFORM.identity();
            if (local != null) TRANSFORM.set(local);
            putPaletteEntry(TRANSFORM, true, packedLight);
        }
        BONE_BUFFER.flip();
        uploadPaletteBuffer(mesh.segments().length);
        // The UBO now holds this model's palette instead of a frame's, so the record is cleared
        // and the next beginFrame rebuilds the full palette.
        uploadedFrame = null;
        uploadedFrameSerial = Long.MIN_VALUE;
        // Without a shader pack the lightmap layer is switched on here. Texture unit 2's shader
        // texture and the active unit are saved first and put back in finally.
        boolean ownLightLayer = !IrisCompat.isShaderPackInUse();
        int previousLightTexture = RenderSystem.getShaderTexture(2);
        int previousActiveTexture = GlStateManager._getActiveTexture();
        // Resources close in reverse order: PassState restores GL state before the guard ends, and
        // both run before the finally block.
        try (DirectRendererGuard.PassScope ignored = DirectRendererGuard.beginPass();
             PassState pass = PassState.begin()) {
            if (ownLightLayer) {
                Minecraft.getInstance().gameRenderer.lightTexture().turnOnLightLayer();
            }
            pass.applyPipeline(CompiledWeaponScene.RasterStateKey.of(routed));
            pass.applyShader(shader, mesh.vertexBuffer(), root == null ? new Matrix4f() : root);
            // Integer.MIN_VALUE + 96 keeps this material index apart from scene indices.
            // GwoEnvironmentLightOnly is set to 1 after applyShader, which resets it to 0, and
            // PassState.close resets it again.
            pass.applyMaterial(Integer.MIN_VALUE + 96, shader, routed, 1.0F, false, false);
            setInt(shader, "GwoEnvironmentLightOnly", 1);
            pass.applyBoneBase(shader, 0);
            // Binding after the pass opens puts the freshly uploaded palette at the point this
            // shader's block was mapped to.
            GL31.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, UBO_BINDING_POINT, paletteUbo);
            // One draw covers the whole mesh from index 0, since every entry was marked visible.
            drawElements((VertexBufferAccessor) mesh.vertexBuffer(), mesh.vertexCount(), 0);
            return true;
        } finally {
            if (ownLightLayer) {
                RenderSystem.setShaderTexture(2, previousLightTexture);
                GlStateManager._activeTexture(GL13.GL_TEXTURE2);
                GlStateManager._bindTexture(previousLightTexture);
                GlStateManager._activeTexture(previousActiveTexture);
            }
        }
    }

    /**
     * Draws the arms with bone base arms.paletteBase(), the offset ensureUnifiedPalette assigned
     * after the scene entries, and Integer.MIN_VALUE as their material index. Returns quietly if
     * the mesh or shader is unavailable.
     */
    private static void drawArms(FirstPersonFrameData frame, PassState pass) {
        FirstPersonFrameData.ArmFrameData arms = frame.arms();
        if (!arms.present()) return;
        DirectGpuMeshCache.GpuMesh mesh = DirectGpuMeshCache.get(arms.modularModel());
        if (mesh == null) return;
        GltfRenderMaterial material = PbrBindingPolicy.route(arms.material(), IrisCompat.isShaderPackInUse());
        ShaderInstance shader = GltfShaderResolver.resolve(material, GwoRenderPass.FIRST_PERSON, IrisCompat.isShaderPackInUse());
        if (shader == null || !ensureUniformBlock(shader)) return;
        pass.applyPipeline(CompiledWeaponScene.RasterStateKey.of(material));
        pass.applyShader(shader, mesh.vertexBuffer(), frame.weaponRootMatrix());
        pass.applyMaterial(Integer.MIN_VALUE, shader, material, 1.0F, false, false);
        pass.applyBoneBase(shader, arms.paletteBase());
        drawArmRanges(arms, mesh);
    }

    /**
     * Uses the same merging of contiguous visible segments as scene batches. Visibility comes from
     * each segment's local bone, and ranges go into the shared ARM buffers, which are flipped so
     * submitMultiRanges sees only the ranges just written.
     */
    private static void drawArmRanges(FirstPersonFrameData.ArmFrameData arms, DirectGpuMeshCache.GpuMesh mesh) {
        VertexBufferAccessor accessor = (VertexBufferAccessor) mesh.vertexBuffer();
        ARM_COUNTS.clear();
        ARM_OFFSETS.clear();
        int rangeStart = -1;
        int rangeCount = 0;
        for (DirectGpuMeshCache.Segment segment : mesh.segments()) {
            if (!arms.visible(segment.localBone())) {
                appendMultiRange(accessor, ARM_COUNTS, ARM_OFFSETS, rangeStart, rangeCount);
                rangeStart = -1;
                rangeCount = 0;
                continue;
            }
            if (rangeStart >= 0 && segment.vertexStart() == rangeStart + rangeCount) {
                rangeCount += segment.vertexCount();
            } else {
                appendMultiRange(accessor, ARM_COUNTS, ARM_OFFSETS, rangeStart, rangeCount);
                rangeStart = segment.vertexStart();
                rangeCount = segment.vertexCount();
            }
        }
        appendMultiRange(accessor, ARM_COUNTS, ARM_OFFSETS, rangeStart, rangeCount);
        ARM_COUNTS.flip();
        ARM_OFFSETS.flip();
        submitMultiRanges(accessor, ARM_COUNTS, ARM_OFFSETS);
    }

    /**
     * Each present cartridge batch gets its own material index, counting up from Integer.MIN_VALUE
     * + 64, and its own palette base. It is drawn instanced with GwoUseInstanceBoneSlot set to 1,
     * then reset to 0 so later draws in the pass do not use it.
     */
    private static void drawCartridges(FirstPersonFrameData frame, PassState pass) {
        int materialIndex = Integer.MIN_VALUE + 64;
        for (FirstPersonFrameData.CartridgeFrameData cartridge : frame.cartridges()) {
            if (!cartridge.present()) continue;
            DirectGpuMeshCache.GpuMesh mesh = DirectGpuMeshCache.get(cartridge.batch(), cartridge.batch().directBoneMesh());
            if (mesh == null) continue;
            GltfRenderMaterial material = PbrBindingPolicy.route(cartridge.batch().directMaterial(), IrisCompat.isShaderPackInUse());
            ShaderInstance shader = GltfShaderResolver.resolve(material, GwoRenderPass.FIRST_PERSON, IrisCompat.isShaderPackInUse());
            if (shader == null || !ensureUniformBlock(shader)) continue;
            pass.applyPipeline(CompiledWeaponScene.RasterStateKey.of(material));
            pass.applyShader(shader, mesh.vertexBuffer(), frame.weaponRootMatrix());
            pass.applyMaterial(materialIndex++, shader, material, 1.0F, false, false);
            pass.applyBoneBase(shader, cartridge.paletteBase());
            pass.applyInstanceBoneSlot(shader, true);
            drawCartridgeInstances(cartridge, mesh);
            pass.applyInstanceBoneSlot(shader, false);
        }
    }

    /**
     * Draws only the first segment's index range, repeated cartridge.count() times; the byte
     * offset is the segment start times the index size.
     */
    private static void drawCartridgeInstances(FirstPersonFrameData.CartridgeFrameData cartridge,
                                               DirectGpuMeshCache.GpuMesh mesh) {
        if (cartridge.count() <= 0 || mesh.segments().length == 0) return;
        DirectGpuMeshCache.Segment segment = mesh.segments()[0];
        VertexBufferAccessor accessor = (VertexBufferAccessor) mesh.vertexBuffer();
        VertexFormat.IndexType type = accessor.gwo$getIndexType();
        GL31.glDrawElementsInstanced(accessor.gwo$getMode().asGLMode, segment.vertexCount(), type.asGLType,
                (long) segment.vertexStart() * type.bytes, cartridge.count());
    }

    /**
     * GL objects must be deleted on the render thread, so calls from other threads are requeued
     * there. It clears mesh and material caches, forgets cached program ids, locations and the
     * uploaded-frame record, empties the upload diff and deletes the UBO, leaving the next frame
     * to rebuild everything.
     */
    public static void clearOnRenderThread() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(GwoFirstPersonDirectRenderer::clearOnRenderThread);
            return;
        }
        DirectGpuMeshCache.clear();
        WeightedGltfMeshRenderer.clear();
        GltfGunRenderer.clearScopeStencilAttachmentsOnRenderThread();
        UNIFORM_LOCATIONS.clear();
        GltfMaterialUniformUploader.clear();
        uniformBlockShader = -1;
        transformOverrideShader = -1;
        transformOverrideLocation = -2;
        uploadedFrame = null;
        uploadedFrameSerial = Long.MIN_VALUE;
        PALETTE_DIFF.clear();
        if (paletteUbo != -1) {
            GL15.glDeleteBuffers(paletteUbo);
            paletteUbo = -1;
        }
    }

    /**
     * Skips all work when the UBO already holds this exact frame object at its current serial.
     * Otherwise it writes scene entries, then arms, then each present cartridge's instances,
     * assigning each group's palette base as it goes, and fails if any group would pass entry 256.
     * For example, 40 scene entries, 20 arm segments and 5 cartridges give arms base 40, cartridge
     * base 60, and 65 entries uploaded.
     */
    private static boolean ensureUnifiedPalette(FirstPersonFrameData frame) {
        if (uploadedFrame == frame && uploadedFrameSerial == frame.frameSerial() && paletteUbo != -1) return true;
        // Fills BONE_BUFFER from position 0; it is flipped before the upload.
        BONE_BUFFER.clear();
        DirectGpuMeshCache.GpuScene gpuScene = DirectGpuMeshCache.get(frame.scene());
        if (gpuScene == null) return false;
        int paletteBase = buildCompiledScenePalette(frame, gpuScene);
        if (paletteBase < 0) return false;
        FirstPersonFrameData.ArmFrameData arms = frame.arms();
        if (arms.present()) {
            DirectGpuMeshCache.GpuMesh mesh = DirectGpuMeshCache.get(arms.modularModel());
            if (mesh == null || paletteBase + mesh.segments().length > 256) return false;
            arms.setPaletteBase(paletteBase);
            for (DirectGpuMeshCache.Segment segment : mesh.segments()) {
                Matrix4f local = arms.boneMatrix(segment.localBone());
                TRANSFORM.identity();
                // Arm entries use only the arm's local bone matrix, or identity when it is absent.
                if (local != null) TRANSFORM.mul(local);
                putPaletteEntry(TRANSFORM, arms.visible(segment.localBone()), frame.packedLight());
            }
            paletteBase += mesh.segments().length;
        }
        for (FirstPersonFrameData.CartridgeFrameData cartridge : frame.cartridges()) {
            if (!cartridge.present()) continue;
            DirectGpuMeshCache.GpuMesh mesh = DirectGpuMeshCache.get(cartridge.batch(), cartridge.batch().directBoneMesh());
            int visible = cartridge.count();
            // A present cartridge with a missing mesh, no instances, or too many entries fails the
            // whole palette, not just that cartridge.
            if (mesh == null || visible <= 0 || paletteBase + visible > 256) return false;
            cartridge.setPaletteBase(paletteBase);
            for (int i = 0; i < visible; i++) {
                Matrix4f transform = cartridge.transform(i);
                TRANSFORM.identity();
                if (transform != null) TRANSFORM.set(transform);
                // Instance slots with no transform get an identity matrix and are marked hidden.
                putPaletteEntry(TRANSFORM, transform != null, frame.packedLight());
            }
            paletteBase += visible;
        }
        BONE_BUFFER.flip();
        // paletteBase now equals the total number of entries written.
        uploadPaletteBuffer(paletteBase);
        uploadedFrame = frame;
        uploadedFrameSerial = frame.frameSerial();
        return true;
    }

    /**
     * Requires exactly one segment per palette entry, so segment i writes entry i. It records each
     * model's palette base in the frame, then writes modelRoot times localBone for every segment
     * in order. Returns the entry count, or -1 when counts disagree, exceed 256, or a model has no
     * base.
     */
    private static int buildCompiledScenePalette(FirstPersonFrameData frame, DirectGpuMeshCache.GpuScene scene) {
        int paletteEntries = scene.scenePaletteEntryCount();
        if (paletteEntries <= 0 || paletteEntries > 256 || scene.segments().length != paletteEntries) {
            return -1;
        }
        for (CompiledWeaponScene.ModelDescriptor model : frame.scene().models()) {
            int paletteBase = scene.modelPaletteBase(model.index());
            if (paletteBase < 0) return -1;
            frame.setModelPaletteBase(model.index(), paletteBase);
        }
        for (DirectGpuMeshCache.SceneSegment segment : scene.segments()) {
            Matrix4f modelRoot = frame.modelRootMatrix(segment.modelIndex());
            Matrix4f local = frame.localBoneMatrix(segment.globalBoneSlot());
            TRANSFORM.identity();
            if (modelRoot != null) TRANSFORM.mul(modelRoot);
            if (local != null) TRANSFORM.mul(local);
            putPaletteEntry(TRANSFORM, frame.visible(segment.globalBoneSlot()), frame.packedLight());
        }
        return paletteEntries;
    }

    /**
     * Uploads only the float span from PALETTE_DIFF.update's first index to PALETTE_DIFF.end(); a
     * negative first index with an existing buffer means there is nothing to send. The buffer is
     * created at 32768 bytes, all 256 entries, so later partial uploads fit. For example, a first
     * index of 64 (entry 2) starts the upload at byte 256.
     */
    private static void uploadPaletteBuffer(int paletteEntries) {
        int first = PALETTE_DIFF.update(BONE_BUFFER);
        if (first < 0 && paletteUbo != -1) return;
        if (paletteUbo == -1) {
            paletteUbo = GL15.glGenBuffers();
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, paletteUbo);
            GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, 32768L, GL15.GL_DYNAMIC_DRAW);
        } else {
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, paletteUbo);
        }
        // BONE_BUFFER's position and limit are put back after the sub-upload, and the
        // UNIFORM_BUFFER binding is reset to 0.
        int previousPosition = BONE_BUFFER.position();
        int previousLimit = BONE_BUFFER.limit();
        int end = PALETTE_DIFF.end();
        try {
            BONE_BUFFER.limit(end).position(first);
            GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, first * Float.BYTES, BONE_BUFFER);
        } finally {
            BONE_BUFFER.limit(previousLimit).position(previousPosition);
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
        }
    }

    /**
     * Writes one 32-float palette entry. It holds the transform, its normal matrix (the inverse
     * transpose from JOML normal()), the light split into low and high 16-bit halves, the
     * visibility flag, and one padding float. For example, packed light 0x00F000F0 becomes 240.0
     * and 240.0.
     */
    private static void putPaletteEntry(Matrix4f transform, boolean visible, int packedLight) {
        NORMAL.set(transform).normal();
        putMat4(transform);
        putMat3(NORMAL);
        BONE_BUFFER.put(packedLight & 0xFFFF).put(packedLight >> 16 & 0xFFFF).put(visible ? 1.0F : 0.0F).put(0.0F);
    }

    /**
     * Transparent batches take their alpha from the frame. A batch whose alpha TransparencyPolicy
     * deems invisible, whose material index is out of range, or with no visible segments is
     * skipped before any GL state changes.
     */
    private static void drawSceneBatches(FirstPersonFrameData frame, DirectGpuMeshCache.GpuScene scene,
                                        DirectGpuMeshCache.SceneBatch[] batches, PassState pass) {
        for (DirectGpuMeshCache.SceneBatch batch : batches) {
            float alphaMultiplier = batch.pass() == CompiledWeaponScene.DrawPass.TRANSPARENT
                    ? frame.transparentAlpha(batch.alphaDrawIndex()) : 1.0F;
            if (!TransparencyPolicy.isVisible(alphaMultiplier)
                    || batch.materialIndex() < 0 || batch.materialIndex() >= frame.scene().materials().length) {
                continue;
            }
            int visible = prepareSceneRanges(frame, scene, batch);
            if (visible == 0) continue;
            CompiledWeaponScene.MaterialDescriptor descriptor = frame.scene().materials()[batch.materialIndex()];
            GltfRenderMaterial material = descriptor.routed(IrisCompat.isShaderPackInUse());
            ShaderInstance shader = GltfShaderResolver.resolve(material, GwoRenderPass.FIRST_PERSON, IrisCompat.isShaderPackInUse());
            if (shader == null || !ensureUniformBlock(shader)) continue;
            pass.applyPipeline(descriptor.rasterState());
            pass.applyShader(shader, scene.vertexBuffer(), frame.weaponRootMatrix());
            pass.applyMaterial(batch.materialIndex(), shader, material, alphaMultiplier,
                    neutralTransparentPbr(frame.scene(), batch), opticalTransparentPbr(frame.scene(), batch));
            // Scene entries start at palette entry 0.
            pass.applyBoneBase(shader, 0);
            // counts and offsets were filled for this frame by prepareSceneRanges.
            submitMultiRanges((VertexBufferAccessor) scene.vertexBuffer(), batch.counts(), batch.offsets());
        }
    }

    /**
     * Both PBR flags hold only for transparent batches whose alpha draw index names an entry of
     * transparentDraws; the flag is then derived from that draw's optical-surface setting.
     */
    private static boolean neutralTransparentPbr(CompiledWeaponScene scene, DirectGpuMeshCache.SceneBatch batch) {
        if (scene == null || batch == null || batch.pass() != CompiledWeaponScene.DrawPass.TRANSPARENT) return false;
        int drawIndex = batch.alphaDrawIndex();
        if (drawIndex < 0 || drawIndex >= scene.transparentDraws().length) return false;
        CompiledWeaponScene.DrawDescriptor draw = scene.transparentDraws()[drawIndex];
        return TransparencyPolicy.usesNeutralIrisPbr(true, draw.opticalSurface());
    }

    /**
     * Uses the same bounds checks as neutralTransparentPbr but asks TransparencyPolicy for the
     * optical variant.
     */
    private static boolean opticalTransparentPbr(CompiledWeaponScene scene, DirectGpuMeshCache.SceneBatch batch) {
        if (scene == null || batch == null || batch.pass() != CompiledWeaponScene.DrawPass.TRANSPARENT) return false;
        int drawIndex = batch.alphaDrawIndex();
        if (drawIndex < 0 || drawIndex >= scene.transparentDraws().length) return false;
        return TransparencyPolicy.usesOpticalIrisPbr(true, scene.transparentDraws()[drawIndex].opticalSurface());
    }

    /**
     * Reuses the batch's stored ranges when they were built for this frame object at its current
     * visibility generation. Otherwise it rebuilds them into the batch's own buffers, merging
     * contiguous visible segments and skipping indices outside the scene. The result counts
     * visible segments, not ranges: three adjacent visible segments return 3 but yield one range.
     */
    private static int prepareSceneRanges(FirstPersonFrameData frame, DirectGpuMeshCache.GpuScene scene, DirectGpuMeshCache.SceneBatch batch) {
        VertexBufferAccessor accessor = (VertexBufferAccessor) scene.vertexBuffer();
        if (batch.visibilityOwner() == frame && batch.visibilityGeneration() == frame.visibilityGeneration()) {
            return batch.visibleSegments();
        }
        IntBuffer counts = batch.counts();
        PointerBuffer offsets = batch.offsets();
        counts.clear();
        offsets.clear();
        int rangeStart = -1;
        int rangeCount = 0;
        int visible = 0;
        for (int segmentIndex : batch.segmentIndices()) {
            if (segmentIndex < 0 || segmentIndex >= scene.segments().length) continue;
            DirectGpuMeshCache.SceneSegment segment = scene.segments()[segmentIndex];
            if (!frame.visible(segment.globalBoneSlot())) {
                appendMultiRange(accessor, counts, offsets, rangeStart, rangeCount);
                rangeStart = -1;
                rangeCount = 0;
                continue;
            }
            visible++;
            if (rangeStart >= 0 && segment.vertexStart() == rangeStart + rangeCount) {
                rangeCount += segment.vertexCount();
            } else {
                appendMultiRange(accessor, counts, offsets, rangeStart, rangeCount);
                rangeStart = segment.vertexStart();
                rangeCount = segment.vertexCount();
            }
        }
        appendMultiRange(accessor, counts, offsets, rangeStart, rangeCount);
        counts.flip();
        offsets.flip();
        // Stamping the batch lets later calls with the same frame and generation reuse these
        // ranges without walking segments again.
        batch.visibilityOwner(frame);
        batch.visibilityGeneration(frame.visibilityGeneration());
        batch.visibleSegments(visible);
        return visible;
    }

    /**
     * Ignores unopened or empty ranges and converts the start from indices to bytes; for example,
     * start 300 with 2-byte indices gives offset 600.
     */
    private static void appendMultiRange(VertexBufferAccessor accessor, IntBuffer counts,
                                         PointerBuffer offsets, int start, int count) {
        if (start < 0 || count <= 0) return;
        VertexFormat.IndexType type = accessor.gwo$getIndexType();
        counts.put(count);
        offsets.put((long) start * type.bytes);
    }

    /**
     * counts.remaining() is the number of ranges, since the buffers were flipped. One range goes
     * through GlStateManager._drawElements; more go through a single glMultiDrawElements.
     */
    private static void submitMultiRanges(VertexBufferAccessor accessor, IntBuffer counts, PointerBuffer offsets) {
        int drawCount = counts.remaining();
        if (drawCount <= 0) return;
        VertexFormat.IndexType type = accessor.gwo$getIndexType();
        if (drawCount == 1) {
            GlStateManager._drawElements(accessor.gwo$getMode().asGLMode, counts.get(0), type.asGLType, offsets.get(0));
        } else {
            GL14.glMultiDrawElements(accessor.gwo$getMode().asGLMode, counts, type.asGLType, offsets);
        }
    }

    /**
     * Maps the program's GwoBoneUBO block to the palette binding point. Only the last program is
     * remembered, so alternating programs repeat the lookup. Program 0 or a missing block returns
     * false, and callers then skip the draw.
     */
    private static boolean ensureUniformBlock(ShaderInstance shader) {
        int program = shader.getId();
        if (program == 0) return false;
        if (program == uniformBlockShader) return true;
        int block = GL31.glGetUniformBlockIndex(program, "GwoBoneUBO");
        if (block == -1) return false;
        GL31.glUniformBlockBinding(program, block, UBO_BINDING_POINT);
        uniformBlockShader = program;
        return true;
    }
    private static void uploadFrameUniforms(ShaderInstance shader) {
        uploadMuzzleFlash(shader);
    }

    /**
     * Writes raw GL uniforms, so the shader must be the bound program. Intensity is written
     * whenever the shader has that uniform; position and radius only while intensity is positive
     * and a position exists.
     */
    private static void uploadMuzzleFlash(ShaderInstance shader) {
        GunWeaponStatus status = GunWeaponStatus.INSTANCE;
        float intensity = status.muzzleFlashIntensity();
        int intensityLocation = uniformLocation(shader.getId(), "MuzzleFlashIntensity");
        if (intensityLocation < 0) return;
        GL20.glUniform1f(intensityLocation, intensity);
        if (intensity <= 0.0F || status.muzzleFlashPosition() == null) return;
        Vector3f position = status.muzzleFlashPosition();
        int positionLocation = uniformLocation(shader.getId(), "MuzzleFlashPosition");
        int radiusLocation = uniformLocation(shader.getId(), "MuzzleFlashRadius");
        if (positionLocation >= 0) GL20.glUniform3f(positionLocation, position.x, position.y, position.z);
        if (radiusLocation >= 0) GL20.glUniform1f(radiusLocation, status.muzzleFlashRadius());
    }

    /**
     * Resolves the texture id through RenderSystem, then binds it on that unit and leaves the unit
     * active; callers restore the active unit themselves.
     */
    private static void bindTextureUnit(int unit, ResourceLocation texture) {
        RenderSystem.setShaderTexture(unit, texture);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(RenderSystem.getShaderTexture(unit));
    }

    /**
     * Null-aware equality in which two nulls count as the same texture.
     */
    private static boolean sameTexture(ResourceLocation first, ResourceLocation second) {
        return first == second || first != null && first.equals(second);
    }

    private static void countTextureBinds(int executed) {
    }

    /**
     * Captures depth write, depth test, culling, blending and shader colour when a pass begins,
     * and restores them on close. In between, it remembers the current pipeline, shader, vertex
     * buffer, material, bone base, instance flag and vanilla texture units, so repeated apply
     * calls with the same values issue no GL work.
     */
    private static final class PassState implements AutoCloseable {
        private final boolean depthMask;
        private final boolean depthTest;
        private final boolean cull;
        private final boolean blend;
        private final float red;
        private final float green;
        private final float blue;
        private final float alpha;
        private CompiledWeaponScene.RasterStateKey pipeline;
        private ShaderInstance shader;
        private VertexBuffer vertexBuffer;
        private int materialIndex = -1;
        /**
         * NaN together with materialIndex -1 marks that no material has been applied yet.
         */
        private float materialAlpha = Float.NaN;
        private boolean materialNeutralPbr;
        private boolean materialOpticalPbr;
        /**
         * Integer.MIN_VALUE marks that no bone base has been written for the current shader.
         */
        private int boneBase = Integer.MIN_VALUE;
        private boolean instanceBoneSlot;
        /**
         * Open transparent blend scope. It is closed on every pipeline or shader change, before a
         * shader-pack material rebind, and on close.
         */
        private IrisTransparentBlendState.Scope irisBlend;
        /**
         * Last texture bound on each vanilla unit; unit 2 is not tracked because applyMaterial
         * never binds it.
         */
        private ResourceLocation vanillaUnit0;
        private ResourceLocation vanillaUnit1;
        private ResourceLocation vanillaUnit3;
        private ResourceLocation vanillaUnit4;
        private ResourceLocation vanillaUnit5;
        private ResourceLocation vanillaUnit6;

        private PassState(boolean depthMask, boolean depthTest, boolean cull, boolean blend,
                          float red, float green, float blue, float alpha) {
            this.depthMask = depthMask;
            this.depthTest = depthTest;
            this.cull = cull;
            this.blend = blend;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }

        /**
         * Reads live GL flags and the shader colour, so close restores exactly what was set before
         * the pass.
         */
        private static PassState begin() {
            float[] color = RenderSystem.getShaderColor();
            return new PassState(GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK), GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glIsEnabled(GL11.GL_CULL_FACE), GL11.glIsEnabled(GL11.GL_BLEND),
                    color[0], color[1], color[2], color[3]);
        }

        /**
         * A changed raster key first closes any open blend scope, then applies the full raster
         * state.
         */
        private void applyPipeline(CompiledWeaponScene.RasterStateKey next) {
            if (next.equals(pipeline)) return;
            closeIrisBlend();
            RenderStateScope.apply(RenderStateScope.ApplyMode.FULL, next.transparent(), next.depthWrite(),
                    next.depthTest(), next.doubleSided());
            pipeline = next;
        }

        /**
         * The vertex buffer is rebound whenever it changes, even when the shader stays the same.
         * On a shader change, the old shader has its transform override switched off and is
         * cleared. The new shader gets default matrices (the shadow projection during a shadow
         * pass), is applied, and receives its override, weapon root and lighting flags.
         */
        private void applyShader(ShaderInstance next, VertexBuffer vertexBuffer, Matrix4f weaponRoot) {
            if (this.vertexBuffer != vertexBuffer) {
                vertexBuffer.bind();
                this.vertexBuffer = vertexBuffer;
            }
            if (shader == next) return;
            closeIrisBlend();
            if (shader != null) {
                setTransformOverride(shader, 0);
                shader.clear();
            }
            VertexBufferAccessor accessor = (VertexBufferAccessor) vertexBuffer;
            Matrix4f projection = RenderSystem.getProjectionMatrix();
            if (IrisCompat.isRenderingShadowPass()) projection = IrisCompat.shadowProjectionMatrix(projection);
            next.setDefaultUniforms(accessor.gwo$getMode(), RenderSystem.getModelViewMatrix(), projection, Minecraft.getInstance().getWindow());
            RenderSystem.setShader(() -> next);
            next.apply();
            // Applying the shader binds its own samplers, so the vanilla unit cache no longer
            // describes what is bound.
            invalidateVanillaTextures();
            if (IrisCompat.isShaderPackInUse() && !IrisCompat.isRenderingShadowPass()) IrisExtendRT.setUpDrawBuffers();
            // With a shader pack outside the shadow pass, frame uniforms are uploaded instead by
            // applyMaterial, after it reapplies the shader.
            if (!IrisCompat.isShaderPackInUse() || IrisCompat.isRenderingShadowPass()) uploadFrameUniforms(next);
            setTransformOverride(next, 1);
            setWeaponRoot(next, weaponRoot, true);
            setInt(next, "GwoEnvironmentLightOnly", 0);
            shader = next;
            // Material, bone base and instance caches reset because those uniforms were written to
            // the previous program.
            materialIndex = -1;
            materialAlpha = Float.NaN;
            materialNeutralPbr = false;
            materialOpticalPbr = false;
            boneBase = Integer.MIN_VALUE;
            instanceBoneSlot = false;
        }

        /**
         * Skips the upload when the base is unchanged since the last write for the current shader.
         */
        private void applyBoneBase(ShaderInstance shader, int nextBase) {
            if (boneBase == nextBase) return;
            setInt(shader, "GwoBoneBase", nextBase);
            boneBase = nextBase;
        }

        private void applyInstanceBoneSlot(ShaderInstance shader, boolean enabled) {
            if (instanceBoneSlot == enabled) return;
            setInt(shader, "GwoUseInstanceBoneSlot", enabled ? 1 : 0);
            instanceBoneSlot = enabled;
        }

        /**
         * With identical material, alpha and both PBR flags, only the blend scope is reopened,
         * since a pipeline change may have closed it. Textures are rebound only when the material
         * or a PBR flag changes; an alpha change alone just re-uploads material uniforms.
         */
        private void applyMaterial(int nextIndex, ShaderInstance shader, GltfRenderMaterial material, float alphaMultiplier,
                                   boolean neutralTransparentPbr, boolean opticalTransparentPbr) {
            if (nextIndex == materialIndex && Float.compare(alphaMultiplier, materialAlpha) == 0
                    && neutralTransparentPbr == materialNeutralPbr && opticalTransparentPbr == materialOpticalPbr) {
                beginIrisBlendIfNeeded(neutralTransparentPbr, opticalTransparentPbr);
                return;
            }
            if (nextIndex != materialIndex || neutralTransparentPbr != materialNeutralPbr || opticalTransparentPbr != materialOpticalPbr) {
                if (IrisCompat.isShaderPackInUse()) {
                    countTextureBinds(PbrTextureBinder.bindTrackedMaterial(material, DEFAULT_TEXTURE));
                } else {
                    // Without a shader pack, units 0, 1 and 3 to 6 go through the unit cache, and
                    // the previously active unit is restored afterwards.
                    int previousActiveTexture = GlStateManager._getActiveTexture();
                    int executed = 0;
                    executed += bindVanillaTextureUnit(0, material.textureOrDefault(0, DEFAULT_TEXTURE));
                    executed += bindVanillaTextureUnit(1, material.textureOrDefault(1, DEFAULT_TEXTURE));
                    executed += bindVanillaTextureUnit(3, material.textureOrDefault(3, DEFAULT_TEXTURE));
                    executed += bindVanillaTextureUnit(4, material.textureOrDefault(4, DEFAULT_TEXTURE));
                    executed += bindVanillaTextureUnit(5, material.textureOrDefault(5, DEFAULT_TEXTURE));
                    executed += bindVanillaTextureUnit(6, material.textureOrDefault(6, DEFAULT_TEXTURE));
                    GlStateManager._activeTexture(previousActiveTexture);
                    countTextureBinds(executed);
                }
                // With a shader pack in the main pass, the shader is applied again after its
                // textures are bound. Frame uniforms and draw buffers are then set, and neutral or
                // diffuse-based PBR textures are bound before the blend scope reopens.
                if (IrisCompat.isShaderPackInUse() && !IrisCompat.isRenderingShadowPass()) {
                    closeIrisBlend();
                    shader.apply();
                    uploadFrameUniforms(shader);
                    IrisExtendRT.setUpDrawBuffers();
                    if (neutralTransparentPbr) {
                        IrisCompat.bindNeutralPbrTextures();
                    } else if (opticalTransparentPbr && material.diffuse() != null) {
                        IrisCompat.bindPbrTextures(Minecraft.getInstance().getTextureManager().getTexture(material.diffuse()));
                    }
                    beginIrisBlendIfNeeded(neutralTransparentPbr, opticalTransparentPbr);
                }
            }
            // Runs on every call that gets past the early return, so a new alpha multiplier
            // reaches the shader even when textures stay bound.
            GltfMaterialUniformUploader.upload(shader, material, alphaMultiplier, opticalTransparentPbr);
            materialIndex = nextIndex;
            materialAlpha = alphaMultiplier;
            materialNeutralPbr = neutralTransparentPbr;
            materialOpticalPbr = opticalTransparentPbr;
        }

        /**
         * At most one scope is open. A scope opens only once a pipeline is set, with a shader pack
         * active and outside the shadow pass. Structural glass gets a full transparent blend
         * scope; other non-optical surfaces get an emission-only scope keyed on whether the
         * pipeline is transparent.
         */
        private void beginIrisBlendIfNeeded(boolean isolateStructuralGlass, boolean opticalSurface) {
            if (irisBlend != null || pipeline == null || !IrisCompat.isShaderPackInUse() || IrisCompat.isRenderingShadowPass()) return;
            // Optical surfaces keep the current blend state instead of an Iris transparent blend scope.
            if (opticalSurface) return;
            irisBlend = isolateStructuralGlass
                    ? IrisTransparentBlendState.begin(true)
                    : IrisTransparentBlendState.beginEmissionOnly(pipeline.transparent());
        }

        private void closeIrisBlend() {
            if (irisBlend == null) return;
            irisBlend.close();
            irisBlend = null;
        }

        private void invalidateVanillaTextures() {
            vanillaUnit0 = vanillaUnit1 = vanillaUnit3 = vanillaUnit4 = vanillaUnit5 = vanillaUnit6 = null;
        }

        /**
         * Returns 1 when it bound a texture and 0 when the unit already held an equal one. A unit
         * outside the tracked set is bound every time and never remembered.
         */
        private int bindVanillaTextureUnit(int unit, ResourceLocation texture) {
            ResourceLocation previous = switch (unit) {
                case 0 -> vanillaUnit0;
                case 1 -> vanillaUnit1;
                case 3 -> vanillaUnit3;
                case 4 -> vanillaUnit4;
                case 5 -> vanillaUnit5;
                case 6 -> vanillaUnit6;
                default -> null;
            };
            if (sameTexture(previous, texture)) return 0;
            bindTextureUnit(unit, texture);
            switch (unit) {
                case 0 -> vanillaUnit0 = texture;
                case 1 -> vanillaUnit1 = texture;
                case 3 -> vanillaUnit3 = texture;
                case 4 -> vanillaUnit4 = texture;
                case 5 -> vanillaUnit5 = texture;
                case 6 -> vanillaUnit6 = texture;
                default -> {
                }
            }
            return 1;
        }

        @Override
        public void close() {
            closeIrisBlend();
            if (shader != null) {
                setInt(shader, "GwoEnvironmentLightOnly", 0);
                setInt(shader, "GwoBoneBase", 0);
                setInt(shader, "GwoUseInstanceBoneSlot", 0);
                setWeaponRoot(shader, null, false);
                setTransformOverride(shader, 0);
                shader.clear();
            }
            invalidateVanillaTextures();
            VertexBuffer.unbind();
            RenderStateScope.restore(red, green, blue, alpha, depthMask, depthTest, cull, blend);
        }
    }

    /**
     * Prefers the shader's Uniform object. Otherwise it uses a raw location cached for one program
     * at a time, which writes to whichever program is currently bound.
     */
    private static void setTransformOverride(ShaderInstance shader, int value) {
        Uniform uniform = shader.getUniform("GwoDoTransformOverride");
        if (uniform != null) {
            uniform.set(value);
            uniform.upload();
            return;
        }
        int program = shader.getId();
        if (program != transformOverrideShader) {
            transformOverrideShader = program;
            transformOverrideLocation = GL20.glGetUniformLocation(program, "GwoDoTransformOverride");
        }
        if (transformOverrideLocation >= 0) GL20.glUniform1i(transformOverrideLocation, value);
    }

    /**
     * Always writes the enable flag. The matrix is uploaded only when enabled with a non-null root
     * and the shader declares GwoWeaponRoot.
     */
    private static void setWeaponRoot(ShaderInstance shader, Matrix4f root, boolean enabled) {
        setInt(shader, "GwoUseWeaponRoot", enabled ? 1 : 0);
        if (!enabled || root == null) return;
        int location = uniformLocation(shader.getId(), "GwoWeaponRoot");
        if (location < 0) return;
        ROOT_BUFFER.clear();
        root.get(ROOT_BUFFER);
        GL20.glUniformMatrix4fv(location, false, ROOT_BUFFER);
    }

    /**
     * Prefers the shader's Uniform object. Otherwise it writes through a cached raw location to
     * the bound program, and does nothing when the name is absent.
     */
    private static void setInt(ShaderInstance shader, String name, int value) {
        Uniform uniform = shader.getUniform(name);
        if (uniform != null) {
            uniform.set(value);
            uniform.upload();
            return;
        }
        int location = uniformLocation(shader.getId(), name);
        if (location >= 0) GL20.glUniform1i(location, value);
    }

    /**
     * The first use of a program and name pair queries GL; later calls read the map, including
     * cached -1 results.
     */
    private static int uniformLocation(int program, String name) {
        return UNIFORM_LOCATIONS
                .computeIfAbsent(program, ignored -> new HashMap<>())
                .computeIfAbsent(name, key -> GL20.glGetUniformLocation(program, key));
    }

    /**
     * offset counts indices and becomes bytes via the index size; for example, 100 indices of a
     * 4-byte type start at byte 400.
     */
    private static void drawElements(VertexBufferAccessor accessor, int count, int offset) {
        VertexFormat.IndexType type = accessor.gwo$getIndexType();
        GlStateManager._drawElements(accessor.gwo$getMode().asGLMode, count, type.asGLType, (long) offset * type.bytes);
    }

    /**
     * JOML's mXY is column X, row Y, so this writes column-major, the layout a GLSL mat4 in a
     * std140 block expects.
     */
    private static void putMat4(Matrix4f matrix) {
        BONE_BUFFER.put(matrix.m00()).put(matrix.m01()).put(matrix.m02()).put(matrix.m03());
        BONE_BUFFER.put(matrix.m10()).put(matrix.m11()).put(matrix.m12()).put(matrix.m13());
        BONE_BUFFER.put(matrix.m20()).put(matrix.m21()).put(matrix.m22()).put(matrix.m23());
        BONE_BUFFER.put(matrix.m30()).put(matrix.m31()).put(matrix.m32()).put(matrix.m33());
    }

    /**
     * std140 gives each mat3 column a four-float stride, so every column is padded with a zero, 12
     * floats in all.
     */
    private static void putMat3(Matrix3f matrix) {
        BONE_BUFFER.put(matrix.m00()).put(matrix.m01()).put(matrix.m02()).put(0.0F);
        BONE_BUFFER.put(matrix.m10()).put(matrix.m11()).put(matrix.m12()).put(0.0F);
        BONE_BUFFER.put(matrix.m20()).put(matrix.m21()).put(matrix.m22()).put(0.0F);
    }
}
