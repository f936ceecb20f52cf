package com.selrinia.gwo.workbench;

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
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Geometry of the gunsmith workbench, loaded from the bundled geo JSON; model units are
 * sixteenths of a block and X is mirrored. The model stands on the floor centred between the
 * bench's two lower cells, two blocks wide along X, one deep along Z with its front at +Z, and two
 * high.
 */
public final class WorkbenchModel {
    /**
     * u, v, width and height are fractions of the texture size. width and height are negative for
     * up and down faces.
     */
    public record Face(String side, float u, float v, float width, float height) {}
    /**
     * box is in blocks, with X already mirrored.
     */
    public record Cube(String bone, AABB box, List<Face> faces) {}

    /** Every cube at rest, in file order. */
    public static final List<Cube> CUBES = load();
    /**
     * Indexed by facing * 4 + part: the rest-pose cubes that fall inside each of the four cells,
     * in that cell's own block space.
     */
    private static final VoxelShape[] SHAPES = shapes();

    private WorkbenchModel() {}

    private static List<Cube> load() {
        // Only the first geometry entry of the file is used.
        JsonObject model = read("gwo_gunsmith_workbench.geo.json")
            .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        JsonObject description = model.getAsJsonObject("description");
        float textureWidth = description.get("texture_width").getAsFloat();
        float textureHeight = description.get("texture_height").getAsFloat();
        List<Cube> parsed = new ArrayList<>();
        for (JsonElement boneElement : model.getAsJsonArray("bones")) {
            JsonObject bone = boneElement.getAsJsonObject();
            String name = bone.get("name").getAsString();
            // A bone may be a bare pivot with no cubes of its own.
            if (!bone.has("cubes")) continue;
            for (JsonElement cubeElement : bone.getAsJsonArray("cubes")) {
                JsonObject cube = cubeElement.getAsJsonObject();
                JsonArray o = cube.getAsJsonArray("origin"), s = cube.getAsJsonArray("size");
                // Mirroring X swaps the box sides, so the new minimum is minus (origin plus size).
                double x = -(num(o, 0) + num(s, 0)) / 16.0D, y = num(o, 1) / 16.0D, z = num(o, 2) / 16.0D;
                AABB box = new AABB(x, y, z, x + num(s, 0) / 16.0D, y + num(s, 1) / 16.0D, z + num(s, 2) / 16.0D);
                List<Face> faces = new ArrayList<>();
                for (Map.Entry<String, JsonElement> entry : cube.getAsJsonObject("uv").entrySet()) {
                    JsonObject face = entry.getValue().getAsJsonObject();
                    JsonArray uv = face.getAsJsonArray("uv"), size = face.getAsJsonArray("uv_size");
                    float u = (float)num(uv, 0), v = (float)num(uv, 1);
                    float width = (float)num(size, 0), height = (float)num(size, 1);
                    // Up and down faces are stored flipped in both directions, with the start
                    // moved to the opposite corner.
                    if (entry.getKey().equals("up") || entry.getKey().equals("down")) { u += width; v += height; width = -width; height = -height; }
                    // Divided by the texture size: a 16 px face on a 64 px wide texture has width
                    // 0.25.
                    faces.add(new Face(entry.getKey(), u / textureWidth, v / textureHeight, width / textureWidth, height / textureHeight));
                }
                parsed.add(new Cube(name, box, List.copyOf(faces)));
            }
        }
        return List.copyOf(parsed);
    }

    /** Reads a bundled model file of the workbench from the classpath. */
    static JsonObject read(String name) {
        String path = "/assets/gwo/models/block/gunsmith_workbench/" + name;
        // A missing file throws a NullPointerException naming the path; since this runs during
        // class initialisation, the class then fails to load.
        try (InputStream stream = Objects.requireNonNull(WorkbenchModel.class.getResourceAsStream(path), path);
            InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }
    private static double num(JsonArray array, int index) { return array.get(index).getAsDouble(); }

    /**
     * Yaw in degrees that turns the model's +Z front toward facing; SOUTH is unrotated. Used as a
     * rotation about +Y, so model +X ends up on the counter-clockwise side of facing.
     */
    public static float angle(Direction facing) {
        // SOUTH gives 0, NORTH -180 and EAST -270.
        return -facing.toYRot();
    }

    /** Block-space shape of one cell (WorkbenchBlock.PART) of a bench facing this way. */
    static VoxelShape shape(Direction facing, int part) {
        // get2DDataValue is 0..3, and part must be 0..3, or the index falls outside the 16
        // entries.
        return SHAPES[facing.get2DDataValue() * 4 + part];
    }

    /**
     * Runs during class initialisation and reads CUBES, so SHAPES must stay declared after CUBES.
     */
    private static VoxelShape[] shapes() {
        VoxelShape[] result = new VoxelShape[16];
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Direction right = facing.getClockWise(), left = facing.getCounterClockWise();
            for (int part = 0; part < 4; part++) {
                // The renderer puts the model origin half a block toward the right of the origin
                // cell's centre; this cell sits (part & 1) blocks right and (part >> 1) up of it.
                double ox = 0.5 + right.getStepX() * (0.5 - (part & 1));
                double oz = 0.5 + right.getStepZ() * (0.5 - (part & 1));
                // The upper cells shift the model down one block, so their slice also lands in
                // 0..1.
                double oy = -(part >> 1);
                VoxelShape shape = Shapes.empty();
                for (Cube cube : CUBES) {
                    AABB b = cube.box();
                    // Model X runs to the left of facing and model Z along it; both are exact
                    // quarter turns, so the two corners map without rounding error.
                    AABB world = new AABB(
                        ox + b.minX * left.getStepX() + b.minZ * facing.getStepX(), oy + b.minY,
                        oz + b.minX * left.getStepZ() + b.minZ * facing.getStepZ(),
                        ox + b.maxX * left.getStepX() + b.maxZ * facing.getStepX(), oy + b.maxY,
                        oz + b.maxX * left.getStepZ() + b.maxZ * facing.getStepZ());
                    // Each cell keeps only its own slice of the cube.
                    double minX = Math.max(0, world.minX), minY = Math.max(0, world.minY), minZ = Math.max(0, world.minZ);
                    double maxX = Math.min(1, world.maxX), maxY = Math.min(1, world.maxY), maxZ = Math.min(1, world.maxZ);
                    // The strict comparisons drop zero-thickness slices, where a cube only touches
                    // the cell's edge.
                    if (minX < maxX && minY < maxY && minZ < maxZ)
                        shape = Shapes.or(shape, Shapes.create(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
                }
                // Merges the collected boxes once per cell, so lookups return the merged shape.
                result[facing.get2DDataValue() * 4 + part] = shape.optimize();
            }
        }
        return result;
    }
}
