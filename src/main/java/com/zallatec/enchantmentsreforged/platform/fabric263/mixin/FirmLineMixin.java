/*
 * Adjusts the value FishingHook.retrieve returns when a server-side hook is reeled in with an
 * entity on it and the rod carries firm_line. The handler runs at every return of retrieve and
 * reads the enchantment level from the rod given to retrieve. It then passes the original value,
 * that level and a random float to Rules.firmLineWear, and that result becomes the return value.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FishingHook.class)
abstract class FirmLineMixin {
    /**
     * Key looked up on each call; if nothing is registered under it, the level falls back to 0 and
     * retrieve's result is kept.
     */
    private static final ResourceKey<Enchantment> FIRM_LINE = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "firm_line"));

    @Inject(method = "retrieve(Lnet/minecraft/world/item/ItemStack;)I", at = @At("RETURN"), cancellable = true)
    private void enchantmentsreforged$reduceHookedEntityWear(ItemStack rod, CallbackInfoReturnable<Integer> result) {
        FishingHook hook = (FishingHook)(Object)this;
        // Leaves the result untouched on the client, when nothing is hooked, when retrieve
        // returned zero or less, or when the owner is not a server player.
        if (hook.level().isClientSide() || hook.getHookedIn() == null || result.getReturnValue() <= 0 || !(hook.getPlayerOwner() instanceof ServerPlayer player)) return;
        int level = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(FIRM_LINE)
                .map(enchantment -> EnchantmentHelper.getItemEnchantmentLevel(enchantment, rod)).orElse(0);
        // The random float comes from the hook's own random source and lies in [0, 1).
        if (level > 0) result.setReturnValue(Rules.firmLineWear(result.getReturnValue(), level, hook.getRandom().nextFloat()));
    }
}
