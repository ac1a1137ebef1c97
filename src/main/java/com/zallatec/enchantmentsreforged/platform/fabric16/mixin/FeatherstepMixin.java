/*
 * Randomly silences a class_1657's step sound according to the Featherstep level on the item in
 * slot class_1304.field_6166. It does this by cancelling playStepSound at its head, so no part of
 * the original sound code runs for that step.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies Featherstep at the start of a player's step sound, possibly silencing it. */
@Mixin(class_1297.class)
abstract class FeatherstepMixin
{
    @Inject(method = "playStepSound(Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/BlockState;)V",
        at = @At("HEAD"),
        cancellable = true)
    private void enchantmentsreforged$featherstep(class_2338 pos, class_2680 state, CallbackInfo callback)
    {
        // The mixin targets every class_1297, so any entity that is not a class_1657 returns at
        // once and keeps its normal step sound.
        if (!((Object) this instanceof class_1657 player)) return;
        class_1887 enchantment = class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", Definition.FEATHERSTEP.id()));
        // Featherstep is looked up by its id in the enchantmentsreforged namespace on each step.
        // An item without it gives level 0.
        int level = class_1890.method_8225(enchantment, player.method_6118(class_1304.field_6166));
        // Each step rolls on its own, and a random float below Rules.featherstepChance(level, 1.0,
        // 1.0) cancels that sound. The level check comes first, so unenchanted gear never draws a
        // random number.
        if (level > 0 && player.method_6051().nextFloat() < Rules.featherstepChance(level, 1.0, 1.0))
        {
            callback.cancel();
        }
    }
}
