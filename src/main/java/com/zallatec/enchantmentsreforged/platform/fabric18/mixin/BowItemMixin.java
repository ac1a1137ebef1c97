/*
 * Lets the quickdraw enchantment change the tick count passed to getPullProgress inside
 * onStoppedUsing. The ModifyArg hook receives only that int, so the HEAD hook stores the stack and
 * user in Fabric18QuickdrawContext.CURRENT for it to read. The RETURN hook then removes the stored
 * use. All three hooks act within one onStoppedUsing call, in the order set, read, clear.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.platform.fabric18.Fabric18QuickdrawContext;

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
    // Remembers the bow and shooter so the draw-time hook below can read them
    @Inject(method = "onStoppedUsing", at = @At("HEAD"))
    private void enchantmentsreforged$setContext(class_1799 stack, class_1937 world, class_1309 user,
                                                 int remainingUseTicks, CallbackInfo ci) {
        Fabric18QuickdrawContext.CURRENT.set(new Fabric18QuickdrawContext.Use(stack, user));
    }

    @Inject(method = "onStoppedUsing", at = @At("RETURN"))
    private void enchantmentsreforged$clearContext(class_1799 stack, class_1937 world, class_1309 user,
                                                   int remainingUseTicks, CallbackInfo ci) {
        // Clearing here means a getPullProgress call outside onStoppedUsing finds null and keeps
        // the vanilla tick count.
        Fabric18QuickdrawContext.CURRENT.remove();
    }

    @ModifyArg(method = "onStoppedUsing",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/item/BowItem;getPullProgress(I)F"), index = 0)
    private int enchantmentsreforged$quickdraw(int drawTicks) {
        Fabric18QuickdrawContext.Use use = Fabric18QuickdrawContext.CURRENT.get();
        // Returns the ticks unchanged when no context is stored or the user is not a class_1657,
        // so only those users get quickdraw.
        if (use == null || !(use.user instanceof class_1657)) {
            return drawTicks;
        }
        int level = class_1890.method_8225(class_2378.field_11160.method_10223(
                new class_2960("enchantmentsreforged", "quickdraw")), use.stack);
        // Rules.quickdrawCharge receives the original ticks, the level and a 1.0 multiplier. With
        // no quickdraw on the stack, the vanilla count passes through.
        return level > 0 ? Rules.quickdrawCharge(drawTicks, level, 1.0) : drawTicks;
    }
}
