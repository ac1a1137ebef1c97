// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType.
package net.minecraft.world.item.crafting;

public final class RecipeType<T extends Recipe> {
    /**
     * Only smelting is defined here; the game also has crafting, blasting, smoking and other
     * recipe types.
     */
    public static final RecipeType<SmeltingRecipe> SMELTING = new RecipeType<>();

    private RecipeType() {}
}
