/*
 * After a class_1536's use(ItemStack) returns, replaces a positive result for a class_3222's rod
 * carrying "firm_line". The new value comes from Rules.firmLineWear, given the old value, the
 * level and a random float.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;

import net.minecraft.class_1536;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1536.class)
abstract class FirmLineMixin {@Inject(method = "use(Lnet/minecraft/item/ItemStack;)I", at = @At("RETURN"), cancellable = true)
    private void enchantmentsreforged$reduceHookedEntityWear(class_1799 rod, CallbackInfoReturnable<Integer> result) {
        class_1536 hook = (class_1536) (Object) this;
        // Skips the client side (field_9236), hooks whose method_26957 is null, results of 0 or
        // less, and owners that are not a class_3222.
        if (hook.method_37908().field_9236 || hook.method_26957() == null || result.getReturnValue() <= 0 || !(hook.method_6947() instanceof class_3222 player)) return;
        int level = player.method_37908().method_30349().method_30530(class_7924.field_41265)
            .method_55841(class_2960.method_60655("enchantmentsreforged", "firm_line"))
            .map(enchantment -> class_1890.method_8225(enchantment, rod)).orElse(0);
        // The random float is drawn only when the level is positive, so other cases use no
        // randomness.
        if (level > 0) result.setReturnValue(Rules.firmLineWear(result.getReturnValue(), level, player.method_59922().method_43057())); }
}
