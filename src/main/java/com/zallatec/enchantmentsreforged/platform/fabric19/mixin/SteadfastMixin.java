/*
 * Scales the first double argument of class_1309's takeKnockback at its head for class_3222
 * instances, using the highest steadfast level among the four listed slots. Other entities, and
 * worlds without a steadfast registry entry, keep the original strength.
 */
package com.zallatec.enchantmentsreforged.platform.fabric19.mixin;

import java.util.Optional;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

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
        Optional<class_6880.class_6883<class_1887>> entry = player.method_14220().method_30349()
                .method_30530(class_7924.field_41265).method_40264(class_5321.method_29179(class_7924.field_41265,
                        new class_2960("enchantmentsreforged", "steadfast")));
        if (entry.isEmpty()) {
            return strength;
        }
        int level = 0;
        // Takes the maximum across the slots, so several pieces do not add up.
        for (class_1304 slot : new class_1304[]{ class_1304.field_6169, class_1304.field_6174,
                class_1304.field_6172, class_1304.field_6166 }) {
            level = Math.max(level, class_1890.method_8225(entry.get().comp_349(), player.method_6118(slot)));
        }
        // The level is capped at 3. Level 0 keeps the strength, level 1 multiplies it by 0.9,
        // level 2 by 0.8, and level 3 or more by 0.7.
        return strength * (1 - Math.min(0.35, 0.1 * Math.min(level, 3)));
    }
}
