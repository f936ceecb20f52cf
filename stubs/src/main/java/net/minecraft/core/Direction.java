// Stand-in for Minecraft's Direction: the six block faces, in the game's order.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
