// Stand-in for Minecraft's Direction: the six faces with their unit steps, in the game's order.
package net.minecraft.core;

import java.util.Locale;

import net.minecraft.world.phys.Vec3;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final int data2d;

    Direction(int stepX, int stepY, int stepZ, int data2d) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    public int getStepX() { return stepX; }

    public int getStepY() { return stepY; }

    public int getStepZ() { return stepZ; }

    public Vec3i getNormal() { return new Vec3i(stepX, stepY, stepZ); }

    /** South 0, west 1, north 2, east 3; -1 for up and down. */
    public int get2DDataValue() { return data2d; }

    /**
     * Negative values differ from the game, which takes the absolute remainder: -1 gives EAST here
     * through floorMod but WEST in the game.
     */
    public static Direction from2DDataValue(int value) {
        return switch (Math.floorMod(value, 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    public float toYRot() { return (data2d & 3) * 90.0F; }

    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5)); }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() { return getClockWise().getClockWise().getClockWise(); }

    public Direction getOpposite() { return values()[ordinal() ^ 1]; }

    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }

    /** The face whose direction is nearest to the vector. */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // For a zero vector every dot is 0, so DOWN wins here; the game starts from a tiny
        // positive bound and keeps NORTH.
        double bestDot = -Double.MAX_VALUE;
        for (Direction direction : values()) {
            double dot = x * direction.stepX + y * direction.stepY + z * direction.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    public static Direction getNearest(Vec3 vector) { return getNearest(vector.x, vector.y, vector.z); }

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    public enum Axis {
        X, Y, Z
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final java.util.List<Direction> faces;

        Plane(Direction... faces) { this.faces = java.util.List.of(faces); }

        @Override
        public java.util.Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
