// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments: vanilla enchantment keys.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the infinity key exists here, unlike the game's full set.
 */
public final class Enchantments {
    public static final ResourceKey<Enchantment> INFINITY = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("infinity"));

    private Enchantments() {}
}
