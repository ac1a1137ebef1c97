/*
 * Lets the quickdraw enchantment change the draw-tick count that class_1753's onStoppedUsing
 * passes to getPullProgress. A ModifyArg handler sees only that int, so set() stores the stack and
 * user in Fabric19QuickdrawContext.CURRENT at HEAD, the handler reads them mid-method, and clear()
 * removes them at RETURN. The stored value therefore covers a single onStoppedUsing call.
 */
package com.zallatec.enchantmentsreforged.platform.fabric19.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.platform.fabric19.Fabric19QuickdrawContext;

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
        Fabric19QuickdrawContext.CURRENT.set(new Fabric19QuickdrawContext.Use(stack, user));
    }

    @Inject(method = "onStoppedUsing", at = @At("RETURN"))
    private void clear(class_1799 stack, class_1937 world, class_1309 user, int ticks, CallbackInfo ci) {
        Fabric19QuickdrawContext.CURRENT.remove();
    }

    @ModifyArg(
            method = "onStoppedUsing",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/item/BowItem;getPullProgress(I)F"),
            index = 0)
    private int enchantmentsreforged$quickdraw(int drawTicks) {
        // With no stored context, or a user that is not a class_1657, the draw ticks pass through
        // unchanged and vanilla pull progress results.
        Fabric19QuickdrawContext.Use use = Fabric19QuickdrawContext.CURRENT.get();
        if (use == null || !(use.user instanceof class_1657)) {
            return drawTicks;
        }
        class_1887 enchantment = class_7923.field_41176.method_10223(new class_2960("enchantmentsreforged",
                "quickdraw"));
        // The level comes from the stack captured at HEAD. At level 0 the original ticks are kept;
        // otherwise Rules.quickdrawCharge computes the replacement with a multiplier of 1.0.
        int level = class_1890.method_8225(enchantment, use.stack);
        return level <= 0 ? drawTicks : Rules.quickdrawCharge(drawTicks, level, 1.0);
    }
}
