package com.selrinia.gwo.client.jme;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.selrinia.gwo.shadowed.jme3.asset.AssetInfo;
import com.selrinia.gwo.shadowed.jme3.asset.AssetLoader;
import com.selrinia.gwo.shadowed.jme3.math.Quaternion;
import com.selrinia.gwo.shadowed.jme3.scene.Geometry;
import com.selrinia.gwo.shadowed.jme3.scene.Mesh;
import com.selrinia.gwo.shadowed.jme3.scene.Node;
import com.selrinia.gwo.shadowed.jme3.scene.VertexBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Loads a Bedrock {@code minecraft:geometry} model (".geo.json") as an unskinned jME scene, so
 * it is baked by the rigid path like an unskinned glTF.
 *
 * <p>The result uses the space Blockbench shows and exports to glTF: model pixels are divided by
 * 16 (one unit is one block), X is mirrored, and Bedrock rotations become (-x, -y, z) degrees
 * applied as Z * Y * X, the same conversion the training target and workbench models make. Every
 * bone is a {@link Node} named after the bone, translated by its pivot relative to the parent's
 * pivot and rotated by its rotation; its cubes are one {@link Geometry} with the bone's name, in
 * the bone's local space. Locators are empty child nodes named after the locator.
 */
public final class BedrockGeometryLoader implements AssetLoader {

    /**
     * Bedrock model pixels per block. Pivots, origins, box bounds and inflate are divided by it,
     * so a pivot of 8 pixels becomes 0.5 blocks.
     */
    private static final float PIXELS_PER_BLOCK = 16.0f;
    /**
     * Box UV sizes are floored like Blockbench does for Bedrock; the epsilon keeps sizes such as
     * 2.9999999 at 3.
     */
    private static final float BOX_UV_EPSILON = 1.0e-7f;
    private static final List<String> FACES = List.of("north", "south", "east", "west", "up", "down");
    /**
     * Corners of each face (in FACES order) as seen from outside the cube, in the order top-left,
     * top-right, bottom-left, bottom-right; each digit picks the min (0) or max (1) bound on X, Y
     * and Z. The top-left corner takes the UV rectangle's start, the bottom-right its end.
     */
    private static final int[][][] CORNERS = {
        {{1, 1, 0}, {0, 1, 0}, {1, 0, 0}, {0, 0, 0}},
        {{0, 1, 1}, {1, 1, 1}, {0, 0, 1}, {1, 0, 1}},
        {{1, 1, 1}, {1, 1, 0}, {1, 0, 1}, {1, 0, 0}},
        {{0, 1, 0}, {0, 1, 1}, {0, 0, 0}, {0, 0, 1}},
        {{0, 1, 0}, {1, 1, 0}, {0, 1, 1}, {1, 1, 1}},
        {{0, 0, 1}, {1, 0, 1}, {0, 0, 0}, {1, 0, 0}},
    };
    /**
     * Outward normals in FACES order: north -Z, south +Z, east +X, west -X, up +Y, down -Y. They
     * are rotated with the cube but never translated.
     */
    private static final float[][] NORMALS = {
        {0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0},
    };

