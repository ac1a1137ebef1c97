// Stand-in for Minecraft's net.minecraft.core.Direction: the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX, stepY, stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** The horizontal direction of a yaw in degrees: 0 faces south, 90 west, 180 north, 270 east. */
    public static Direction fromYRot(double yaw) {
        int index = Math.floorMod((int) Math.floor(yaw / 90.0 + 0.5), 4);
        return new Direction[] { SOUTH, WEST, NORTH, EAST }[index];
    }
}
