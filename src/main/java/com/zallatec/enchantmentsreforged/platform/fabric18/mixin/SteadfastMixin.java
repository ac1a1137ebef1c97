/*
 * Scales the first double argument of takeKnockback for class_3222 entities by the best steadfast
 * level over four slots, leaving other entities unchanged.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18.mixin;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1309.class)
abstract class SteadfastMixin {
    @ModifyVariable(method = "takeKnockback(DDD)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private double enchantmentsreforged$reduceKnockback(double strength) {
        if (!((Object) this instanceof class_3222 player)) {
            return strength;
        }
        class_1887 enchantment = class_2378.field_11160.method_10223(
                new class_2960("enchantmentsreforged", "steadfast"));
        int level = 0;
        for (class_1304 slot : new class_1304[] {
                class_1304.field_6169, class_1304.field_6174,
                class_1304.field_6172, class_1304.field_6166
        }) {
            // The highest level wins; pieces do not add.
            level = Math.max(level, class_1890.method_8225(enchantment, player.method_6118(slot)));
        }
        // The level is capped at 3 before multiplying by 0.1, giving cuts of 10%, 20% or 30%.
        // Level 0 keeps the factor at 1, and strength 1.0 at level 2 becomes 0.8.
        return strength * (1.0 - Math.min(0.35, 0.1 * Math.min(level, 3)));
    }
}
