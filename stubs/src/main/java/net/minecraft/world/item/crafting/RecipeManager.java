// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager, holding a vanilla furnace recipe.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public final class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public RecipeManager() {
        // Only one smelting recipe, raw iron to iron ingot, exists here; the game's recipe manager
        // holds every recipe loaded from data packs.
        smelting("iron_ingot_from_smelting_raw_iron", Items.RAW_IRON, Items.IRON_INGOT);
    }

    private void smelting(String id, Item input, Item result) {
        recipes.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id), new SmeltingRecipe(input, new ItemStack(result))));
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, SingleRecipeInput input, Level level) {
        for (var holder : recipes)
            if (holder.value().getType() == type && holder.value().matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
        return Optional.empty();
    }
}
