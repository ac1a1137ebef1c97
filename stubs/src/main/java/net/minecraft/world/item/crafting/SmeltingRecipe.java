// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmeltingRecipe: one ingredient item to a result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class SmeltingRecipe implements Recipe {
    private final Item ingredient;
    private final ItemStack result;

    public SmeltingRecipe(Item ingredient, ItemStack result) {
        this.ingredient = ingredient;
        this.result = result;
    }

    @Override public RecipeType<?> getType() { return RecipeType.SMELTING; }
    /**
     * Compares against one item only, where the game tests an Ingredient that may accept several
     * items or a tag.
     */
    @Override public boolean matches(SingleRecipeInput input, Level level) { return input.item().is(ingredient); }
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
}
