/*
 * Lets the quickdraw enchantment change the draw ticks that a bow passes into getPullProgress. At
 * its head, onStoppedUsing stores its stack and user in Fabric17QuickdrawContext.CURRENT, and it
 * removes them on return. The argument modifier in between reads that pair, because it only
 * receives the int argument and has no other way to reach the stack or user.
 */
package com.zallatec.enchantmentsreforged.platform.fabric17.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.platform.fabric17.Fabric17QuickdrawContext;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1753;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1753.class)
abstract class BowItemMixin {
    @Inject(method = "onStoppedUsing", at = @At("HEAD"))
    private void enchantmentsreforged$setContext(
            class_1799 stack,
            class_1937 world,
            class_1309 user,
            int remainingUseTicks,
            CallbackInfo ci) {
        Fabric17QuickdrawContext.CURRENT.set(new Fabric17QuickdrawContext.Use(stack, user));
    }

    @Inject(method = "onStoppedUsing", at = @At("RETURN"))
    private void enchantmentsreforged$clearContext(
            class_1799 stack,
            class_1937 world,
            class_1309 user,
            int remainingUseTicks,
            CallbackInfo ci) {
        // Clearing the entry keeps this call's stack and user from being seen after onStoppedUsing
        // has returned.
        Fabric17QuickdrawContext.CURRENT.remove();
    }

    @ModifyArg(
            method = "onStoppedUsing",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/item/BowItem;getPullProgress(I)F"),
            index = 0)
    private int enchantmentsreforged$quickdraw(int drawTicks) {
        Fabric17QuickdrawContext.Use use = Fabric17QuickdrawContext.CURRENT.get();
        // If there is no stored use, or the user is not a class_1657, the draw ticks are left
        // unchanged.
        if (use == null || !(use.user instanceof class_1657)) {
            return drawTicks;
        }
        class_1887 enchantment = class_2378.field_11160.method_10223(
                new class_2960("enchantmentsreforged", "quickdraw"));
        int level = class_1890.method_8225(enchantment, use.stack);
        // With no quickdraw level the vanilla value passes through. Otherwise
        // Rules.quickdrawCharge receives the draw ticks, the level and a fixed third argument of
        // 1.0.
        return level > 0 ? Rules.quickdrawCharge(drawTicks, level, 1.0) : drawTicks;
    }
}
