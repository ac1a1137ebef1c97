// Stand-in for Minecraft's net.minecraft.core.BlockPos: an immutable block position.
package net.minecraft.core;

/**
 * Final in this stub, so immutable() always returns the same object; in Minecraft, a mutable
 * subclass's immutable() returns a copy.
 */
public final class BlockPos {
    private final int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public BlockPos immutable() { return this; }
    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos relative(Direction direction) { return relative(direction, 1); }
    public BlockPos relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }
    public BlockPos above(int distance) { return offset(0, distance, 0); }
    public BlockPos below() { return offset(0, -1, 0); }

    @Override public boolean equals(Object other) {
        return other instanceof BlockPos that && x == that.x && y == that.y && z == that.z;
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
}
