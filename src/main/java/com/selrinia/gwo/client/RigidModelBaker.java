/*
 * Flattens a jME scene graph into a rigid model with one bone per node. Each visited node becomes
 * a bone whose bind matrix is its parent's global matrix times its own local transform, and each
 * geometry's triangles bind wholly to that node's bone. bake runs a depth-first visit from the
 * root, which fills the shared bone, node, anchor, triangle and mesh collections in visit order.
 * It then freezes them into a BakedGltfModel with one skin at index 0. Instances are only created
 * inside bake, one fresh baker per call.
 */
package com.selrinia.gwo.client;

import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.model.bone.BoneModelData;
import com.selrinia.gwo.shadowed.jme3.math.Quaternion;
import com.selrinia.gwo.shadowed.jme3.math.Transform;
import com.selrinia.gwo.shadowed.jme3.scene.Geometry;
import com.selrinia.gwo.shadowed.jme3.scene.Mesh;
import com.selrinia.gwo.shadowed.jme3.scene.Node;
import com.selrinia.gwo.shadowed.jme3.scene.Spatial;
import com.selrinia.gwo.shadowed.jme3.scene.VertexBuffer;
import com.selrinia.gwo.shadowed.jme3.scene.mesh.IndexBuffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

final class RigidModelBaker {
    /**
     * Bones in depth-first visit order; a bone's id is its index here, and the other collections
     * are filled in the same pass.
     */
    private final List<BoneModelData> bones = new ArrayList<>();
    private final Map<String, GltfModelCache.NodeInfo> nodes = new LinkedHashMap<>();
    private final Map<String, Vector3f> anchors = new LinkedHashMap<>();
    private final List<GltfModelCache.Triangle> triangles = new ArrayList<>();
    private final List<GltfModelCache.NodeMesh> meshes = new ArrayList<>();

    static GltfModelCache.BakedGltfModel bake(Spatial scene, GunAnimationCache.AnimationSet animations, Predicate<Spatial> excluded) {
        RigidModelBaker baker = new RigidModelBaker();
        baker.visit(scene, null, List.of(), excluded);
        List<String> names = baker.bones.stream().map(BoneModelData::name).toList();
        List<Matrix4f> inverses = baker.bones.stream().map(BoneModelData::inverseBindGlobal).toList();
        // The first bone is the scene root because visit adds a node before its children, so the
        // list is empty only when the root itself is excluded.
        BoneMeshModel mesh = baker.bones.isEmpty() ? null : new BoneMeshModel(baker.bones.getFirst(), baker.bones);
        return new GltfModelCache.BakedGltfModel(List.copyOf(baker.triangles), List.copyOf(baker.meshes), Map.copyOf(baker.anchors), Map.copyOf(baker.nodes), Map.of(0, new GltfModelCache.Skin(names, inverses)), animations, null, mesh);
    }

    private void visit(Spatial spatial, BoneModelData parent, List<String> ancestors, Predicate<Spatial> excluded) {
        // An excluded node is skipped along with its whole subtree, so none of its children become
        // bones.
        if (excluded.test(spatial)) return;
        String name = spatial.getName();
        // Unnamed nodes take the current bone count, e.g. the fifth bone visited becomes
        // __gwo_node_4.
        if (name == null || name.isBlank()) name = "__gwo_node_" + bones.size();
        // Names key the node and anchor maps, so they must differ: a repeated group name is an
        // error, while a repeated geometry name gets its bone index, e.g. a second barrel at index
        // 3 becomes barrel__primitive_3.
        if (nodes.containsKey(name)) {
            if (!(spatial instanceof Geometry)) throw new IllegalArgumentException("Duplicate rigid node name: " + name);
            name = name + "__primitive_" + bones.size();
        }
        Transform t = spatial.getLocalTransform();
        com.selrinia.gwo.shadowed.jme3.math.Vector3f p = t.getTranslation(); Quaternion r = t.getRotation(); com.selrinia.gwo.shadowed.jme3.math.Vector3f s = t.getScale();
        Matrix4f local = new Matrix4f().translationRotateScale(new Vector3f(p.x, p.y, p.z), new Quaternionf(r.getX(), r.getY(), r.getZ(), r.getW()), new Vector3f(s.x, s.y, s.z));
        // Bind matrices compose from the root down, so a node's global matrix is its parent's
        // global matrix times its own local one.
        Matrix4f global = parent == null ? new Matrix4f(local) : parent.bindGlobal().mul(local);
        BoneModelData bone = new BoneModelData(bones.size(), name, parent == null ? null : parent.name(), local, global);
        bones.add(bone); if (parent != null) parent.addChild(bone);
        nodes.put(name, new GltfModelCache.NodeInfo(bone.parentName(), local, global));
        anchors.put(name, global.getTranslation(new Vector3f()));
        // Each node gets its own copy of the ancestor path ending in its name, so siblings never
        // share a list; the joined path becomes the mesh name.
        List<String> path = new ArrayList<>(ancestors); path.add(name);
        if (spatial instanceof Geometry geometry) geometry(geometry, bone, path);
        if (spatial instanceof Node node) for (Spatial child : node.getChildren()) visit(child, bone, path, excluded);
    }

