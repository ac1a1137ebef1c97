/*
 * Adjusts the value FishingHook.retrieve returns for a rod. When Firm Line is enabled in the
 * server config, it replaces that value with Rules.firmLineWear, which takes the rod's Firm Line
 * level, a random float from the hook's m_9236_() source, and the configured chance and strength.
 */
package com.zallatec.enchantmentsreforged.platform.forge.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.forge.ForgeEnchantments;
import com.zallatec.enchantmentsreforged.platform.forge.ForgeServerConfig;

import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FishingHook.class)
abstract class ForgeFishingHookMixin {
    @Inject(method = "retrieve(Lnet/minecraft/world/item/ItemStack;)I", at = @At("RETURN"), cancellable = true)
    private void enchantmentsreforged$reduceHookedEntityWear(ItemStack rod, CallbackInfoReturnable<Integer> result) {
        FishingHook hook = (FishingHook) (Object) this;
        // Bails out in several cases, keeping the original result: m_9236_().f_46443_ is set,
        // m_37170_() or m_37168_() is null, the returned value is zero or negative, or the config
        // disables Firm Line.
        if (hook.m_9236_().f_46443_ || hook.m_37170_() == null || result.getReturnValue() <= 0 || !ForgeServerConfig.enabled(Definition.FIRM_LINE) || hook.m_37168_() == null) {
            return;
        }
        int level = EnchantmentHelper.m_44843_(ForgeEnchantments.ALL.get(Definition.FIRM_LINE).get(), rod);
        result.setReturnValue(Rules.firmLineWear(result.getReturnValue(), level, hook.m_9236_().m_213780_().m_188501_(), ForgeServerConfig.chance(), ForgeServerConfig.strength()));
    }
}
