/*
 * Runs when FishingHook.retrieve returns and may replace the int it returns with the value of
 * Rules.firmLineWear. That value is computed from the original result, the Firm Line level on the
 * rod, a float drawn from the hook's level random, and the preset-adjusted chance and strength.
 * Any failed guard leaves the original value unchanged.
 */
package com.zallatec.enchantmentsreforged.platform.forge17.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.forge17.Forge17Enchantments;
import com.zallatec.enchantmentsreforged.platform.forge17.Forge17ServerConfig;

import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FishingHook.class)
abstract class Forge17FishingHookMixin {
    @Inject(method = "retrieve(Lnet/minecraft/world/item/ItemStack;)I", at = @At("RETURN"), cancellable = true)
    private void enchantmentsreforged$reduceHookedEntityWear(ItemStack rod, CallbackInfoReturnable<Integer> info) {
        // The double cast through Object lets the mixin reach the FishingHook instance it is
        // applied to.
        FishingHook hook = (FishingHook) (Object) this;
        // Results of zero or less, a null from m_37170_ or m_37168_, a true f_46443_ flag, or a
        // disabled FIRM_LINE switch all keep vanilla's value.
        if (hook.f_19853_.f_46443_ || hook.m_37170_() == null || info.getReturnValue() <= 0
                || !Forge17ServerConfig.enabled(Definition.FIRM_LINE) || hook.m_37168_() == null) return;
        int level = EnchantmentHelper.m_44843_(Forge17Enchantments.ALL.get(Definition.FIRM_LINE).get(), rod);
        // No level > 0 check comes first, so Rules.firmLineWear also receives a level of 0.
        info.setReturnValue(Rules.firmLineWear(info.getReturnValue(), level, hook.f_19853_.f_46441_.nextFloat(),
                Forge17ServerConfig.chance(), Forge17ServerConfig.strength()));
    }
}
