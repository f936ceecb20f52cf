/*
 * Loads the training target's geometry and animation once from bundled JSON into a shared instance
 * and answers geometric queries for a target at a position, yaw and board angle. Cubes are
 * converted from sixteenths to block units with X mirrored. The hit queries map world points into
 * the model frame by undoing the yaw. For target_board cubes they also undo the board's X rotation
 * about its pivot, and they map results back by the inverse steps. The board angle is linearly
 * interpolated between keyframes of a fall timeline and then a reset timeline.
 */
package com.selrinia.gwo.entity.target;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TrainingTargetModel {
    public static final TrainingTargetModel INSTANCE = new TrainingTargetModel();
    /**
     * Seconds after a hit: fall keys are sampled before RESET_START, reset keys from RESET_START,
     * and from CYCLE_SECONDS onward the board is upright again (angle 0).
     */
    public static final double FALL_SECONDS = 0.25D;
    public static final double RESET_START = 1.25D;
    public static final double CYCLE_SECONDS = 1.70D;

    /**
     * u, v, width and height are fractions of the texture size; side is the face's key in the
     * geometry file.
     */
    public record Face(String side, float u, float v, float width, float height) {}
    public record Cube(String bone, AABB box, List<Face> faces) {}
    private record Key(double time, double angle) {}

    public final List<Cube> cubes;
    /**
     * Cubes at least half a pixel (0.03125 blocks) thick on every axis; clip, normalAt and the
     * plate tests ignore thinner cubes.
     */
    final List<Cube> hitCubes;
    /**
     * One union box per bone, for base and target_board, used only for the coarse collision box.
     */
    private final List<Cube> boundsCubes;
    /**
     * Centre of the board's X rotation in block units, with X negated like the cubes.
     */
    public final Vec3 pivot;
    private final List<Key> fall;
    private final List<Key> reset;

    private TrainingTargetModel() {
        JsonObject model = read("gwo_training_target.geo.json")
            .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        JsonObject description = model.getAsJsonObject("description");
        float textureWidth = description.get("texture_width").getAsFloat();
        float textureHeight = description.get("texture_height").getAsFloat();
        List<Cube> parsed = new ArrayList<>();
        Vec3 targetPivot = null;
        for (JsonElement boneElement : model.getAsJsonArray("bones")) {
            JsonObject bone = boneElement.getAsJsonObject();
            String name = bone.get("name").getAsString();
            if (name.equals("target_board")) {
                JsonArray pivot = bone.getAsJsonArray("pivot");
                targetPivot = new Vec3(-num(pivot, 0) / 16.0D, num(pivot, 1) / 16.0D, num(pivot, 2) / 16.0D);
            }
            for (JsonElement cubeElement : bone.getAsJsonArray("cubes")) {
                JsonObject cube = cubeElement.getAsJsonObject();
                JsonArray o = cube.getAsJsonArray("origin"), s = cube.getAsJsonArray("size");
                // Mirrors X so the cube spans -(origin + size) to -origin: origin 2 and size 4
                // pixels give -0.375 to -0.125 blocks.
                double x = -(num(o, 0) + num(s, 0)) / 16.0D, y = num(o, 1) / 16.0D, z = num(o, 2) / 16.0D;
                AABB box = new AABB(x, y, z, x + num(s, 0) / 16.0D, y + num(s, 1) / 16.0D, z + num(s, 2) / 16.0D);
                List<Face> faces = new ArrayList<>();
                for (Map.Entry<String, JsonElement> entry : cube.getAsJsonObject("uv").entrySet()) {
                    JsonObject face = entry.getValue().getAsJsonObject();
                    JsonArray uv = face.getAsJsonArray("uv"), size = face.getAsJsonArray("uv_size");
                    float u = (float)num(uv, 0), v = (float)num(uv, 1);
                    float width = (float)num(size, 0), height = (float)num(size, 1);
                    // Up and down faces are flipped on both texture axes by moving to the opposite
                    // corner and negating the size: u 0 with width 8 becomes u 8 with width -8.
                    if (entry.getKey().equals("up") || entry.getKey().equals("down")) { u += width; v += height; width = -width; height = -height; }
                    faces.add(new Face(entry.getKey(), u / textureWidth, v / textureHeight, width / textureWidth, height / textureHeight));
                }
                parsed.add(new Cube(name, box, List.copyOf(faces)));
            }
        }
        this.cubes = List.copyOf(parsed);
        // Loading fails here if the geometry has no target_board bone.
        this.pivot = Objects.requireNonNull(targetPivot);
        this.hitCubes = cubes.stream()
            .filter(cube -> Math.min(cube.box.getXsize(), Math.min(cube.box.getYsize(), cube.box.getZsize())) >= 0.03125D).toList();
        List<Cube> bounds = new ArrayList<>();
        for (String bone : List.of("base", "target_board")) {
            AABB box = null;
            // Merges every cube of the bone into one box; a bone with no cubes adds nothing.
            for (Cube cube : cubes) if (cube.bone.equals(bone)) box = box == null ? cube.box : box.minmax(cube.box);
            if (box != null) bounds.add(new Cube(bone, box, List.of()));
        }
        this.boundsCubes = List.copyOf(bounds);

        JsonObject animations = read("gwo_training_target.animation.json").getAsJsonObject("animations");
        fall = keys(animations, "hit_fall"); reset = keys(animations, "reset");
    }

    private static JsonObject read(String name) {
        String path = "/assets/gwo/models/entity/training_target/" + name;
        try (InputStream stream = Objects.requireNonNull(TrainingTargetModel.class.getResourceAsStream(path), path);
            InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }
    private static double num(JsonArray array, int index) { return array.get(index).getAsDouble(); }
    private static List<Key> keys(JsonObject animations, String name) {
        // Reads only the X component of each rotation keyframe, negated; keyframe times come from
        // the JSON keys as seconds and are sorted by value.
        JsonObject board = animations.getAsJsonObject("animation.gwo_training_target." + name)
            .getAsJsonObject("bones").getAsJsonObject("target_board");
        JsonObject rotation = board.getAsJsonObject("rotation");
        return rotation.entrySet().stream()
            .map(e -> new Key(Double.parseDouble(e.getKey()), -num(e.getValue().getAsJsonArray(), 0)))
            .sorted(Comparator.comparingDouble(Key::time)).toList();
    }
    private static double sample(List<Key> keys, double time) {
        // Clamps to the first or last angle outside the keyed range and interpolates linearly
        // inside it: keys (0, 0) and (0.25, 90) give 45 at 0.125. An empty key list throws.
        if (time <= keys.getFirst().time) return keys.getFirst().angle;
        for (int i = 1; i < keys.size(); i++) {
            Key a = keys.get(i - 1), b = keys.get(i);
            if (time <= b.time) return a.angle + (b.angle - a.angle) * (time - a.time) / (b.time - a.time);
        }
        return keys.getLast().angle;
    }
    public double angle(double elapsed) {
        // Unhit (negative) times and finished cycles give the upright angle 0; elapsed 1.5 samples
        // the reset keys at 0.25.
        if (elapsed < 0.0D || elapsed >= CYCLE_SECONDS) return 0.0D;
        return elapsed < RESET_START ? sample(fall, elapsed) : sample(reset, elapsed - RESET_START);
    }
    /**
     * A positive angle turns +Y toward +Z, so 90 degrees maps (0, 1, 0) to (0, 0, 1).
     */
    public static Vec3 rotateX(Vec3 v, double radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        return new Vec3(v.x, v.y * c - v.z * s, v.y * s + v.z * c);
    }
    /**
     * A positive angle turns +Z toward +X, so 90 degrees maps (0, 0, 1) to (1, 0, 0).
     */
    public static Vec3 rotateY(Vec3 v, double radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        return new Vec3(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
    }
    public AABB collisionBounds(Vec3 position, float yaw, double angle) {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        double yawRadians = -Math.toRadians(yaw), angleRadians = Math.toRadians(angle);
        for (Cube cube : boundsCubes) {
            AABB b = cube.box;
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i choose min or max on X, Y and Z to visit all eight corners;
                // i = 5 gives (maxX, minY, maxZ).
                Vec3 v = new Vec3((i & 1) == 0 ? b.minX : b.maxX, (i & 2) == 0 ? b.minY : b.maxY, (i & 4) == 0 ? b.minZ : b.maxZ);
                // Only board corners swing with the animation, about the pivot. Every corner is
                // then turned by the yaw and moved to the position, and the box grows to enclose
                // it.
                if (cube.bone.equals("target_board")) v = rotateX(v.subtract(pivot), angleRadians).add(pivot);
                v = rotateY(v, yawRadians).add(position);
                minX = Math.min(minX, v.x); minY = Math.min(minY, v.y); minZ = Math.min(minZ, v.z);
                maxX = Math.max(maxX, v.x); maxY = Math.max(maxY, v.y); maxZ = Math.max(maxZ, v.z);
            }
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
    public static AABB placementBounds(Vec3 position, float yaw) {
        double minX = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        // A fixed footprint independent of the geometry: local X from -0.55 to 0.55, local Z from
        // -0.5 to 1.85, and 2.05 tall. At yaw 90 the corners land at X -1.85 to 0.5 and Z -0.55 to
        // 0.55 relative to the position.
        for (double x : new double[] {-0.55D, 0.55D}) for (double z : new double[] {-0.50D, 1.85D}) {
            Vec3 v = rotateY(new Vec3(x, 0.0D, z), -Math.toRadians(yaw)).add(position);
            minX = Math.min(minX, v.x); maxX = Math.max(maxX, v.x);
            minZ = Math.min(minZ, v.z); maxZ = Math.max(maxZ, v.z);
        }
        return new AABB(minX, position.y, minZ, maxX, position.y + 2.05D, maxZ);
    }
    public boolean isPlatePoint(Vec3 point, Vec3 position, float yaw, double angle) {
        // World to local by undoing the yaw, then to the board frame by undoing the angle about
        // the pivot; the 1.0E-5 margin accepts points lying on a face.
        Vec3 local = rotateY(point.subtract(position), Math.toRadians(yaw));
        Vec3 board = rotateX(local.subtract(pivot), -Math.toRadians(angle)).add(pivot);
        for (Cube cube : hitCubes) if (cube.bone.equals("target_board") && cube.box.inflate(1.0E-5D).contains(board)) return true;
        return false;
    }
    public boolean isFrontPlateHit(Vec3 point, Vec3 incoming, Vec3 position, float yaw, double angle) {
        double yawRadians = Math.toRadians(yaw), angleRadians = Math.toRadians(angle);
        Vec3 board = rotateX(rotateY(point.subtract(position), yawRadians).subtract(pivot), -angleRadians).add(pivot);
        // The direction is rotated but not translated. It must point toward +Z in the board frame,
        // and the point must lie on a board cube's min-Z face, so only shots entering through that
        // face count.
        Vec3 direction = rotateX(rotateY(incoming, yawRadians), -angleRadians);
        if (direction.z <= 1.0E-9D) return false;
        for (Cube cube : hitCubes) if (cube.bone.equals("target_board") && cube.box.inflate(1.0E-5D).contains(board)
            && Math.abs(board.z - cube.box.minZ) <= 1.0E-5D) return true;
        return false;
    }
    public Vec3 normalAt(Vec3 point, Vec3 position, float yaw, double angle) {
        double yawRadians = Math.toRadians(yaw), angleRadians = Math.toRadians(angle);
        Vec3 local = rotateY(point.subtract(position), yawRadians);
        Vec3 board = rotateX(local.subtract(pivot), -angleRadians).add(pivot);
        // Falls back to straight up when no cube contains the point.
        double best = Double.POSITIVE_INFINITY; Vec3 result = new Vec3(0, 1, 0);
        for (Cube cube : hitCubes) {
            boolean moving = cube.bone.equals("target_board");
            Vec3 p = moving ? board : local; AABB b = cube.box;
            if (!b.inflate(1.0E-4D).contains(p)) continue;
            // Keeps the face nearest the point across all cubes containing it within 1.0E-4: a
            // point 0.001 below a cube's top gets (0, 1, 0). Board normals are then turned by the
            // angle, and every normal by the yaw, back to world space.
            double[] dist = {Math.abs(p.x - b.minX), Math.abs(p.x - b.maxX), Math.abs(p.y - b.minY),
                Math.abs(p.y - b.maxY), Math.abs(p.z - b.minZ), Math.abs(p.z - b.maxZ)};
            Vec3[] normals = {new Vec3(-1,0,0), new Vec3(1,0,0), new Vec3(0,-1,0), new Vec3(0,1,0), new Vec3(0,0,-1), new Vec3(0,0,1)};
            for (int i = 0; i < 6; i++) if (dist[i] < best) {
                best = dist[i]; Vec3 normal = moving ? rotateX(normals[i], angleRadians) : normals[i];
                result = rotateY(normal, -yawRadians);
            }
        }
        return result;
    }
    public Optional<Vec3> clip(Vec3 start, Vec3 end, Vec3 position, float yaw, double angle) {
        double yawRadians = Math.toRadians(yaw), angleRadians = Math.toRadians(angle);
        Vec3 localStart = rotateY(start.subtract(position), yawRadians);
        Vec3 localEnd = rotateY(end.subtract(position), yawRadians);
        // The segment is transformed into both the base frame and the board frame; each cube is
        // tested in the frame of its own bone.
        Vec3 boardStart = rotateX(localStart.subtract(pivot), -angleRadians).add(pivot);
        Vec3 boardEnd = rotateX(localEnd.subtract(pivot), -angleRadians).add(pivot);
        Vec3 nearest = null; double distance = Double.POSITIVE_INFINITY;
        for (Cube cube : hitCubes) {
            boolean moving = cube.bone.equals("target_board");
            Vec3 a = moving ? boardStart : localStart, b = moving ? boardEnd : localEnd;
            // A start inside a cube counts as a hit at the start; otherwise the segment's entry
            // point into the box is used.
            Optional<Vec3> hit = cube.box.contains(a) ? Optional.of(a) : cube.box.clip(a, b);
            if (hit.isEmpty()) continue;
            Vec3 point = hit.get();
            if (moving) point = rotateX(point.subtract(pivot), angleRadians).add(pivot);
            // Each hit is mapped back to world space and compared by squared distance from start,
            // keeping the nearest; no hit gives empty.
            point = rotateY(point, -yawRadians).add(position);
            double candidate = start.distanceToSqr(point);
            if (candidate < distance) { distance = candidate; nearest = point; }
        }
        return Optional.ofNullable(nearest);
    }
}
