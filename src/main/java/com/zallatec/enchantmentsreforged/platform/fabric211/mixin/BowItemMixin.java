/*
 * Changes the tick count a bow passes to getPullProgress inside onStoppedUsing when a class_1657
 * uses a stack with "quickdraw". The HEAD injection stores the stack and user in a thread-local.
 * The argument modifier then reads that value, and the RETURN injection removes it. This way the
 * modifier only sees data from the enclosing call.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.platform.fabric211.Fabric211QuickdrawContext;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1753;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * setContext records the stack and user before any of onStoppedUsing runs, since the argument hook
 * has no access to them.
 */
@Mixin(class_1753.class)
abstract class BowItemMixin {@Inject(method = "onStoppedUsing", at = @At("HEAD")) private void enchantmentsreforged$setContext(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks, CallbackInfo ci) {Fabric211QuickdrawContext.CURRENT.set(new Fabric211QuickdrawContext.Use(stack, user));}
    /**
     * Removes the value at return so a later call on the same thread does not read this stack.
     */
    @Inject(method = "onStoppedUsing", at = @At("RETURN")) private void enchantmentsreforged$clearContext(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks, CallbackInfo ci) { Fabric211QuickdrawContext.CURRENT.remove(); }
    @ModifyArg(method = "onStoppedUsing", at = @At(value = "INVOKE", target = "Lnet/minecraft/item/BowItem;getPullProgress(I)F"), index = 0)
    private int enchantmentsreforged$quickdraw(int drawTicks) {
        Fabric211QuickdrawContext.Use use = Fabric211QuickdrawContext.CURRENT.get();
        // Without a stored use, or for a user that is not a class_1657, the ticks pass through
        // unchanged.
        if (use == null || !(use.user instanceof class_1657)) {
                return drawTicks;
            }
        int level = use.user.method_37908().method_30349().method_30530(class_7924.field_41265)
            .method_55841(class_2960.method_60655("enchantmentsreforged", "quickdraw"))
            .map(enchantment -> class_1890.method_8225(enchantment, use.stack)).orElse(0);
        // Rules.quickdrawCharge receives the real draw ticks, the level and a multiplier of 1.0.
        // Its result replaces only the argument to getPullProgress.
        return level > 0 ? Rules.quickdrawCharge(drawTicks, level, 1.0) : drawTicks;
    }
}
