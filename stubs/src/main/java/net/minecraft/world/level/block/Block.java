// Stand-in for Minecraft's net.minecraft.world.level.block.Block: hardness, solidity, a block entity flag and a
// plain drop (an item id and a count).
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final float destroySpeed;
    private final boolean solid;
    private final boolean blockEntity;
    /**
     * One item id dropped once; the game instead rolls the block's loot table, which can depend on
     * the tool, enchantments and luck.
     */
    private final String drop;
    private final BlockState defaultState;

    public Block(float destroySpeed, boolean solid, boolean blockEntity, String drop) {
        this.destroySpeed = destroySpeed;
        this.solid = solid;
        this.blockEntity = blockEntity;
        this.drop = drop;
        this.defaultState = new BlockState(this, 0);
    }

    public BlockState defaultBlockState() { return defaultState; }
    public float getDestroySpeed() { return destroySpeed; }
    public boolean isSolid() { return solid; }
    public boolean hasBlockEntity() { return blockEntity; }
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    public Holder.Reference<Block> builtInRegistryHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(this); }

    protected static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getOptional(ResourceLocation.withDefaultNamespace(id)).orElseThrow(), count);
    }

    /** What the block drops when broken by hand or tool. */
    public List<ItemStack> getDrops(BlockState state) { return drop == null ? List.of() : List.of(stack(drop, 1)); }
}
