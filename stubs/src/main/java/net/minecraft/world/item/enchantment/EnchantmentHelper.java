// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper. The stand-in's items carry
// no durability effects of their own, so the wear passes through unchanged.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantmentLevel(enchantment);
    }

    public static int processDurabilityChange(ServerLevel level, ItemStack stack, int damage) {
        return damage;
    }
}
