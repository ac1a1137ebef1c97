// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: a recipe of some type that matches an input.
package net.minecraft.world.item.crafting;

import net.minecraft.world.level.Level;

public interface Recipe {
    RecipeType<?> getType();
    boolean matches(SingleRecipeInput input, Level level);
}
