/*
 * Builds static GPU vertex buffers from bone-segmented meshes and caches them by identity, per
 * baked model, per caller-chosen owner object, or per compiled scene. Each vertex carries a
 * palette slot in UV1 so the shader can pick that segment's bone transform. A scene upload
 * concatenates all its models into one buffer, gives each model a contiguous slot range, and
 * precomputes opaque and transparent batches plus special-draw segment lists. All caches are tied
 * to whether an Iris shader pack is active: ensureLayout wipes them when that state flips, and
 * clear closes every buffer, so it must run on the render thread.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.model.bone.BoneVertex;
import com.selrinia.gwo.client.render.context.ModularRenderModel;
import com.selrinia.gwo.client.render.direct.CompiledWeaponScene;
import com.selrinia.gwo.compat.IrisCompat;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;

/**
 * One static VertexBuffer per baked model, indexed by the shader's BoneSlot
 * attribute (stored in UV1). Vertex bone-local coordinates are baked once.
 */
final class DirectGpuMeshCache {
    /**
     * Upper limit on renderable segments, since each segment takes one palette slot; a scene must
     * fit all its models' segments together under this limit.
     */
    static final int MAX_BONES = 256;
    static final int UBO_FLOATS_PER_BONE = 32;

    /**
     * Keyed by object identity, so two equal but distinct model instances get separate buffers;
     * both the descriptor and the ModularRenderModel lookups share this map and reuse each other's
     * uploads.
     */
    private static final Map<GltfModelCache.BakedGltfModel, GpuMesh> MESHES = new IdentityHashMap<>();
    /**
     * Keyed by the caller's owner object rather than the mesh, so a later call with the same owner
     * returns the first upload even if a different BoneMeshModel is passed.
     */
    private static final Map<Object, GpuMesh> SPECIAL_MESHES = new IdentityHashMap<>();
    private static final Map<CompiledWeaponScene, GpuScene> SCENES = new IdentityHashMap<>();
    /**
     * Together with irisLayout, records the shader-pack state the cached buffers were built under.
     */
    private static boolean layoutInitialized;
    private static boolean irisLayout;

    private DirectGpuMeshCache() {
    }

    /**
     * The cache key is descriptor.model(), but the upload reads descriptor.modularModel(), so both
     * must describe the same model.
     */
    static GpuMesh get(CompiledWeaponScene.ModelDescriptor descriptor) {
        if (descriptor == null || descriptor.model() == null) {
            return null;
        }
        // Runs before the lookup so buffers built under a different shader-pack state are
        // discarded, not returned.
        ensureLayout();
        // computeIfAbsent stores nothing when upload returns null (no vertices, no segments, or
        // too many), so a rejected model is re-tried on every call.
        return MESHES.computeIfAbsent(descriptor.model(),
                ignored -> upload(descriptor.modularModel()));
    }

    static GpuMesh get(ModularRenderModel model) {
        if (model == null || model.empty() || model.model() == null) return null;
        ensureLayout();
        return MESHES.computeIfAbsent(model.model(), ignored -> upload(model));
    }

    /**
     * No vertex-count or segment-limit check here; upload still returns null in those cases.
     */
    static GpuMesh get(Object owner, BoneMeshModel model) {
        if (owner == null || model == null || model.isEmpty()) return null;
        ensureLayout();
        return SPECIAL_MESHES.computeIfAbsent(owner, ignored -> upload(model));
    }

    static GpuScene get(CompiledWeaponScene scene) {
        if (scene == null || scene.empty()) return null;
        ensureLayout();
        return SCENES.computeIfAbsent(scene, DirectGpuMeshCache::uploadScene);
    }