    /**
     * Malformed JSON and invalid geometry are reported as IOException naming the asset.
     */
    @Override
    public Object load(AssetInfo info) throws IOException {
        // Used only in messages and for the root name; a key-less asset gives an empty name.
        String name = info.getKey() != null ? info.getKey().getName() : "";
        JsonElement parsed;
        try (InputStream stream = info.openStream()) {
            if (stream == null) throw new IOException("Bedrock geometry " + name + " could not be opened");
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                parsed = JsonParser.parseReader(reader);
            }
        } catch (JsonParseException exception) {
            throw new IOException("Malformed Bedrock geometry JSON " + name, exception);
        }
        // Gson accessor failures on the wrong JSON type, such as getAsJsonObject on an array, and
        // the validation errors from build all become IOException, keeping the message.
        try {
            if (!parsed.isJsonObject()) throw new IllegalArgumentException("Top level is not a JSON object");
            return build(parsed.getAsJsonObject(), name);
        } catch (RuntimeException exception) {
            throw new IOException("Invalid Bedrock geometry " + name + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Reads an [x, y, z] array, or a single number used for all three components. A missing or
     * null value, a missing or null element, or a blank string gives the fallback for that
     * component. Numeric strings are accepted; other strings (Molang expressions) are rejected.
     */
    public static Vector3f vector(JsonElement value, float fallback) {
        Vector3f result = new Vector3f(fallback);
        if (value == null || value.isJsonNull()) return result;
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            // Elements past the third are ignored, and a short array leaves the rest at the
            // fallback: [1, 2] with fallback 0 gives (1, 2, 0).
            for (int i = 0; i < 3 && i < array.size(); i++) result.setComponent(i, number(array.get(i), fallback));
            return result;
        }
        // A lone number or numeric string fills all three components. An object reaches number()
        // and is rejected.
        return result.set(number(value, fallback));
    }

    /**
     * Euler angles in degrees, applied X first, then Y, then Z about the parent axes; this is the
     * inverse of {@code Quaternionf.getEulerAnglesZYX}, which BedrockAnimationLoader uses to
     * turn a bind rotation back into degrees. The argument is not modified.
     */
    public static Quaternionf rotation(Vector3f eulerDegrees) {
        // rotationZYX takes (z, y, x) and builds Rz * Ry * Rx, so a vector is turned about X
        // first.
        return new Quaternionf().rotationZYX(
            (float) Math.toRadians(eulerDegrees.z),
            (float) Math.toRadians(eulerDegrees.y),
            (float) Math.toRadians(eulerDegrees.x));
    }

    private static float number(JsonElement value, float fallback) {
        if (value == null || value.isJsonNull()) return fallback;
        if (!value.isJsonPrimitive()) throw new IllegalArgumentException("Expected a number but found " + value);
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isNumber()) return primitive.getAsFloat();
        if (!primitive.isString()) throw new IllegalArgumentException("Expected a number but found " + value);
        String text = primitive.getAsString().trim();
        // A blank string counts as absent, not as zero.
        if (text.isEmpty()) return fallback;
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Unsupported Molang expression: " + text);
        }
    }

    /** Bedrock model pixels to blocks with X mirrored; used for pivots, origins and locators. */
    private static Vector3f position(JsonElement value) {
        Vector3f pixels = vector(value, 0.0f);
        // Example: [4, 24, -2] pixels becomes (-0.25, 1.5, -0.125) blocks.
        return new Vector3f(-pixels.x, pixels.y, pixels.z).div(PIXELS_PER_BLOCK);
    }

    /** Bedrock rotation degrees to the mirrored space: X and Y change sign, Z is kept. */
    private static Quaternionf mirroredRotation(JsonElement value) {
        Vector3f degrees = vector(value, 0.0f);
        // Example: [10, 20, 30] becomes (-10, -20, 30) before the Z * Y * X build.
        return rotation(new Vector3f(-degrees.x, -degrees.y, degrees.z));
    }

    private static Quaternion jme(Quaternionf rotation) {
        // jME's constructor takes x, y, z, w, the same component order as JOML's fields.
        return new Quaternion(rotation.x, rotation.y, rotation.z, rotation.w);
    }

    /**
     * The pivot is already in blocks, mirrored and absolute, not relative to the parent.
     */
    private record Bone(String name, JsonObject json, Node node, Vector3f pivot) {}

    /**
     * Only the first geometry of the file is used. Bones may be listed before their parents; an
     * unknown parent, a parent cycle or a repeated bone or locator name is rejected, since the
     * rigid baker keys nodes by name.
     */
    private static Node build(JsonObject document, String assetName) {
        JsonElement geometries = document.get("minecraft:geometry");
        if (geometries == null || !geometries.isJsonArray()) {
            throw new IllegalArgumentException("Missing minecraft:geometry array (legacy 1.8/1.10 geometry is not supported)");
        }
        if (geometries.getAsJsonArray().isEmpty()) throw new IllegalArgumentException("Empty minecraft:geometry array");
        // A first entry that is not an object throws here and is reported as invalid geometry.
        JsonObject geometry = geometries.getAsJsonArray().get(0).getAsJsonObject();
        JsonObject description = geometry.has("description") ? geometry.getAsJsonObject("description") : new JsonObject();
        // Texture size defaults to 16 like Blockbench's import; UVs are divided by it.
        float textureWidth = number(description.get("texture_width"), 16.0f);
        float textureHeight = number(description.get("texture_height"), 16.0f);
        // Written as !(x > 0) so that NaN is rejected as well as zero and negatives.
        if (!(textureWidth > 0.0f) || !(textureHeight > 0.0f)) throw new IllegalArgumentException("Texture size must be positive");

        // Insertion order is file order, so siblings attach to their parent in the order they were
        // listed.
        Map<String, Bone> bones = new LinkedHashMap<>();
        // Bones and locators share one namespace, because the rigid baker looks nodes up by name.
        Set<String> names = new HashSet<>();
        JsonArray boneArray = geometry.has("bones") ? geometry.getAsJsonArray("bones") : new JsonArray();
        for (JsonElement element : boneArray) {
            JsonObject json = element.getAsJsonObject();
            String name = json.has("name") ? json.get("name").getAsString() : "";
            if (name.isBlank()) throw new IllegalArgumentException("Bone without a name");
            // The duplicate check runs before the unsupported-field check, so a repeated name is
            // reported first.
            if (!names.add(name)) throw new IllegalArgumentException("Duplicate bone or locator name: " + name);
            for (String unsupported : List.of("poly_mesh", "texture_meshes")) {
                if (json.has(unsupported)) throw new IllegalArgumentException("Unsupported Bedrock bone field: " + unsupported);
            }
            Node node = new Node(name);
            Vector3f pivot = position(json.get("pivot"));
            bones.put(name, new Bone(name, json, node, pivot));
            // The bone's own mesh comes first, then its locators; child bones are attached below.
            Geometry cubes = cubes(json, name, pivot, textureWidth, textureHeight);
            // A bone without cubes gets no geometry child, only locators and child bones.
            if (cubes != null) node.attachChild(cubes);
            if (json.has("locators")) {
                for (Map.Entry<String, JsonElement> locator : json.getAsJsonObject("locators").entrySet()) {
                    if (!names.add(locator.getKey())) throw new IllegalArgumentException("Duplicate bone or locator name: " + locator.getKey());
                    node.attachChild(locator(locator.getKey(), locator.getValue(), pivot));
                }
            }
        }

        String rootName = description.has("identifier") ? description.get("identifier").getAsString() : assetName;
        // The root gets a different name if it would clash with a bone or locator.
        if (rootName == null || rootName.isBlank() || names.contains(rootName)) rootName = assetName + "#root";
        Node root = new Node(rootName);
        // Second pass: every bone now exists, so a parent listed after its child still resolves.
        for (Bone bone : bones.values()) {
            String parentName = bone.json.has("parent") && !bone.json.get("parent").isJsonNull()
                ? bone.json.get("parent").getAsString() : null;
            Bone parent = parentName == null ? null : bones.get(parentName);
            if (parentName != null && parent == null) throw new IllegalArgumentException("Bone " + bone.name + " has unknown parent " + parentName);
            // This must run before attaching, because a cyclic chain would attach nodes to each
            // other and never reach the root.
            checkAcyclic(bone, bones);
            // Bedrock pivots are absolute, so the local offset is the pivot minus the parent's pivot
            // (the root's pivot is the origin).
            Vector3f translation = parent == null ? new Vector3f(bone.pivot) : new Vector3f(bone.pivot).sub(parent.pivot);
            bone.node.setLocalTranslation(translation.x, translation.y, translation.z);
            bone.node.setLocalRotation(jme(mirroredRotation(bone.json.get("rotation"))));
            (parent == null ? root : parent.node).attachChild(bone.node);
        }
        return root;
    }

    private static void checkAcyclic(Bone bone, Map<String, Bone> bones) {
        Bone current = bone;
        // A chain longer than the bone count must revisit a bone.
        for (int steps = 0; current != null; steps++) {
            if (steps > bones.size()) throw new IllegalArgumentException("Bone parent cycle at " + bone.name);
            JsonElement parent = current.json.get("parent");
            // An unknown parent ends the walk here; the caller rejects that bone when it is
            // reached in the loop.
            current = parent == null || parent.isJsonNull() ? null : bones.get(parent.getAsString());
        }
    }

    /**
     * A locator is either an offset array or an object with "offset" and "rotation"; like pivots,
     * the offset is absolute, so it is stored relative to the bone pivot.
     */
    private static Node locator(String name, JsonElement value, Vector3f bonePivot) {
        JsonObject object = value.isJsonObject() ? value.getAsJsonObject() : null;
        // In array form the value itself is the offset. Example: [0, 12, 0] on a bone pivot of [0,
        // 8, 0] pixels gives (0, 0.25, 0).
        Vector3f offset = position(object == null ? value : object.get("offset")).sub(bonePivot);
        Node node = new Node(name);
        node.setLocalTranslation(offset.x, offset.y, offset.z);
        // The array form has no rotation, so such locators keep the identity.
        if (object != null) node.setLocalRotation(jme(mirroredRotation(object.get("rotation"))));
        return node;
    }

    /**
     * All cubes of a bone go into one mesh in the bone's local space, with cube rotations baked
     * into the vertices. Returns null for a bone without cubes.
     */
    private static Geometry cubes(JsonObject bone, String name, Vector3f bonePivot, float textureWidth, float textureHeight) {
        // A "cubes" value that is not an array throws here and is reported as invalid geometry.
        if (!bone.has("cubes") || bone.getAsJsonArray("cubes").isEmpty()) return null;
        boolean boneMirror = bone.has("mirror") && bone.get("mirror").getAsBoolean();
        float boneInflate = number(bone.get("inflate"), 0.0f);
        MeshData data = new MeshData();
        for (JsonElement element : bone.getAsJsonArray("cubes")) {
            cube(data, element.getAsJsonObject(), boneMirror, boneInflate, bonePivot, textureWidth, textureHeight);
        }
        Mesh mesh = new Mesh();
        // The arrays grow by doubling, so they are trimmed to the vertices actually written.
        mesh.setBuffer(VertexBuffer.Type.Position, 3, Arrays.copyOf(data.positions, data.vertices * 3));
        mesh.setBuffer(VertexBuffer.Type.Normal, 3, Arrays.copyOf(data.normals, data.vertices * 3));
        mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, Arrays.copyOf(data.uvs, data.vertices * 2));
        // Three indices per triangle; every face adds two triangles.
        mesh.setBuffer(VertexBuffer.Type.Index, 3, data.indices.stream().mapToInt(Integer::intValue).toArray());
        mesh.updateBound();
        // Named like its bone; the rigid baker gives repeated geometry names a primitive suffix.
        Geometry geometry = new Geometry(name, mesh);
        geometry.setMaterial(GwoJmeSafeMaterial.create());
        return geometry;
    }

    /**
     * Origin and size are in pixels; mirroring X makes the box run from -(origin + size) to
     * -origin. Inflate grows the box on every side but leaves the UVs alone. Without a pivot a
     * rotated cube turns about its centre.
     */
    private static void cube(MeshData data, JsonObject cube, boolean boneMirror, float boneInflate,
                             Vector3f bonePivot, float textureWidth, float textureHeight) {
        Vector3f origin = vector(cube.get("origin"), 0.0f), size = vector(cube.get("size"), 0.0f);
        // A cube's own inflate replaces the bone's; an explicit null gives 0, not the bone value.
        float inflate = cube.has("inflate") ? number(cube.get("inflate"), 0.0f) : boneInflate;
        boolean mirror = cube.has("mirror") ? cube.get("mirror").getAsBoolean() : boneMirror;
        // Example: origin [-2, 0, -1] and size [4, 6, 2] give min (-2, 0, -1) and max (2, 6, 1) in
        // mirrored pixels.
        Vector3f min = new Vector3f(-(origin.x + size.x), origin.y, origin.z);
        Vector3f max = new Vector3f(-origin.x, origin.y + size.y, origin.z + size.z);
        // The default pivot is taken before inflating, so inflate never moves it. It is in blocks:
        // a centre of (0, 3, 0) pixels becomes (0, 0.1875, 0).
        Vector3f pivot = cube.has("pivot") ? position(cube.get("pivot"))
            : new Vector3f(min).add(max).mul(0.5f / PIXELS_PER_BLOCK);
        // Inflate is in pixels, so it is added before the division by 16.
        min.sub(inflate, inflate, inflate).div(PIXELS_PER_BLOCK);
        max.add(inflate, inflate, inflate).div(PIXELS_PER_BLOCK);
        Quaternionf rotation = mirroredRotation(cube.get("rotation"));
        JsonElement uv = cube.get("uv");
        // A "uv" object selects per-face UV; anything else, including a missing value, selects box
        // UV.
        Map<String, float[]> rects = uv != null && uv.isJsonObject() ? faceUv(uv.getAsJsonObject()) : boxUv(uv, size, mirror);
        for (int face = 0; face < FACES.size(); face++) {
            float[] rect = rects.get(FACES.get(face));
            if (rect == null) continue;
            int first = data.vertices;
            // Only the cube rotation is applied; the bone rotation comes from the node.
            Vector3f normal = rotation.transform(new Vector3f(NORMALS[face]));
            for (int corner = 0; corner < 4; corner++) {
                int[] pick = CORNERS[face][corner];
                Vector3f point = new Vector3f(pick[0] == 0 ? min.x : max.x, pick[1] == 0 ? min.y : max.y, pick[2] == 0 ? min.z : max.z);
                // The cube turns about its own pivot. The result is made relative to the bone
                // pivot, because the node translation already carries that pivot.
                rotation.transform(point.sub(pivot)).add(pivot).sub(bonePivot);
                // Corners 0 and 2 are on the left edge, 0 and 1 on the top edge.
                float u = (corner % 2 == 0 ? rect[0] : rect[2]) / textureWidth;
                float v = (corner < 2 ? rect[1] : rect[3]) / textureHeight;
                data.vertex(point, normal, u, v);
            }
            // Counter-clockwise seen from outside: top-left, bottom-left, bottom-right, then
            // top-left, bottom-right, top-right.
            data.indices.addAll(List.of(first, first + 2, first + 3, first, first + 3, first + 1));
        }
    }

    /**
     * Per-face UV: "uv" is the start and "uv_size" the extent in texels. Up and down faces are
     * stored flipped on both axes, so their rectangle runs from uv + uv_size back to uv. Faces
     * left out of the object are not generated.
     */
    private static Map<String, float[]> faceUv(JsonObject uv) {
        Map<String, float[]> rects = new LinkedHashMap<>();
        for (String face : FACES) {
            if (!uv.has(face) || !uv.get(face).isJsonObject()) continue;
            JsonObject json = uv.getAsJsonObject(face);
            // A uv_rotation of 0 or absent is accepted; any other value is rejected.
            if (number(json.get("uv_rotation"), 0.0f) != 0.0f) throw new IllegalArgumentException("Unsupported Bedrock face field: uv_rotation");
            Vector3f start = vector(json.get("uv"), 0.0f), extent = vector(json.get("uv_size"), 0.0f);
            boolean flipped = face.equals("up") || face.equals("down");
            // Example: "up" with uv [4, 0] and uv_size [2, 2] gives {6, 2, 4, 0}.
            rects.put(face, flipped
                ? new float[] {start.x + extent.x, start.y + extent.y, start.x, start.y}
                : new float[] {start.x, start.y, start.x + extent.x, start.y + extent.y});
        }
        return rects;
    }

    /**
     * Box UV from a single [u, v] offset and the floored cube size (x wide, y high, z deep): the
     * top row holds up then down, the row below east, north, west and south. Mirroring flips
     * each face horizontally and swaps east and west. Rectangles are {u1, v1, u2, v2}.
     */
    private static Map<String, float[]> boxUv(JsonElement uv, Vector3f size, boolean mirror) {
        Vector3f offset = vector(uv, 0.0f);
        // Examples: 2.9999999 floors to 3, 4.5 to 4.
        float x = (float) Math.floor(size.x + BOX_UV_EPSILON);
        float y = (float) Math.floor(size.y + BOX_UV_EPSILON);
        float z = (float) Math.floor(size.z + BOX_UV_EPSILON);
        // Each entry is {start u, start v, width, height}; a negative extent flips the face.
        Map<String, float[]> layout = new LinkedHashMap<>();
        // Example: for x=4, y=6, z=2 the sheet is 12 by 8 texels: east at (0, 2), north (2, 2),
        // west (6, 2), south (8, 2), all 6 high; up runs from (6, 2) back to (2, 0), down from
        // (10, 0) back to (6, 2).
        layout.put("east", new float[] {0, z, z, y});
        layout.put("west", new float[] {z + x, z, z, y});
        layout.put("up", new float[] {z + x, z, -x, -z});
        layout.put("down", new float[] {z + 2 * x, 0, -x, z});
        layout.put("south", new float[] {2 * z + x, z, x, y});
        layout.put("north", new float[] {z, z, x, y});
        if (mirror) {
            for (float[] face : layout.values()) {
                // The start moves to the far edge and the width changes sign: east {0, 2, 2, 6}
                // becomes {2, 2, -2, 6}.
                face[0] += face[2];
                face[2] = -face[2];
            }
            // The swap comes after the flip, so each side keeps its flipped rectangle.
            float[] east = layout.get("east");
            layout.put("east", layout.get("west"));
            layout.put("west", east);
        }
        Map<String, float[]> rects = new LinkedHashMap<>();
        layout.forEach((face, f) -> rects.put(face, new float[] {
            offset.x + f[0], offset.y + f[1], offset.x + f[0] + f[2], offset.y + f[1] + f[3]}));
        return rects;
    }

    /** Growable vertex arrays for one bone's mesh. */
    private static final class MeshData {
        /**
         * Start capacity is 32 vertices (96 / 3 and 64 / 2), eight faces. All three arrays always
         * hold the same vertex count.
         */
        private float[] positions = new float[96], normals = new float[96], uvs = new float[64];
        private final List<Integer> indices = new ArrayList<>();
        private int vertices;

        void vertex(Vector3f position, Vector3f normal, float u, float v) {
            // Checking positions alone is enough, since all three arrays grow together.
            if ((vertices + 1) * 3 > positions.length) {
                positions = Arrays.copyOf(positions, positions.length * 2);
                normals = Arrays.copyOf(normals, normals.length * 2);
                uvs = Arrays.copyOf(uvs, uvs.length * 2);
            }
            positions[vertices * 3] = position.x; positions[vertices * 3 + 1] = position.y; positions[vertices * 3 + 2] = position.z;
            normals[vertices * 3] = normal.x; normals[vertices * 3 + 1] = normal.y; normals[vertices * 3 + 2] = normal.z;
            uvs[vertices * 2] = u; uvs[vertices * 2 + 1] = v;
            vertices++;
        }
    }
}
