/*
 * Applies Quickdraw to bows by changing the draw tick count that onStoppedUsing feeds into
 * getPullProgress. The argument modifier sees only that int, so the three hooks share state
 * through Fabric20QuickdrawContext.CURRENT. The HEAD hook stores the stack and user, the modifier
 * reads them, and the RETURN hook removes them. All three must bracket the same call.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.platform.fabric20.Fabric20QuickdrawContext;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1753;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1753.class)
abstract class BowItemMixin {
    @Inject(method = "onStoppedUsing", at = @At("HEAD"))
    private void set(class_1799 stack, class_1937 world, class_1309 user, int ticks, CallbackInfo ci) {
        // Stored before any vanilla code runs, so the context is present when getPullProgress is
        // reached later in the same call.
        Fabric20QuickdrawContext.CURRENT.set(new Fabric20QuickdrawContext.Use(stack, user));
    }

    @Inject(method = "onStoppedUsing", at = @At("RETURN"))
    private void clear(class_1799 stack, class_1937 world, class_1309 user, int ticks, CallbackInfo ci) {
        // Removing the context at return keeps this stack and user from being read by a later
        // call.
        Fabric20QuickdrawContext.CURRENT.remove();
    }

    @ModifyArg(method = "onStoppedUsing", at = @At(value = "INVOKE", target = "Lnet/minecraft/item/BowItem;getPullProgress(I)F"), index = 0)
    private int enchantmentsreforged$quickdraw(int drawTicks) {
        Fabric20QuickdrawContext.Use use = Fabric20QuickdrawContext.CURRENT.get();
        // With no stored context or a user that is not class_1657, the vanilla tick count is left
        // untouched.
        if (use == null || !(use.user instanceof class_1657)) {
            return drawTicks;
        }
        // Unlike the other hooks, this looks the enchantment up by id in the static registry
        // class_7923.field_41176 rather than the world's dynamic registry.
        class_1887 enchantment = class_7923.field_41176.method_10223(new class_2960("enchantmentsreforged", "quickdraw"));
        int level = class_1890.method_8225(enchantment, use.stack);
        // Only a positive level reaches Rules.quickdrawCharge, which gets the original ticks, the
        // level and a multiplier of 1.0.
        return level <= 0 ? drawTicks : Rules.quickdrawCharge(drawTicks, level, 1.0D);
    }
}
