/*
 * Loads glTF models into immutable baked snapshots and keeps them in a process-wide cache keyed by
 * resource location plus an arm-filter flag. Callers either block through get/getGun, which bake
 * on the calling thread when nothing is in flight, or poll through prepare/getIfReady, which
 * schedule bakes on a single background thread and return null until a result exists. Failed loads
 * are stored as the shared MISSING sentinel and timestamped in FAILED_AT, so every lookup first
 * calls expireFailure to let them be retried. clear() bumps a generation counter so that
 * background bakes finishing afterwards close their result instead of publishing it.
 */
package com.selrinia.gwo.client;

import com.mojang.logging.LogUtils;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.jme.GwoJmeModelLoader;
import com.selrinia.gwo.client.jme.JmeRuntimeModel;
import com.selrinia.gwo.client.model.MeshNormalResolver;
import com.selrinia.gwo.client.model.bone.BoneGltfModelConverter;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.render.TransparentNodeMatcher;
import com.selrinia.gwo.shadowed.jme3.anim.AnimClip;
import com.selrinia.gwo.shadowed.jme3.anim.AnimComposer;
import com.selrinia.gwo.shadowed.jme3.anim.AnimTrack;
import com.selrinia.gwo.shadowed.jme3.anim.Armature;
import com.selrinia.gwo.shadowed.jme3.anim.Joint;
import com.selrinia.gwo.shadowed.jme3.anim.SkinningControl;
import com.selrinia.gwo.shadowed.jme3.anim.TransformTrack;
import com.selrinia.gwo.shadowed.jme3.anim.util.HasLocalTransform;
import com.selrinia.gwo.shadowed.jme3.math.Quaternion;
import com.selrinia.gwo.shadowed.jme3.scene.Geometry;
import com.selrinia.gwo.shadowed.jme3.scene.Mesh;
import com.selrinia.gwo.shadowed.jme3.scene.Spatial;
import com.selrinia.gwo.shadowed.jme3.scene.VertexBuffer;
import com.selrinia.gwo.shadowed.jme3.scene.mesh.IndexBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.slf4j.Logger;

