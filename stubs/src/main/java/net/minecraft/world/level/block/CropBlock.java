// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock: ages 0 to 7 on farmland; a mature crop
// drops its produce and a seed, a young one its seed.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class CropBlock extends Block {
    public static final int MAX_AGE = 7;
    private final String seed;
    private final String produce;
    private final int produceCount;

    public CropBlock(String seed, String produce, int produceCount) {
        super(0F, false, false, null);
        this.seed = seed;
        this.produce = produce;
        this.produceCount = produceCount;
    }

    public BlockState getStateForAge(int age) { return new BlockState(this, age); }
    public boolean isMaxAge(BlockState state) { return state.getAge() >= MAX_AGE; }
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return stack(seed, 1); }

    @Override public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return level.getBlockState(pos.below()).is(Blocks.FARMLAND);
    }

    @Override public List<ItemStack> getDrops(BlockState state) {
        if (!isMaxAge(state)) return List.of(stack(seed, 1));
        // Counts are fixed here; the game's crop loot tables add a random number of extra seeds or
        // produce.
        return seed.equals(produce) ? List.of(stack(produce, produceCount)) : List.of(stack(produce, produceCount), stack(seed, 1));
    }
}
