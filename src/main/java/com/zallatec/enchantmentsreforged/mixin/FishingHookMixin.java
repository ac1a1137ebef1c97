/*
 * Reduces fishing rod wear when a rod with Firm Line reels in a hooked entity. The hook runs at
 * each return of FishingHook.retrieve, whose integer result this code treats as the rod's wear. On
 * the server, it acts only when an entity is hooked, the wear is positive, an owning player exists
 * and the enchantment is enabled. It then replaces that result with Rules.firmLineWear, computed
 * from the original wear, the rod's enchantment level, a random float and the configured chance
 * and strength.
 */
package com.zallatec.enchantmentsreforged.mixin;

import com.zallatec.enchantmentsreforged.config.ServerConfig;
import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FishingHook.class)
abstract class FishingHookMixin {
    @Inject(method = "retrieve", at = @At("RETURN"), cancellable = true)
    private void enchantmentsreforged$reduceHookedEntityWear(ItemStack rod, CallbackInfoReturnable<Integer> callback) {
        var hook = (FishingHook) (Object) this;
        // On the client, with nothing hooked, or with zero wear, the vanilla result stands.
        if (hook.level().isClientSide || hook.getHookedIn() == null || callback.getReturnValue() <= 0) return;
        var owner = hook.getPlayerOwner();
        if (owner == null || !ServerConfig.enabled(Definition.FIRM_LINE)) return;
        var key = ResourceKey.create(Registries.ENCHANTMENT,
                ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", Definition.FIRM_LINE.id()));
        // The level falls back to 0 when the enchantment key is absent from the world's registry.
        int level = owner.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key)
                .map(holder -> rod.getEnchantmentLevel(holder)).orElse(0);
        // A fresh float from the hook's own random source is drawn on each retrieve, so the
        // outcome can differ between catches.
        callback.setReturnValue(Rules.firmLineWear(callback.getReturnValue(), level,
                hook.getRandom().nextFloat(), ServerConfig.chance(), ServerConfig.strength()));
    }
}
