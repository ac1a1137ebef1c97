/*
 * Changes the draw time a bow release is judged by, through the tick count passed to
 * getPullProgress inside onStoppedUsing. The head injection stores the stack and user in
 * Fabric16QuickdrawContext.CURRENT. The argument modifier reads that entry during the same call,
 * and the return injection removes it, so the stored use covers only one release.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.fabric16.Fabric16QuickdrawContext;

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

/** Applies Quickdraw only to the charge used at the moment the player releases the bow. */
@Mixin(class_1753.class)
abstract class BowItemMixin
{
    @Inject(method = "onStoppedUsing", at = @At("HEAD"))
    private void enchantmentsreforged$quickdrawContext(class_1799 stack, class_1937 world, class_1309 user,
            int remainingUseTicks, CallbackInfo ci)
    {
        Fabric16QuickdrawContext.CURRENT.set(new Fabric16QuickdrawContext.Use(stack, user));
    }

    /**
     * RETURN injections run before each return of onStoppedUsing, early returns included, so the
     * stored use is removed on every normal exit.
     */
    @Inject(method = "onStoppedUsing", at = @At("RETURN"))
    private void enchantmentsreforged$clearQuickdrawContext(class_1799 stack, class_1937 world, class_1309 user,
            int remainingUseTicks, CallbackInfo ci)
    {
        Fabric16QuickdrawContext.CURRENT.remove();
    }

    @ModifyArg(method = "onStoppedUsing",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/item/BowItem;getPullProgress(I)F"),
        index = 0)
    private int enchantmentsreforged$quickdraw(int drawTicks)
    {
        Fabric16QuickdrawContext.Use use = Fabric16QuickdrawContext.CURRENT.get();
        // The charge is only changed while a use is stored and its user is a class_1657; in every
        // other case the original tick count passes through.
        if (use == null || !(use.user instanceof class_1657))
        {
            return drawTicks;
        }
        // Quickdraw is looked up by its id in the enchantmentsreforged namespace on each release.
        class_1887 enchantment = class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", Definition.QUICKDRAW.id()));
        int level = class_1890.method_8225(enchantment, use.stack);
        // A level of 0 means the stack lacks the enchantment, so the ticks stay as they were. Any
        // positive level lets Rules.quickdrawCharge compute the new count from the ticks and
        // level, with 1.0 as its third argument.
        return level > 0 ? Rules.quickdrawCharge(drawTicks, level, 1.0) : drawTicks;
    }
}
