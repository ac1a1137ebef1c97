/*
 * Changes how long a player's bow draw counts. A Mixin on class_1753 rewrites the first argument
 * that onStoppedUsing passes to getPullProgress. When the stack carries the enchantment registered
 * as enchantmentsreforged:quickdraw, the draw ticks are replaced with the result of
 * Rules.quickdrawCharge.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18;

import com.zallatec.enchantmentsreforged.core.Rules;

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
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(class_1753.class)
abstract class BowItemMixin {
    @ModifyArg(method = "onStoppedUsing", at = @At(value = "INVOKE", target = "Lnet/minecraft/item/BowItem;getPullProgress(I)F"), index = 0)
    private int enchantmentsreforged$quickdraw(int drawTicks, class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {
        // Only players are affected; any other user keeps the unchanged tick count.
        if (!(user instanceof class_1657)) return drawTicks;
        class_1887 quickdraw = class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", "quickdraw"));
        int level = class_1890.method_8225(quickdraw, stack);
        // A level of 0 means the stack lacks the enchantment, so the ticks pass through untouched.
        return level > 0 ? Rules.quickdrawCharge(drawTicks, level, 1.0) : drawTicks;
    }
}