public final class GltfModelCache {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Completed bakes, including the MISSING sentinel for failures, so a broken model is not
     * re-imported on every frame until its failure expires.
     */
    private static final Map<ModelKey, BakedGltfModel> CACHE = new ConcurrentHashMap<>();
    /**
     * Background bakes in flight; each entry removes itself on completion only if it is still the
     * mapped future.
     */
    private static final Map<ModelKey, CompletableFuture<BakedGltfModel>> PREPARES =
        new ConcurrentHashMap<>();
    /**
     * System.nanoTime() of the latest failed bake per key, read by expireFailure to decide when
     * MISSING may be evicted.
     */
    private static final Map<ModelKey, Long> FAILED_AT = new ConcurrentHashMap<>();
    /**
     * Bumped by clear(); a background bake compares it with the value captured when it was
     * scheduled and publishes only if they still match.
     */
    private static final AtomicLong CACHE_GENERATION = new AtomicLong();
    /**
     * One daemon thread, so background bakes run one at a time and never keep the JVM alive on
     * exit.
     */
    private static final ExecutorService MODEL_PRELOADER =
        Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "GWO model preloader");
            thread.setDaemon(true);
            return thread;
        });
    /**
     * Names are stored already normalized (lower case, no spaces, hyphens or underscores),
     * matching what isEmbeddedArmName produces; adding an entry in any other form would never
     * match.
     */
    private static final Set<String> EMBEDDED_ARM_NODE_NAMES = Set.of(
        "leftarmmodel", "leftarmlayermodel", "leftarmslimmodel", "leftarmlayerslimmodel",
        "rightarmmodel", "rightarmlayermodel", "rightarmslimmodel", "rightarmlayerslimmodel",
        "leftarm", "rightarm", "leftarmlayer", "rightarmlayer", "leftarmouter", "rightarmouter",
        "leftarminner", "rightarminner", "leftarmslim", "rightarmslim",
        "leftarmlayerslim", "rightarmlayerslim", "lmale", "rmale", "lslim", "rslim",
        "innerl", "innerr", "leftarmbiped", "rightarmbiped"
    );
    /**
     * Shared empty result for failed or missing models; callers compare against it by identity,
     * and it holds no runtime or bone mesh model.
     */
    private static final BakedGltfModel MISSING =
        new BakedGltfModel(List.of(), List.of(), Map.of(), Map.of(), Map.of(), GunAnimationCache.empty(), null, null);

    private GltfModelCache() {
    }

    /**
     * Blocking lookup without arm filtering; a null location yields MISSING rather than null.
     */
    public static BakedGltfModel get(ResourceLocation location) {
        if (location == null) {
            return MISSING;
        }
        return get(new ModelKey(location, false));
    }

    /**
     * Same as get but bakes with embedded arm geometry removed; the flag is part of the key, so
     * one location can be cached twice, once per flag.
     */
    public static BakedGltfModel getGun(ResourceLocation location) {
        if (location == null) {
            return MISSING;
        }
        return get(new ModelKey(location, true));
    }

    /**
     * Schedules a background bake without waiting; a null location is ignored.
     */
    public static void prepare(ResourceLocation location) {
        if (location != null) {
            prepare(new ModelKey(location, false));
        }
    }

    public static void prepareGun(ResourceLocation location) {
        if (location != null) {
            prepare(new ModelKey(location, true));
        }
    }

    /**
     * Non-blocking lookup: returns null while loading, after failure, or for a null location, and
     * starts a background bake if none is cached or in flight.
     */
    public static BakedGltfModel getIfReady(ResourceLocation location) {
        return location == null ? null : getIfReady(new ModelKey(location, false));
    }

    public static BakedGltfModel getGunIfReady(ResourceLocation location) {
        return location == null ? null : getIfReady(new ModelKey(location, true));
    }

    /**
     * The generation is bumped before cancelling so any bake already past cancellation still sees
     * a changed generation and discards its model instead of repopulating the cleared cache.
     */
    public static void clear() {
        CACHE_GENERATION.incrementAndGet();
        PREPARES.values().forEach(future -> future.cancel(true));
        PREPARES.clear();
        CACHE.values().forEach(BakedGltfModel::close);
        CACHE.clear();
        FAILED_AT.clear();
        GwoJmeModelLoader.clear();
    }

    private static BakedGltfModel get(ModelKey key) {
        // Evict an expired failure first so the lookups below see the key as absent and retry.
        expireFailure(key);
        BakedGltfModel cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        CompletableFuture<BakedGltfModel> prepared = PREPARES.get(key);
        // A background bake is in flight, so wait for it rather than starting a second import of
        // the same model.
        if (prepared != null) {
            BakedGltfModel model = prepared.join();
            // The background completion may already have stored a model; putIfAbsent keeps
            // whichever arrived first so every caller shares one instance.
            BakedGltfModel existing = CACHE.putIfAbsent(key, model);
            return existing == null ? model : existing;
        }
        // Nothing cached or in flight: bake synchronously on the calling thread; computeIfAbsent
        // makes concurrent callers for the same key wait for one bake.
        return CACHE.computeIfAbsent(key, GltfModelCache::load);
    }

    private static void prepare(ModelKey key) {
        expireFailure(key);
        if (CACHE.containsKey(key)) {
            return;
        }
        // Captured before scheduling; if clear() runs before the bake finishes, the two values
        // differ and the result is not published.
        long generation = CACHE_GENERATION.get();
        // computeIfAbsent ensures only one future is created per key even when several threads
        // call prepare at once.
        CompletableFuture<BakedGltfModel> future = PREPARES.computeIfAbsent(key, ignored -> {
            CompletableFuture<BakedGltfModel> loading = CompletableFuture
                .supplyAsync(() -> load(key), MODEL_PRELOADER);
            return loading.thenApply(model -> {
                if (CACHE_GENERATION.get() == generation) {
                    CACHE.putIfAbsent(key, model);
                } else if (model != MISSING) {
                    model.close();
                }
                return model;
            });
        });
        // Two-argument remove only drops this exact future, so a newer preparation for the same
        // key created after clear() is left in place.
        future.whenComplete((model, error) -> PREPARES.remove(key, future));
    }

    private static BakedGltfModel getIfReady(ModelKey key) {
        expireFailure(key);
        BakedGltfModel cached = CACHE.get(key);
        if (cached != null) {
            // MISSING is translated to null so polling callers treat failure the same as
            // not-yet-ready.
            return cached == MISSING ? null : cached;
        }
        CompletableFuture<BakedGltfModel> future = PREPARES.get(key);
        // No work started yet: kick off a background bake and report not ready this frame.
        if (future == null) {
            prepare(key);
            return null;
        }
        if (future == null || !future.isDone() || future.isCompletedExceptionally()
            || future.isCancelled()) {
            return null;
        }
        // The future has completed normally here, so join returns without blocking.
        BakedGltfModel model = future.join();
        if (model == MISSING) {
            return null;
        }
        // Promote the finished result into CACHE in case the completion stage has not stored it
        // yet, keeping one shared instance.
        BakedGltfModel existing = CACHE.putIfAbsent(key, model);
        return existing == null ? model : existing;
    }

    /**
     * Records the failure time whenever the bake produced MISSING, and clears it on success, so
     * expireFailure governs retries for both paths.
     */
    private static BakedGltfModel load(ModelKey key) {
        ResourceLocation location = key.location();
        try {
            BakedGltfModel model = bakeWithJme(location, key.filterEmbeddedArms());
            if (model == MISSING) {
                FAILED_AT.put(key, System.nanoTime());
            } else {
                FAILED_AT.remove(key);
            }
            return model;
        } catch (Exception exception) {
            // bakeWithJme already converts its own exceptions into MISSING, so this branch covers
            // anything thrown outside it.
            LOGGER.error("Failed to load glTF model {}", location, exception);
            LOGGER.warn("Could not find glTF model {} in built-in resources or GWO content packs", location);
            FAILED_AT.put(key, System.nanoTime());
            return MISSING;
        }
    }

    // A failed load is dropped from the cache after one second so it can be retried.
    private static void expireFailure(ModelKey key) {
        // The conditional remove ensures only one thread performs the eviction when several
        // observe the same expired timestamp.
        Long failed = FAILED_AT.get(key);
        if (failed == null || System.nanoTime() - failed < 1_000_000_000L
            || !FAILED_AT.remove(key, failed)) {
            return;
        }
        // Only removes the entry if it is still MISSING, so a successful model stored meanwhile is
        // kept.
        CACHE.remove(key, MISSING);
        CompletableFuture<BakedGltfModel> future = PREPARES.get(key);
        // A finished future that produced MISSING is dropped so getIfReady or get starts a fresh
        // bake; a future still running is left alone.
        if (future != null && future.isDone()) {
            PREPARES.remove(key, future);
        }
    }

    /**
     * Wraps bakeJme so any importer or conversion exception becomes MISSING after logging, instead
     * of propagating to the cache.
     */
    private static BakedGltfModel bakeWithJme(ResourceLocation location, boolean filterEmbeddedArms) {
        try {
            BakedGltfModel model = bakeJme(location, filterEmbeddedArms);
            LOGGER.info("Loaded model {} through the shared scene importer", location);
            return model;
        } catch (Exception exception) {
            LOGGER.error("Failed to load model {} through the shared scene importer", location, exception);
            return MISSING;
        }
    }

    private static BakedGltfModel bakeJme(
        ResourceLocation location,
        boolean filterEmbeddedArms
    ) {
        // Only the first skinning control from the loader drives the bake; the count is checked
        // only to warn.
        GwoJmeModelLoader.LoadedModel loaded = GwoJmeModelLoader.loadModel(location);
        Spatial spatial = loaded.spatial();
        SkinningControl control = loaded.control();
        if (loaded.skinningControlCount() > 1) {
            LOGGER.warn(
                "glTF model {} contains {} armatures; only the first armature is used. Merge armatures before export to keep attachments and animation transforms deterministic.",
                location,
                loaded.skinningControlCount()
            );
        }
        GunAnimationCache.AnimationSet embeddedAnimations = embeddedAnimations(spatial);
        // No skinning control means a rigid model, handed off to the rigid baker with the same arm
        // filter.
        if (control == null) {
            return bakeStaticJme(spatial, embeddedAnimations, filterEmbeddedArms);
        }
        Armature armature = control.getArmature();
        Map<Integer, JmeBoneData> bones = new HashMap<>();
        Set<String> jointNames = new HashSet<>();
        Set<String> duplicateJointNames = new HashSet<>();
        // First pass creates one JmeBoneData per joint keyed by joint id; children cannot be
        // linked yet because a parent may appear later in the list.
        for (Joint joint : armature.getJointList()) {
            JmeBoneData bone = new JmeBoneData(joint.getId(), joint.getName());
            // Set.add returns false on a repeated name, which is how duplicates are detected for
            // the warning below.
            if (!jointNames.add(bone.name)) {
                duplicateJointNames.add(bone.name);
            }
            bone.localTransform = localTransform(joint);
            Joint parent = joint.getParent();
            bone.parentName = parent == null ? null : parent.getName();
            bones.put(joint.getId(), bone);
        }
        if (!duplicateJointNames.isEmpty()) {
            LOGGER.warn(
                "glTF model {} contains duplicate joint names {}; animation channels and attachment markers require unique joint names",
                location,
                duplicateJointNames
            );
        }
        // Second pass links children now that every joint has an entry; computeGlobalTransform
        // relies on these links to pick the right parent among same-named bones.
        for (Joint joint : armature.getJointList()) {
            JmeBoneData bone = bones.get(joint.getId());
            if (joint.getParent() != null) {
                JmeBoneData parent = bones.get(joint.getParent().getId());
                if (parent != null) {
                    parent.children.add(bone);
                }
            }
        }
        // Each call caches its result on the bone, so parents reached recursively are computed
        // once.
        for (JmeBoneData bone : bones.values()) {
            computeGlobalTransform(bone, bones);
        }
        Map<String, Vector3f> anchors = new HashMap<>();
        Map<String, NodeInfo> nodeInfos = new HashMap<>();
        // Anchors and node infos are keyed by bone name, so with duplicate names whichever bone is
        // iterated last overwrites the others.
        for (JmeBoneData bone : bones.values()) {
            // The anchor is the bind-pose translation column of the global transform, i.e. the
            // joint's position in model space.
            anchors.put(bone.name, bone.globalTransform.getTranslation(new Vector3f()));
            nodeInfos.put(
                bone.name,
                new NodeInfo(
                    bone.parentName,
                    new Matrix4f(bone.localTransform),
                    new Matrix4f(bone.globalTransform)
                )
            );
        }
        List<Triangle> allTriangles = new ArrayList<>();
        List<NodeMesh> nodeMeshes = new ArrayList<>();
        // Each surviving geometry becomes a NodeMesh with an identity transform, zero pivot and
        // skin index 0, since vertices stay in the mesh's bind space and skinning comes from the
        // joint data.
        spatial.depthFirstTraversal(child -> {
            if (child instanceof Geometry geometry) {
                // Filtered geometries are skipped entirely, so their triangles appear in neither
                // the flat list nor the node meshes.
                if (filterEmbeddedArms && isEmbeddedArmSpatial(geometry)) {
                    return;
                }
                Mesh mesh = geometry.getMesh();
                if (mesh != null) {
                    List<Triangle> triangles = loadJmeMesh(mesh, bones);
                    allTriangles.addAll(triangles);
                    String meshName = BoneGltfModelConverter.geometryName(geometry);
                    nodeMeshes.add(new NodeMesh(
                        meshName,
                        new Vector3f(),
                        List.of(meshName),
                        new Matrix4f(),
                        0,
                        List.copyOf(triangles),
                        sections(triangles)
                    ));
                }
            }
        });
        // Joint order follows joint id, which matches the joint indices stored in vertex data and
        // the single skin built below.
        List<String> joints = bones.entrySet()
            .stream()
            .sorted(Map.Entry.comparingByKey())
            .map(entry -> entry.getValue().name)
            .toList();
        List<Matrix4f> inverseBindMatrices = new ArrayList<>();
        for (String joint : joints) {
            JmeBoneData bone = bones.values()
                .stream()
                .filter(candidate -> candidate.name.equals(joint))
                .findFirst()
                .orElse(null);
            // The inverse bind matrix is the inverse of the bone's bind-pose global transform; an
            // identity stands in when no bone resolves.
            inverseBindMatrices.add(bone != null && bone.globalTransform != null
                ? new Matrix4f(bone.globalTransform).invert()
                : new Matrix4f());
        }
        // Every triangle and node mesh uses skin index 0, so one skin is enough.
        Map<Integer, Skin> skins = Map.of(0, new Skin(joints, List.copyOf(inverseBindMatrices)));
        JmeRuntimeModel runtime = new JmeRuntimeModel(spatial, control, runtimeBones(bones));
        // The same arm filter used for triangles is passed to the converter so both mesh
        // representations drop the same geometry.
        Predicate<Geometry> geometryFilter = filterEmbeddedArms
            ? GltfModelCache::isEmbeddedArmSpatial
            : geometry -> false;
        BoneMeshModel boneMeshModel = BoneGltfModelConverter.convert(spatial, control, bones, geometryFilter);
        LOGGER.info("Baked jME glTF model with {} triangles and {} bones", allTriangles.size(), bones.size());
        return new BakedGltfModel(
            List.copyOf(allTriangles),
            List.copyOf(nodeMeshes),
            Map.copyOf(anchors),
            Map.copyOf(nodeInfos),
            skins,
            embeddedAnimations,
            runtime,
            boneMeshModel
        );
    }

    private static BakedGltfModel bakeStaticJme(
        Spatial spatial,
        GunAnimationCache.AnimationSet embeddedAnimations,
        boolean filterEmbeddedArms
    ) {
        // The predicate receives each spatial and keeps it unless filtering is on and it lies
        // under an arm node.
        return RigidModelBaker.bake(
            spatial,
            embeddedAnimations,
            child -> filterEmbeddedArms && isEmbeddedArmSpatial(child)
        );
    }

    /**
     * Walks up to the root, so any geometry beneath a node with an arm name is filtered even if
     * its own name differs.
     */
    private static boolean isEmbeddedArmSpatial(Spatial spatial) {
        for (Spatial current = spatial; current != null; current = current.getParent()) {
            if (isEmbeddedArmName(current.getName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmbeddedArmName(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        // Normalization makes spellings like "Left_Arm Model" and "left-arm-model" both become
        // "leftarmmodel" before lookup.
        String normalized = name.toLowerCase(Locale.ROOT)
            .replace(" ", "")
            .replace("-", "")
            .replace("_", "");
        return EMBEDDED_ARM_NODE_NAMES.contains(normalized);
    }

    /**
     * Sorted by joint index so the runtime bone list lines up with joint ids used by the skinning
     * data.
     */
    private static List<JmeRuntimeModel.Bone> runtimeBones(Map<Integer, JmeBoneData> bones) {
        return bones.values()
            .stream()
            .sorted((a, b) -> Integer.compare(a.index, b.index))
            .map(bone -> new JmeRuntimeModel.Bone(
                bone.index,
                bone.name,
                bone.parentName,
                bone.localTransform,
                bone.globalTransform
            ))
            .toList();
    }

    private static Matrix4f localTransform(Joint joint) {
        com.selrinia.gwo.shadowed.jme3.math.Vector3f translation = joint.getLocalTranslation();
        Quaternion rotation = joint.getLocalRotation();
        com.selrinia.gwo.shadowed.jme3.math.Vector3f scale = joint.getLocalScale();
        // Builds T × R × S, so scale is applied first, then rotation, then translation; for
        // example translation (0,1,0) with scale 2 and no rotation maps point (1,0,0) to (2,1,0).
        // The quaternion is normalized to avoid skew from slightly off-unit input.
        return new Matrix4f()
            .translation(translation.x, translation.y, translation.z)
            .rotate(new Quaternionf(rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW()).normalize())
            .scale(scale.x, scale.y, scale.z);
    }

    /**
     * Global transform = parent global × local, computed recursively and cached on the bone. A
     * bone with no parent name, or whose parent name matches no bone, uses its local transform as
     * its global transform. Parent lookup matches the name and the bone that lists this bone as a
     * child, so duplicate names resolve to the real parent.
     */
    private static Matrix4f computeGlobalTransform(
        JmeBoneData bone,
        Map<Integer, JmeBoneData> bones
    ) {
        if (bone.globalTransform != null) {
            return bone.globalTransform;
        }
        if (bone.parentName == null || bone.parentName.isBlank()) {
            bone.globalTransform = new Matrix4f(bone.localTransform);
            return bone.globalTransform;
        }
        JmeBoneData parent = bones.values()
            .stream()
            .filter(candidate -> bone.parentName.equals(candidate.name) && candidate.children.contains(bone))
            .findFirst()
            .orElse(null);
        bone.globalTransform = parent == null
            ? new Matrix4f(bone.localTransform)
            : new Matrix4f(computeGlobalTransform(parent, bones)).mul(bone.localTransform);
        return bone.globalTransform;
    }

    /**
     * Returns an empty list when positions or indices are absent, so such meshes contribute a
     * NodeMesh with no triangles.
     */
    private static List<Triangle> loadJmeMesh(
        Mesh mesh,
        Map<Integer, JmeBoneData> bones
    ) {
        FloatBuffer positions = mesh.getFloatBuffer(VertexBuffer.Type.Position);
        if (positions == null) {
            return List.of();
        }
        FloatBuffer normals = mesh.getFloatBuffer(VertexBuffer.Type.Normal);
        FloatBuffer uvs = mesh.getFloatBuffer(VertexBuffer.Type.TexCoord);
        IndexBuffer indexBuffer = mesh.getIndexBuffer();
        if (indexBuffer == null) {
            return List.of();
        }
        VertexBuffer boneIndexBuffer = mesh.getBuffer(VertexBuffer.Type.BoneIndex);
        FloatBuffer boneWeights = mesh.getFloatBuffer(VertexBuffer.Type.BoneWeight);
        int boneComponents = boneIndexBuffer == null ? 0 : boneIndexBuffer.getNumComponents();
        Buffer boneIndexData = boneIndexBuffer == null ? null : boneIndexBuffer.getDataReadOnly();
        // Indices are copied out once so the triangle loop reads a plain array regardless of the
        // index buffer's width.
        int[] indices = new int[indexBuffer.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = indexBuffer.get(i);
        }
        List<Triangle> triangles = new ArrayList<>();
        Map<Integer, Vertex> importedVertexCache = new HashMap<>();
        // Reads indices three at a time as a triangle list; a trailing group of one or two indices
        // is ignored.
        for (int i = 0; i + 2 < indices.length; i += 3) {
            int first = indices[i];
            int second = indices[i + 1];
            int third = indices[i + 2];
            // The face normal is computed per triangle and used as the fallback for vertices
            // without a usable imported normal.
            Vector3f face = MeshNormalResolver.faceNormal(positions, first, second, third);
            Vertex a = jmeVertex(
                positions,
                normals,
                uvs,
                boneIndexData,
                boneWeights,
                boneComponents,
                first,
                bones,
                face,
                importedVertexCache
            );
            Vertex b = jmeVertex(
                positions,
                normals,
                uvs,
                boneIndexData,
                boneWeights,
                boneComponents,
                second,
                bones,
                face,
                importedVertexCache
            );
            Vertex c = jmeVertex(
                positions,
                normals,
                uvs,
                boneIndexData,
                boneWeights,
                boneComponents,
                third,
                bones,
                face,
                importedVertexCache
            );
            // A vertex whose dominant joint has no bone drops the whole triangle.
            if (a == null || b == null || c == null) {
                continue;
            }
            // A triangle is tagged with a joint only when all three corners share the same
            // dominant joint, otherwise -1; for example dominant joints 2, 2, 5 give -1.
            int dominantJoint = a.dominantJoint() == b.dominantJoint()
                && b.dominantJoint() == c.dominantJoint() ? a.dominantJoint() : -1;
            triangles.add(new Triangle(a, b, c, 0, dominantJoint));
        }
        return List.copyOf(triangles);
    }

    private static Vertex jmeVertex(
        FloatBuffer positions,
        FloatBuffer normals,
        FloatBuffer uvs,
        Buffer boneIndexData,
        FloatBuffer boneWeights,
        int boneComponents,
        int vertexIndex,
        Map<Integer, JmeBoneData> bones,
        Vector3f faceNormal,
        Map<Integer, Vertex> importedVertexCache
    ) {
        // Only vertices with imported normals are cached by index; a vertex using the face-normal
        // fallback depends on which triangle it belongs to and must be rebuilt each time.
        boolean importedNormal = MeshNormalResolver.hasUsableImportedNormal(normals, vertexIndex);
        if (importedNormal) {
            Vertex cached = importedVertexCache.get(vertexIndex);
            if (cached != null) {
                return cached;
            }
        }
        // Defaults for unskinned vertices: fully weighted to joint 0.
        int[] joints = { 0, 0, 0, 0 };
        float[] weights = { 1, 0, 0, 0 };
        int dominant = 0;
        // With no weight buffer the threshold starts at 1, which no weight can exceed, so the
        // dominant joint stays 0; with weights it starts at negative infinity so the first weight
        // always wins initially.
        float dominantWeight = boneWeights == null || boneComponents <= 0 ? 1 : Float.NEGATIVE_INFINITY;
        if (boneIndexData != null && boneWeights != null && boneComponents > 0) {
            // When both skinning buffers exist, the default weight of 1 on slot 0 is cleared so
            // only read weights count.
            weights = new float[] { 0, 0, 0, 0 };
        }
        // At most four influences are read, but the stride into the buffers is the full component
        // count, so extra components are skipped rather than misaligning later vertices.
        for (int i = 0; i < Math.min(4, boneComponents); i++) {
            float weight = boneWeights == null
                ? i == 0 ? 1 : 0
                : boneWeights.get(vertexIndex * boneComponents + i);
            int joint = boneIndexData == null
                ? 0
                : bufferInt(boneIndexData, vertexIndex * boneComponents + i);
            joints[i] = joint;
            weights[i] = weight;
            // Strictly greater keeps the earlier slot on ties; for joints {3,5,0,0} with weights
            // {0.4,0.6,0,0} the dominant joint is 5.
            if (weight > dominantWeight) {
                dominantWeight = weight;
                dominant = joint;
            }
        }
        JmeBoneData bone = bones.get(dominant);
        if (bone == null) {
            return null;
        }
        Vector3f position = new Vector3f(
            positions.get(vertexIndex * 3),
            positions.get(vertexIndex * 3 + 1),
            positions.get(vertexIndex * 3 + 2)
        );
        Vector3f normal = MeshNormalResolver.importedOrFace(normals, vertexIndex, faceNormal);
        // A mesh without texture coordinates samples the texture centre.
        Vector2f uv = uvs == null
            ? new Vector2f(0.5f, 0.5f)
            : new Vector2f(uvs.get(vertexIndex * 2), uvs.get(vertexIndex * 2 + 1));
        // localPosition starts as a separate copy of the position so later changes to one do not
        // alter the other.
        Vertex resolved = new Vertex(position, new Vector3f(position), normal, uv, joints, weights, dominant);
        if (importedNormal) {
            importedVertexCache.put(vertexIndex, resolved);
        }
        return resolved;
    }


    /**
     * Joint indices may be stored as unsigned bytes or shorts; masking keeps values such as byte
     * 200 as 200 rather than -56. Other buffer types read as joint 0.
     */
    private static int bufferInt(Buffer buffer, int index) {
        return switch (buffer) {
            case ByteBuffer bytes -> bytes.get(index) & 0xff;
            case ShortBuffer shorts -> shorts.get(index) & 0xffff;
            case IntBuffer ints -> ints.get(index);
            default -> 0;
        };
    }

    /**
     * Groups triangles by dominant joint and orders the groups by joint number, so the mixed-joint
     * group (-1) comes first.
     */
    private static List<Section> sections(List<Triangle> triangles) {
        Map<Integer, List<Triangle>> grouped = new HashMap<>();
        for (Triangle triangle : triangles) {
            grouped.computeIfAbsent(triangle.dominantJoint(), ignored -> new ArrayList<>())
                .add(triangle);
        }
        List<Section> sections = new ArrayList<>();
        grouped.forEach((joint, jointTriangles) -> sections.add(
            new Section(joint, List.copyOf(jointTriangles))
        ));
        sections.sort((a, b) -> Integer.compare(a.dominantJoint(), b.dominantJoint()));
        return List.copyOf(sections);
    }

    /**
     * Collects clips from the first AnimComposer found and converts each into a per-bone keyframe
     * set; returns the shared empty set when there are none.
     */
    private static GunAnimationCache.AnimationSet embeddedAnimations(Spatial spatial) {
        AnimComposer composer = findComposer(spatial);
        if (composer == null) {
            return GunAnimationCache.empty();
        }
        Map<String, GunAnimationCache.Clip> clips = new HashMap<>();
        int index = 0;
        for (AnimClip animation : composer.getAnimClips()) {
            String name = animation.getName();
            if (name == null || name.isBlank()) {
                // The fallback index counts every clip, including ones later discarded, so
                // generated names follow the clip's position in the composer.
                name = "animation_" + index;
            }
            GunAnimationCache.Clip clip = embeddedClip(animation);
            if (clip != null) {
                clips.put(name, clip);
            }
            index++;
        }
        if (!clips.isEmpty()) {
            LOGGER.info("Loaded {} embedded glTF animation clips through jMonkeyEngine", clips.size());
        }
        return clips.isEmpty()
            ? GunAnimationCache.empty()
            : new GunAnimationCache.AnimationSet(Map.copyOf(clips));
    }

    /**
     * Prefers a composer on the root, otherwise keeps the first one met in depth-first order.
     */
    private static AnimComposer findComposer(Spatial spatial) {
        if (spatial == null) {
            return null;
        }
        AnimComposer direct = spatial.getControl(AnimComposer.class);
        if (direct != null) {
            return direct;
        }
        AnimComposer[] found = new AnimComposer[1];
        spatial.depthFirstTraversal(child -> {
            if (found[0] == null) {
                found[0] = child.getControl(AnimComposer.class);
            }
        });
        return found[0];
    }

    private static GunAnimationCache.Clip embeddedClip(AnimClip animation) {
        Map<String, EmbeddedBoneBuilder> builders = new HashMap<>();
        // A negative length is clamped to zero.
        float length = (float) Math.max(0.0, animation.getLength());
        for (AnimTrack<?> rawTrack : animation.getTracks()) {
            // Only transform tracks are converted; other track types are ignored.
            if (!(rawTrack instanceof TransformTrack track)) {
                continue;
            }
            String boneName = targetName(track.getTarget());
            if (boneName == null || boneName.isBlank()) {
                continue;
            }
            // Tracks targeting the same bone share one builder, so a later track's channel
            // replaces an earlier one's.
            EmbeddedBoneBuilder builder = builders.computeIfAbsent(
                boneName,
                ignored -> new EmbeddedBoneBuilder()
            );
            float[] times = track.getTimes();
            if (track.getTranslations() != null) {
                builder.position = vectorTrack(times, track.getTranslations());
            }
            if (track.getRotations() != null) {
                builder.rotation = rotationTrack(times, track.getRotations());
            }
            if (track.getScales() != null) {
                builder.scale = vectorTrack(times, track.getScales());
            }
        }
        Map<String, GunAnimationCache.BoneAnimation> bones = new HashMap<>();
        builders.forEach((name, builder) -> bones.put(name, builder.build()));
        // A clip with no usable bone tracks is reported as null so the caller skips it.
        return bones.isEmpty()
            ? null
            : new GunAnimationCache.Clip(length, true, Map.copyOf(bones));
    }

    /**
     * Tracks may target either a joint or a scene node; both are matched by name, and other
     * targets are skipped.
     */
    private static String targetName(HasLocalTransform target) {
        if (target instanceof Joint joint) {
            return joint.getName();
        }
        if (target instanceof Spatial spatial) {
            return spatial.getName();
        }
        return null;
    }

    private static GunAnimationCache.Track vectorTrack(
        float[] times,
        com.selrinia.gwo.shadowed.jme3.math.Vector3f[] values
    ) {
        TreeMap<Float, float[]> keyframes = new TreeMap<>();
        // Pairs times with values up to the shorter array, so mismatched lengths never index out
        // of range.
        int count = Math.min(times == null ? 0 : times.length, values == null ? 0 : values.length);
        for (int i = 0; i < count; i++) {
            com.selrinia.gwo.shadowed.jme3.math.Vector3f value = values[i];
            // The TreeMap keeps keyframes sorted by time; two keys at the same time keep the later
            // value.
            keyframes.put(times[i], new float[] { value.x, value.y, value.z });
        }
        return keyframes.isEmpty() ? null : new GunAnimationCache.Track(keyframes);
    }

    private static GunAnimationCache.Track rotationTrack(float[] times, Quaternion[] values) {
        TreeMap<Float, float[]> keyframes = new TreeMap<>();
        int count = Math.min(times == null ? 0 : times.length, values == null ? 0 : values.length);
        for (int i = 0; i < count; i++) {
            Quaternion value = values[i];
            // Stored in x, y, z, w order.
            keyframes.put(times[i], new float[] { value.getX(), value.getY(), value.getZ(), value.getW() });
        }
        return keyframes.isEmpty() ? null : new GunAnimationCache.Track(keyframes);
    }

    /**
     * A skinned triangle; dominantJoint is a joint id shared by all three corners, or -1 when they
     * differ.
     */
    public record Triangle(Vertex a, Vertex b, Vertex c, int skinIndex, int dominantJoint) {
    }

    public record NodeMesh(
        String nodeName,
        Vector3f pivot,
        List<String> animationPath,
        Matrix4f globalTransform,
        int skinIndex,
        List<Triangle> triangles,
        List<Section> sections
    ) {
    }

    /**
     * Triangles grouped under one dominant joint, as produced by sections().
     */
    public record Section(int dominantJoint, List<Triangle> triangles) {
    }

    /**
     * Accumulates the position, rotation and scale tracks for one bone within a clip.
     */
    private static final class EmbeddedBoneBuilder {
        /**
         * Single identity keyframes at time 0 stand in for channels the clip does not animate.
         */
        private static final GunAnimationCache.Track POSITION_FALLBACK =
            new GunAnimationCache.Track(new TreeMap<>(Map.of(0.0f, new float[] { 0.0f, 0.0f, 0.0f })));
        private static final GunAnimationCache.Track ROTATION_FALLBACK =
            new GunAnimationCache.Track(new TreeMap<>(Map.of(0.0f, new float[] { 0.0f, 0.0f, 0.0f, 1.0f })));
        private static final GunAnimationCache.Track SCALE_FALLBACK =
            new GunAnimationCache.Track(new TreeMap<>(Map.of(0.0f, new float[] { 1.0f, 1.0f, 1.0f })));
        private GunAnimationCache.Track position;
        private GunAnimationCache.Track rotation;
        private GunAnimationCache.Track scale;

        /**
         * The three booleans record which channels came from the file, so consumers can tell real
         * tracks from the identity fallbacks.
         */
        private GunAnimationCache.BoneAnimation build() {
            return new GunAnimationCache.BoneAnimation(
                position == null ? POSITION_FALLBACK : position,
                rotation == null ? ROTATION_FALLBACK : rotation,
                scale == null ? SCALE_FALLBACK : scale,
                position != null,
                rotation != null,
                scale != null
            );
        }
    }

    /**
     * joints and weights hold up to four influences; dominantJoint is the joint with the highest
     * weight, or 0 for unskinned data.
     */
    public record Vertex(
        Vector3f position,
        Vector3f localPosition,
        Vector3f normal,
        Vector2f uv,
        int[] joints,
        float[] weights,
        int dominantJoint
    ) {
    }

    /**
     * joints and inverseBindMatrices are parallel lists ordered by joint id.
     */
    public record Skin(List<String> joints, List<Matrix4f> inverseBindMatrices) {
    }

    public record NodeInfo(String parent, Matrix4f localTransform, Matrix4f globalTransform) {
    }

    /**
     * Immutable result of one bake shared by all cache callers; only the memoized node-path
     * lookups change after construction.
     */
    public static final class BakedGltfModel implements AutoCloseable {

        private final List<Triangle> triangles;
        private final List<NodeMesh> nodeMeshes;
        private final Map<String, Vector3f> anchors;
        private final Map<String, NodeInfo> nodeInfos;
        private final Map<Integer, Skin> skins;
        private final GunAnimationCache.AnimationSet embeddedAnimations;
        private final JmeRuntimeModel jmeRuntime;
        private final BoneMeshModel boneMeshModel;
        /**
         * Memoizes node-path lookups per requested name; cleared by close().
         */
        private final Map<String, NodePathMatch> nodePathMatches = new ConcurrentHashMap<>();

        BakedGltfModel(
            List<Triangle> triangles,
            List<NodeMesh> nodeMeshes,
            Map<String, Vector3f> anchors,
            Map<String, NodeInfo> nodeInfos,
            Map<Integer, Skin> skins,
            GunAnimationCache.AnimationSet embeddedAnimations,
            JmeRuntimeModel jmeRuntime,
            BoneMeshModel boneMeshModel
        ) {
            this.triangles = triangles;
            this.nodeMeshes = nodeMeshes;
            this.anchors = anchors;
            // Copied into an unmodifiable LinkedHashMap so nodeNames() iterates in a fixed order
            // for the life of the model.
            this.nodeInfos = Collections.unmodifiableMap(new LinkedHashMap<>(nodeInfos));
            this.skins = skins;
            this.embeddedAnimations = embeddedAnimations;
            this.jmeRuntime = jmeRuntime;
            this.boneMeshModel = boneMeshModel;
        }

        public List<Triangle> triangles() {
            return this.triangles;
        }

        public List<NodeMesh> nodeMeshes() {
            return this.nodeMeshes;
        }

        /**
         * Emptiness is judged by the flat triangle list only.
         */
        public boolean isEmpty() {
            return this.triangles.isEmpty();
        }

        public Vector3f anchor(String name) {
            if (name == null || name.isBlank()) {
                return null;
            }
            Vector3f anchor = this.anchors.get(name);
            // Returns a copy so callers cannot move the cached anchor.
            return anchor == null ? null : new Vector3f(anchor);
        }

        public GunAnimationCache.AnimationSet embeddedAnimations() {
            return embeddedAnimations;
        }

        public JmeRuntimeModel jmeRuntime() {
            return jmeRuntime;
        }

        public BoneMeshModel boneMeshModel() {
            return boneMeshModel;
        }

        /**
         * Skinned bakes populate only index 0; other indices return null.
         */
        public Skin skin(int skinIndex) {
            return skins.get(skinIndex);
        }

        public NodeInfo nodeInfo(String nodeName) {
            return nodeInfos.get(nodeName);
        }

        public Iterable<String> nodeNames() {
            return nodeInfos.keySet();
        }

        /**
         * Blank or null names get the shared empty match without touching the memo map.
         */
        public NodePathMatch nodePathMatch(String nodeName) {
            if (nodeName == null || nodeName.isBlank()) {
                return NodePathMatch.EMPTY;
            }
            return this.nodePathMatches.computeIfAbsent(nodeName, this::compileNodePathMatch);
        }

        /**
         * Collects node meshes and renderable bone-mesh segments whose names match the requested
         * path segment, plus the union of their names.
         */
        private NodePathMatch compileNodePathMatch(String nodeName) {
            List<NodeMesh> matchedNodes = this.nodeMeshes.stream()
                .filter(node -> TransparentNodeMatcher.matchesPathSegment(node.nodeName(), nodeName))
                .toList();
            // Rigid models and MISSING have no bone mesh model, so they match no segments.
            List<BoneMeshModel.Segment> matchedSegments = boneMeshModel == null
                ? List.of()
                : this.boneMeshModel.renderableSegments().stream()
                    .filter(segment -> TransparentNodeMatcher.matchesPathSegment(segment.meshName(), nodeName))
                    .toList();
            Set<String> meshNames = new HashSet<>();
            matchedNodes.forEach(node -> meshNames.add(node.nodeName()));
            matchedSegments.forEach(segment -> meshNames.add(segment.meshName()));
            return new NodePathMatch(matchedNodes, matchedSegments, Set.copyOf(meshNames));
        }

        /**
         * Only releases the memoized lookups; the baked geometry itself is left intact.
         */
        @Override
        public void close() {
            this.nodePathMatches.clear();
        }
    }

    public record NodePathMatch(
        List<NodeMesh> nodeMeshes,
        List<BoneMeshModel.Segment> segments,
        Set<String> meshNames
    ) {
        private static final NodePathMatch EMPTY =
            new NodePathMatch(List.of(), List.of(), Set.of());

        /**
         * Null components become empty collections and the rest are copied, so a match never
         * changes after creation.
         */
        public NodePathMatch {
            nodeMeshes = nodeMeshes == null ? List.of() : List.copyOf(nodeMeshes);
            segments = segments == null ? List.of() : List.copyOf(segments);
            meshNames = meshNames == null ? Set.of() : Set.copyOf(meshNames);
        }
    }

    /**
     * Bind-pose data for one joint during baking; also exposed to the bone mesh converter through
     * its BindBone interface.
     */
    private static final class JmeBoneData implements BoneGltfModelConverter.BindBone {

        private final int index;
        private final String name;
        /**
         * Filled in the second pass of bakeJme and used by computeGlobalTransform to confirm the
         * real parent.
         */
        private final List<JmeBoneData> children = new ArrayList<>();
        private String parentName;
        private Matrix4f localTransform = new Matrix4f();
        /**
         * Null until computeGlobalTransform runs; bindGlobal depends on it being set.
         */
        private Matrix4f globalTransform;

        private JmeBoneData(int index, String name) {
            this.index = index;
            // Blank or missing joint names become "bone_<index>" so each bone still has a lookup
            // key.
            this.name = name == null || name.isBlank() ? "bone_" + index : name;
        }

        @Override
        public int id() {
            return index;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String parentName() {
            return parentName;
        }

        /**
         * Both accessors return copies so the converter cannot alter the bake's matrices.
         */
        @Override
        public Matrix4f bindLocal() {
            return new Matrix4f(localTransform);
        }

        @Override
        public Matrix4f bindGlobal() {
            return new Matrix4f(globalTransform);
        }
    }

    /**
     * Cache key; records compare by location and flag, so the same location with and without arm
     * filtering is cached separately.
     */
    private record ModelKey(ResourceLocation location, boolean filterEmbeddedArms) {
    }
}
