/*
 * Raises the luck a FishingHook is built with, before the constructor body runs, when a
 * server-side player holds a fishing rod. The rod is taken from the main hand, else the off hand.
 * Its deepwater_bait and treasure_seeker levels add capped bonuses to the luck the caller passed
 * in.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263.mixin;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(FishingHook.class)
abstract class FishingLuckMixin {
    private static final ResourceKey<Enchantment> DEEPWATER_BAIT = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "deepwater_bait"));
    private static final ResourceKey<Enchantment> TREASURE_SEEKER = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "treasure_seeker"));

    /**
     * argsOnly with ordinal 0 selects the first int constructor argument, which the returned value
     * replaces; the Player argument is captured alongside it.
     */
    @ModifyVariable(method = "<init>(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/level/Level;II)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static int enchantmentsreforged$addFishingLuck(int vanillaLuck, Player angler) {
        // Non-server players keep the passed luck unchanged.
        if (!(angler instanceof ServerPlayer)) return vanillaLuck;
        ItemStack rod = angler.getMainHandItem();
        if (!(rod.getItem() instanceof FishingRodItem)) {
            rod = angler.getOffhandItem();
        }
        if (!(rod.getItem() instanceof FishingRodItem)) return vanillaLuck;
        // Effectively final copy of rod, needed because rod is reassigned above and the lambdas
        // below capture it.
        ItemStack fishingRod = rod;
        Registry<Enchantment> registry = angler.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // An enchantment missing from the registry counts as level 0.
        int deepwater = registry.get(DEEPWATER_BAIT).map(enchantment -> EnchantmentHelper.getItemEnchantmentLevel(enchantment, fishingRod)).orElse(0);
        int treasure = registry.get(TREASURE_SEEKER).map(enchantment -> EnchantmentHelper.getItemEnchantmentLevel(enchantment, fishingRod)).orElse(0);
        int bonus = 0;
        // The deep-ocean biome check uses the angler's block position, not the hook's. Example:
        // deepwater 5 and treasure 1 in a deep ocean give min(3,5)+min(2,1)=4, so a passed luck of
        // 1 becomes 5.
        if (deepwater > 0 && angler.level().getBiome(angler.blockPosition()).is(BiomeTags.IS_DEEP_OCEAN)) bonus += Math.min(3, deepwater);
        if (treasure > 0) bonus += Math.min(2, treasure);
        return vanillaLuck + bonus;
    }
}
