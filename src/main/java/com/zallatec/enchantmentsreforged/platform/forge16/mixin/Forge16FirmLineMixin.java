/*
 * Changes the rod damage a fishing bobber reports when it is reeled in. After the vanilla
 * retraction returns, the code reads the Firm Line level on the rod. It then replaces the result
 * with Rules.firmLineWear, given the original value, that level, a random float from the world and
 * two fixed numbers.
 */
package com.zallatec.enchantmentsreforged.platform.forge16.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.forge16.Forge16Enchantments;

import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.FishingBobberEntity;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FishingBobberEntity.class)
abstract class Forge16FirmLineMixin {
    /**
     * The entity the bobber has hooked; when it is null, the hook below leaves the result alone.
     */
    @Shadow private Entity caughtEntity;

    @Inject(method = "handleHookRetraction(Lnet/minecraft/item/ItemStack;)I", at = @At("RETURN"), cancellable = true)
    private void enchantmentsreforged$saveRodWear(ItemStack rod, CallbackInfoReturnable<Integer> result) {
        FishingBobberEntity hook = (FishingBobberEntity) (Object) this;
        // Keeps the vanilla result on the client, when nothing is hooked, when the returned wear
        // is zero or less, or when the owner is not a server player.
        if (hook.field_70170_p.field_72995_K || caughtEntity == null || result.getReturnValue() <= 0 || !(hook.func_234616_v_() instanceof ServerPlayerEntity)) return;
        int level = EnchantmentHelper.func_77506_a(Forge16Enchantments.ALL.get(Definition.FIRM_LINE).get(), rod);
        result.setReturnValue(Rules.firmLineWear(result.getReturnValue(), level, hook.field_70170_p.field_73012_v.nextFloat(), 0.12, 1.0));
    }
}