    private void geometry(Geometry geometry, BoneModelData bone, List<String> path) {
        // A geometry without a mesh or positions still has a bone but adds no triangles and no
        // mesh entry.
        Mesh mesh = geometry.getMesh(); if (mesh == null) return;
        FloatBuffer positions = mesh.getFloatBuffer(VertexBuffer.Type.Position); if (positions == null) return;
        FloatBuffer normals = mesh.getFloatBuffer(VertexBuffer.Type.Normal), uvs = mesh.getFloatBuffer(VertexBuffer.Type.TexCoord);
        IndexBuffer indices = mesh.getIndicesAsList(); Matrix4f global = bone.bindGlobal(); Matrix3f normalMatrix = global.normal(new Matrix3f());
        String meshName = String.join("/", path); List<GltfModelCache.Triangle> faces = new ArrayList<>();
        // Indices are read in triples, and one or two trailing indices that can't form a triangle
        // are ignored.
        for (int i = 0; i + 2 < indices.size(); i += 3) {
            // A mirroring transform flips the winding order, so swap the last two indices.
            boolean mirrored = global.determinant3x3() < 0f;
            int[] ids = {indices.get(i), indices.get(i + (mirrored ? 2 : 1)), indices.get(i + (mirrored ? 1 : 2))};
            Vector3f[] points = new Vector3f[3];
            // Positions are read as tightly packed xyz floats, so vertex n starts at float 3n.
            for (int v = 0; v < 3; v++) points[v] = new Vector3f(positions.get(ids[v] * 3), positions.get(ids[v] * 3 + 1), positions.get(ids[v] * 3 + 2));
            Vector3f face = new Vector3f(points[1]).sub(points[0]).cross(new Vector3f(points[2]).sub(points[0]));
            // Triangles whose cross product is near zero, such as collinear or repeated points,
            // are dropped before any vertex is pushed.
            if (face.lengthSquared() < 1.0e-16f) continue; face.normalize();
            GltfModelCache.Vertex[] vertices = new GltfModelCache.Vertex[3];
            for (int v = 0; v < 3; v++) {
                int id = ids[v];
                Vector3f normal = normals == null ? new Vector3f(face) : new Vector3f(normals.get(id * 3), normals.get(id * 3 + 1), normals.get(id * 3 + 2));
                // A missing, non-finite or zero-length normal falls back to the face normal.
                if (!normal.isFinite() || normal.lengthSquared() < 1.0e-16f) normal.set(face); normal.normalize();
                // Without texture coordinates, every vertex samples the texture centre at 0.5,
                // 0.5.
                Vector2f uv = uvs == null ? new Vector2f(.5f) : new Vector2f(uvs.get(id * 2), uvs.get(id * 2 + 1));
                Vector3f point = points[v];
                // The bone receives the mesh-space normal, and this must happen before the Vertex
                // below because JOML's Matrix3f.transform rewrites normal in place.
                bone.pushVertex(point.x, point.y, point.z, uv.x, uv.y, normal.x, normal.y, normal.z, id, meshName);
                // Each vertex keeps both its world-space bind position and its mesh-space point,
                // and binds entirely to this bone with weight 1.
                vertices[v] = new GltfModelCache.Vertex(global.transformPosition(new Vector3f(point)), new Vector3f(point), normalMatrix.transform(normal).normalize(), uv, new int[]{bone.id(), 0, 0, 0}, new float[]{1f, 0f, 0f, 0f}, bone.id());
            }
            GltfModelCache.Triangle triangle = new GltfModelCache.Triangle(vertices[0], vertices[1], vertices[2], 0, bone.id());
            faces.add(triangle);
        }
        if (faces.isEmpty()) return;
        triangles.addAll(faces); List<GltfModelCache.Triangle> immutable = List.copyOf(faces);
        // Each geometry becomes one NodeMesh with a single section owned by its bone, and both
        // share the immutable triangle list.
        meshes.add(new GltfModelCache.NodeMesh(meshName, global.getTranslation(new Vector3f()), List.copyOf(path), global, 0, immutable, List.of(new GltfModelCache.Section(bone.id(), immutable))));
    }
}
