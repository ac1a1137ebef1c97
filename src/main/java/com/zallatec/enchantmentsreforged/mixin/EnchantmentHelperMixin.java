/*
 * Lets Endurance cut the wear left after the game's own durability calculation. The hook runs when
 * processDurabilityChange returns and hands EnduranceState.reduce the level, the stack and the
 * returned wear. Its result replaces the method's return value.
 */
package com.zallatec.enchantmentsreforged.mixin;

import com.zallatec.enchantmentsreforged.platform.neoforge.EnduranceState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnchantmentHelper.class)
abstract class EnchantmentHelperMixin {
    /**
     * At RETURN the wear left after the game's own enchantments (Unbreaking) is known; Endurance cuts it further.
     */
    @Inject(method = "processDurabilityChange", at = @At("RETURN"), cancellable = true)
    private static void enchantmentsreforged$endurance(ServerLevel level, ItemStack stack, int damage, CallbackInfoReturnable<Integer> callback) {
        // reduce receives the wear after Unbreaking, not the raw damage, so the two reductions
        // compound; setReturnValue needs cancellable = true on the injection.
        callback.setReturnValue(EnduranceState.reduce(level, stack, callback.getReturnValue()));
    }
}
