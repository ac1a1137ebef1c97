// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block with its age.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockState {
    private final Block block;
    private final int age;

    public BlockState(Block block, int age) {
        this.block = block;
        this.age = age;
    }

    public Block getBlock() { return block; }
    public int getAge() { return age; }
    public boolean is(TagKey<Block> tag) { return block.builtInRegistryHolder().is(tag); }
    public boolean is(Block other) { return block == other; }
    /**
     * Only the one air block counts; the game also treats cave air and void air as air.
     */
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean hasBlockEntity() { return block.hasBlockEntity(); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.getDestroySpeed(); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return block.canSurvive(this, level, pos); }
    /** Full solid cubes are sturdy on every face. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return block.isSolid(); }

    @Override public boolean equals(Object other) { return other instanceof BlockState that && block == that.block && age == that.age; }
    @Override public int hashCode() { return System.identityHashCode(block) * 31 + age; }
}
