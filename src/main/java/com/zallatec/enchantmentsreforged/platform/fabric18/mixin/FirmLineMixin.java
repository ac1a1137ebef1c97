/*
 * Rewrites the int that class_1536's use(ItemStack) returns, passing it through Rules.firmLineWear
 * when the rod carries firm_line and the guards allow it.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;

import net.minecraft.class_1536;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1536.class)
abstract class FirmLineMixin {
    @Inject(method = "use(Lnet/minecraft/item/ItemStack;)I", at = @At("RETURN"), cancellable = true)
    private void enchantmentsreforged$reduceHookedEntityWear(class_1799 rod, CallbackInfoReturnable<Integer> result) {
        class_1536 hook = (class_1536) (Object) this;
        // Leaves the result alone when the world's field_9236 is set, when method_26957 is null,
        // when the result is zero or less, or when method_6947 is not a class_3222.
        if (hook.method_37908().field_9236 || hook.method_26957() == null || result.getReturnValue() <= 0 ||
                !(hook.method_6947() instanceof class_3222 player)) {
            return;
        }
        int level = class_1890.method_8225(class_2378.field_11160.method_10223(
                new class_2960("enchantmentsreforged", "firm_line")), rod);
        if (level > 0) {
            // Runs at RETURN, so it sees the value vanilla computed. firmLineWear gets that value,
            // the level and one random float drawn from the player.
            result.setReturnValue(Rules.firmLineWear(result.getReturnValue(), level, player.method_6051().nextFloat()));
        }
    }
}