    /**
     * Checks each model alone against MAX_BONES, while uploadScene limits the sum: two models of
     * 200 segments each pass here, yet 400 > 256 makes get(scene) return null.
     */
    static boolean supported(CompiledWeaponScene scene) {
        if (scene == null || scene.empty()) return false;
        for (CompiledWeaponScene.ModelDescriptor descriptor : scene.models()) {
            // A descriptor without a model, or with no bone mesh, makes the whole scene
            // unsupported.
            var boneMesh = descriptor.model() == null ? null : descriptor.model().boneMeshModel();
            if (boneMesh == null || boneMesh.isEmpty()
                    || boneMesh.renderableSegments().size() > MAX_BONES) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirrors the segment checks of upload but not its vertex-count check, so get can still return
     * null for a supported model with zero vertices.
     */
    static boolean supported(ModularRenderModel model) {
        if (model == null || model.empty() || model.model() == null) return false;
        var boneMesh = model.model().boneMeshModel();
        return boneMesh != null && !boneMesh.isEmpty()
                && boneMesh.renderableSegments().size() <= MAX_BONES;
    }

    /**
     * Closes the GPU buffers before dropping the map entries; values are never null because
     * computeIfAbsent never stores null results.
     */
    static void clear() {
        MESHES.values().forEach(GpuMesh::close);
        SPECIAL_MESHES.values().forEach(GpuMesh::close);
        SCENES.values().forEach(GpuScene::close);
        MESHES.clear();
        SPECIAL_MESHES.clear();
        SCENES.clear();
        // Lets the next ensureLayout record the current shader-pack state afresh instead of
        // comparing against a stale one.
        layoutInitialized = false;
    }

    static void clearOnRenderThread() {
        if (RenderSystem.isOnRenderThread()) {
            clear();
        } else {
            // Off the render thread the clear is queued, so the caches keep serving their old
            // buffers until that call runs.
            RenderSystem.recordRenderCall(DirectGpuMeshCache::clear);
        }
    }

    /**
     * The first call only records the shader-pack state; any later change clears all caches, and
     * because clear resets layoutInitialized, the flag and state are written again afterwards.
     */
    private static void ensureLayout() {
        boolean iris = IrisCompat.isShaderPackInUse();
        if (!layoutInitialized) {
            layoutInitialized = true;
            irisLayout = iris;
        } else if (irisLayout != iris) {
            clear();
            layoutInitialized = true;
            irisLayout = iris;
        }
    }

    /**
     * Emits every segment's vertices in renderableSegments order, so a segment's shader slot is
     * its position in that list; localBone is the bone name's index in the model's bone index,
     * kept as is even when negative.
     */
    private static GpuMesh upload(ModularRenderModel modularModel) {
        var model = modularModel.model().boneMeshModel();
        int vertices = model.vertexCount();
        int segments = model.renderableSegments().size();
        // Returns null rather than throwing, which leaves nothing cached.
        if (vertices <= 0 || segments <= 0 || segments > MAX_BONES) return null;

        int vertexSize = DefaultVertexFormat.NEW_ENTITY.getVertexSize();
        // The staging memory is sized to vertex count times the format's vertex size and is freed
        // by try-with-resources once the data is on the GPU.
        try (ByteBufferBuilder byteBuffer = new ByteBufferBuilder(vertices * vertexSize)) {
            BufferBuilder builder = new BufferBuilder(
                    byteBuffer,
                    VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.NEW_ENTITY);
            Segment[] result = new Segment[segments];
            int shaderSlot = 0;
            for (var segment : model.renderableSegments()) {
                // Every vertex of a segment gets the same slot, so the whole segment moves with
                // one bone transform.
                for (var vertex : segment.vertices()) emit(builder, vertex, shaderSlot);
                int localBone = modularModel.boneIndex().indexOf(segment.boneName());
                result[shaderSlot] = new Segment(shaderSlot, localBone,
                        segment.boneName(), segment.meshName(),
                        segment.vertexStart(), segment.vertexCount());
                shaderSlot++;
            }
            // STATIC usage because the buffer is written once and only drawn afterwards.
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.bind();
            // Unbinding in finally restores the binding even when buildOrThrow throws, as it does
            // when the builder holds no vertices.
            try {
                buffer.upload(builder.buildOrThrow());
            } finally {
                VertexBuffer.unbind();
            }
            return new GpuMesh(buffer, result, vertices);
        }
    }

    /**
     * Same layout as the ModularRenderModel upload, but without a bone index, so each segment's
     * local bone equals its shader slot.
     */
    private static GpuMesh upload(BoneMeshModel model) {
        int vertices = model.vertexCount();
        int segments = model.renderableSegments().size();
        if (vertices <= 0 || segments <= 0 || segments > MAX_BONES) return null;
        int vertexSize = DefaultVertexFormat.NEW_ENTITY.getVertexSize();
        try (ByteBufferBuilder byteBuffer = new ByteBufferBuilder(vertices * vertexSize)) {
            BufferBuilder builder = new BufferBuilder(byteBuffer,
                    VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.NEW_ENTITY);
            Segment[] result = new Segment[segments];
            int shaderSlot = 0;
            for (var segment : model.renderableSegments()) {
                for (var vertex : segment.vertices()) emit(builder, vertex, shaderSlot);
                result[shaderSlot] = new Segment(shaderSlot, shaderSlot,
                        segment.boneName(), segment.meshName(),
                        segment.vertexStart(), segment.vertexCount());
                shaderSlot++;
            }
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.bind();
            try {
                buffer.upload(builder.buildOrThrow());
            } finally {
                VertexBuffer.unbind();
            }
            return new GpuMesh(buffer, result, vertices);
        }
    }

    /**
     * First pass sums vertices and segments over all models, returning null if any model lacks a
     * bone mesh; second pass emits them into one buffer. Example: model 0 with 3 segments takes
     * slots 0–2, model 1 with 2 segments takes 3–4, giving bases [0, 3] and 5 palette entries.
     */
    private static GpuScene uploadScene(CompiledWeaponScene scene) {
        int vertices = 0;
        int segments = 0;
        for (var descriptor : scene.models()) {
            var model = descriptor.model() == null ? null : descriptor.model().boneMeshModel();
            if (model == null || model.isEmpty()) return null;
            vertices += model.vertexCount();
            segments += model.renderableSegments().size();
        }
        // The limit applies to the scene total, since all models share one palette.
        if (vertices <= 0 || segments <= 0 || segments > MAX_BONES) return null;
        int vertexSize = DefaultVertexFormat.NEW_ENTITY.getVertexSize();
        try (ByteBufferBuilder byteBuffer = new ByteBufferBuilder(vertices * vertexSize)) {
            BufferBuilder builder = new BufferBuilder(byteBuffer,
                    VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.NEW_ENTITY);
            SceneSegment[] result = new SceneSegment[segments];
            int resultIndex = 0;
            // Unlike Segment.vertexStart, scene segments record their start within the
            // concatenated buffer, counted as vertices are emitted.
            int vertexOffset = 0;
            int paletteOffset = 0;
            // Indexed by descriptor.index(), which must lie in [0, models.length) or the store
            // throws.
            int[] bases = new int[scene.models().length];
            for (var descriptor : scene.models()) {
                var model = descriptor.model().boneMeshModel();
                bases[descriptor.index()] = paletteOffset;
                int shaderSlot = 0;
                for (var segment : model.renderableSegments()) {
                    int paletteSlot = paletteOffset + shaderSlot;
                    for (var vertex : segment.vertices()) emit(builder, vertex, paletteSlot);
                    int local = descriptor.modularModel().boneIndex()
                            .indexOf(segment.boneName());
                    // Local bone index shifted into the scene-wide bone numbering, e.g. boneBase
                    // 10 and local 2 give 12; an unknown bone stays -1.
                    int global = local < 0 ? -1 : descriptor.boneBase() + local;
                    result[resultIndex++] = new SceneSegment(descriptor.index(),
                            paletteSlot, global, segment.boneName(), segment.meshName(),
                            vertexOffset, segment.vertexCount());
                    vertexOffset += segment.vertexCount();
                    shaderSlot++;
                }
                paletteOffset += model.renderableSegments().size();
            }
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.bind();
            try {
                buffer.upload(builder.buildOrThrow());
            } finally {
                VertexBuffer.unbind();
            }
            // Batches and special lists are compiled against the same result array, so their
            // segment indices point into segments().
            return new GpuScene(buffer, result, bases, paletteOffset,
                    compileSceneBatches(scene, scene.opaqueBatches(),
                            scene.opaqueDraws(), result),
                    compileSceneBatches(scene, scene.transparentBatches(),
                            scene.transparentDraws(), result),
                    compileSpecialSegments(scene, result), vertices);
        }
    }

    /**
     * Returns a flattened table at modelIndex * kinds.length + kind.ordinal(); with 2 kinds, model
     * 1 and kind ordinal 0 land at 2. A segment joins a (model, kind) list when any special draw
     * of that kind and model matches its global bone slot or its bone or mesh name; each segment
     * is added at most once.
     */
    private static int[][] compileSpecialSegments(CompiledWeaponScene scene,
                                                  SceneSegment[] segments) {
        var kinds = CompiledWeaponScene.SpecialKind.values();
        int[][] result = new int[scene.models().length * kinds.length][];
        for (int modelIndex = 0; modelIndex < scene.models().length; modelIndex++) {
            for (var kind : kinds) {
                List<Integer> indices = new ArrayList<>();
                for (int index = 0; index < segments.length; index++) {
                    var segment = segments[index];
                    if (segment.modelIndex() != modelIndex) continue;
                    for (var draw : scene.specialDraws()) {
                        if (draw.kind() != kind || draw.modelIndex() != modelIndex) continue;
                        // The >= 0 test keeps a draw without a bone slot from matching segments
                        // whose global slot is -1.
                        boolean boneMatch = draw.boneSlot() >= 0
                                && draw.boneSlot() == segment.globalBoneSlot();
                        // Called on the draw's node name, which therefore has to be non-null.
                        boolean nodeMatch = draw.nodeName().equals(segment.boneName())
                                || draw.nodeName().equals(segment.meshName());
                        if (boneMatch || nodeMatch) {
                            indices.add(index);
                            break;
                        }
                    }
                }
                int[] array = new int[indices.size()];
                for (int i = 0; i < array.length; i++) array[i] = indices.get(i);
                result[modelIndex * kinds.length + kind.ordinal()] = array;
            }
        }
        return result;
    }

    /**
     * For each batch, collects the indices of segments belonging to a draw's model whose mesh name
     * is in that draw's matched names, in draw order then segment order; a segment matched by two
     * draws of the batch is listed twice.
     */
    private static SceneBatch[] compileSceneBatches(
            CompiledWeaponScene scene, CompiledWeaponScene.DrawBatchDescriptor[] batches,
            CompiledWeaponScene.DrawDescriptor[] draws, SceneSegment[] segments) {
        // Returns an empty array, never null, so callers can iterate without checks.
        if (batches == null || batches.length == 0) return new SceneBatch[0];

        var result = new SceneBatch[batches.length];
        for (int batchIndex = 0; batchIndex < batches.length; batchIndex++) {
            var batch = batches[batchIndex];
            List<Integer> selected = new ArrayList<>();
            int alphaDraw = -1;
            for (int drawIndex : batch.drawIndices()) {
                // Draw indices outside the draws array are skipped silently.
                if (drawIndex < 0 || drawIndex >= draws.length) continue;
                var draw = draws[drawIndex];
                // Records the index() of the first valid draw; it is kept only for TRANSPARENT
                // batches, and stays -1 when the batch has no valid draws.
                if (alphaDraw < 0) alphaDraw = draw.index();
                for (int segmentIndex = 0; segmentIndex < segments.length; segmentIndex++) {
                    var segment = segments[segmentIndex];
                    if (segment.modelIndex() == draw.modelIndex()
                            && draw.matchedMeshNames().contains(segment.meshName())) {
                        selected.add(segmentIndex);
                    }
                }
            }
            int[] segmentIndices = new int[selected.size()];
            for (int i = 0; i < segmentIndices.length; i++) {
                segmentIndices[i] = selected.get(i);
            }
            result[batchIndex] = new SceneBatch(batch.pass(), batch.materialIndex(),
                    batch.pass() == CompiledWeaponScene.DrawPass.TRANSPARENT ? alphaDraw : -1,
                    segmentIndices);
        }
        return result;
    }

    /**
     * Colour is opaque white and light is full-bright for every vertex; only position, texture UV,
     * normal and the slot in UV1's first component come from the source.
     */
    private static void emit(BufferBuilder builder, BoneVertex vertex, int boneSlot) {
        builder.addVertex(vertex.x(), vertex.y(), vertex.z())
                .setColor(255, 255, 255, 255)
                .setUv(vertex.u(), vertex.v())
                .setUv1(boneSlot, 0)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(vertex.normalX(), vertex.normalY(), vertex.normalZ());
    }

    record Segment(
            int shaderSlot,
            int localBone,
            String boneName,
            String meshName,
            int vertexStart,
            int vertexCount) {
    }

    /**
     * globalBoneSlot is -1 when the bone name isn't in the model's bone index; vertexStart is an
     * offset into the whole scene buffer.
     */
    record SceneSegment(
            int modelIndex,
            int paletteSlot,
            int globalBoneSlot,
            String boneName,
            String meshName,
            int vertexStart,
            int vertexCount) {
    }

    /**
     * A precompiled batch: its segment list is fixed at upload, while the visibility fields let
     * callers remember which owner and generation the last visible-segment count was computed for,
     * starting from a Long.MIN_VALUE sentinel.
     */
    static final class SceneBatch {
        private final CompiledWeaponScene.DrawPass pass;
        private final int materialIndex;
        private final int alphaDrawIndex;
        private final int[] segmentIndices;
        private final IntBuffer counts;
        private final PointerBuffer offsets;
        private long visibilityGeneration = Long.MIN_VALUE;
        private Object visibilityOwner;
        private int visibleSegments;

        private SceneBatch(CompiledWeaponScene.DrawPass pass, int materialIndex,
                           int alphaDrawIndex, int[] segmentIndices) {
            this.pass = pass;
            this.materialIndex = materialIndex;
            this.alphaDrawIndex = alphaDrawIndex;
            this.segmentIndices = segmentIndices;
            // At least one entry, so an empty batch still gets buffers of non-zero capacity;
            // otherwise one entry per segment.
            int maxVisible = Math.max(1, segmentIndices.length);
            counts = BufferUtils.createIntBuffer(maxVisible);
            offsets = BufferUtils.createPointerBuffer(maxVisible);
        }

        CompiledWeaponScene.DrawPass pass() { return pass; }
        int materialIndex() { return materialIndex; }
        int alphaDrawIndex() { return alphaDrawIndex; }
        int[] segmentIndices() { return segmentIndices; }
        IntBuffer counts() { return counts; }
        PointerBuffer offsets() { return offsets; }
        Object visibilityOwner() { return visibilityOwner; }
        void visibilityOwner(Object owner) { visibilityOwner = owner; }
        long visibilityGeneration() { return visibilityGeneration; }
        void visibilityGeneration(long generation) { visibilityGeneration = generation; }
        int visibleSegments() { return visibleSegments; }
        void visibleSegments(int count) { visibleSegments = count; }
    }

    static final class GpuScene {
        private final VertexBuffer vertexBuffer;
        private final SceneSegment[] segments;
        private final int[] modelPaletteBases;
        private final int scenePaletteEntryCount;
        private final SceneBatch[] opaqueBatches;
        private final SceneBatch[] transparentBatches;
        private final int[][] specialSegmentIndices;
        private final int vertexCount;

        private GpuScene(VertexBuffer vertexBuffer, SceneSegment[] segments,
                         int[] modelPaletteBases, int scenePaletteEntryCount,
                         SceneBatch[] opaqueBatches, SceneBatch[] transparentBatches,
                         int[][] specialSegmentIndices, int vertexCount) {
            this.vertexBuffer = vertexBuffer;
            this.segments = segments;
            this.modelPaletteBases = modelPaletteBases;
            this.scenePaletteEntryCount = scenePaletteEntryCount;
            this.opaqueBatches = opaqueBatches;
            this.transparentBatches = transparentBatches;
            this.specialSegmentIndices = specialSegmentIndices;
            this.vertexCount = vertexCount;
        }

        VertexBuffer vertexBuffer() { return vertexBuffer; }
        SceneSegment[] segments() { return segments; }
        /**
         * Returns -1 instead of throwing for an out-of-range model index.
         */
        int modelPaletteBase(int modelIndex) {
            return modelIndex >= 0 && modelIndex < modelPaletteBases.length
                    ? modelPaletteBases[modelIndex] : -1;
        }
        int scenePaletteEntryCount() { return scenePaletteEntryCount; }
        SceneBatch[] opaqueBatches() { return opaqueBatches; }
        SceneBatch[] transparentBatches() { return transparentBatches; }

        /**
         * Returns a new empty array for bad input, but otherwise the stored array itself, so
         * callers must not modify it.
         */
        int[] specialSegmentIndices(int modelIndex,
                                    CompiledWeaponScene.SpecialKind kind) {
            if (kind == null || modelIndex < 0 || modelIndex >= modelPaletteBases.length) {
                return new int[0];
            }
            int[] indices = specialSegmentIndices[modelIndex
                    * CompiledWeaponScene.SpecialKind.values().length + kind.ordinal()];
            return indices == null ? new int[0] : indices;
        }

        int vertexCount() { return vertexCount; }

        private void close() {
            vertexBuffer.close();
        }
    }

    static final class GpuMesh {
        private final VertexBuffer vertexBuffer;
        private final Segment[] segments;
        private final int vertexCount;

        private GpuMesh(VertexBuffer vertexBuffer, Segment[] segments, int vertexCount) {
            this.vertexBuffer = vertexBuffer;
            this.segments = segments;
            this.vertexCount = vertexCount;
        }

        VertexBuffer vertexBuffer() {
            return vertexBuffer;
        }

        Segment[] segments() {
            return segments;
        }

        int vertexCount() {
            return vertexCount;
        }

        private void close() {
            vertexBuffer.close();
        }
    }
}
