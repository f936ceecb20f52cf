// Stand-in for Minecraft's Shapes: making and combining shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }

    /**
     * Reversed corners are swapped by AABB here, while the game throws instead.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) boxes.addAll(other.toAabbs());
        return new VoxelShape(boxes);
    }

    /** OR joins the boxes; AND keeps the overlap of each pair of boxes. */
    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op == BooleanOp.OR) return or(first, second);
        // Other ops throw here, while the game's join accepts every BooleanOp.
        if (op != BooleanOp.AND) throw new UnsupportedOperationException("Only OR and AND joins are supported");
        List<AABB> boxes = new ArrayList<>();
        for (AABB a : first.toAabbs()) {
            for (AABB b : second.toAabbs()) {
                if (a.intersects(b)) {
                    boxes.add(new AABB(Math.max(a.minX, b.minX), Math.max(a.minY, b.minY), Math.max(a.minZ, b.minZ),
                            Math.min(a.maxX, b.maxX), Math.min(a.maxY, b.maxY), Math.min(a.maxZ, b.maxZ)));
                }
            }
        }
        return new VoxelShape(boxes);
    }
}
