/*
 * Reduces knockback for class_3222 entities with the enchantmentsreforged:steadfast enchantment.
 * It rewrites the first double argument of takeKnockback before the method runs. It finds the
 * enchantment through the world's registry and takes the highest level across four equipment
 * slots. It then scales the strength down by that level.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211.mixin;

import java.util.Optional;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1309.class)
abstract class SteadfastMixin {
    /**
     * Running at HEAD means the scaled value replaces the parameter before any of the method body
     * reads it.
     */
    @ModifyVariable(method = "takeKnockback(DDD)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private double enchantmentsreforged$reduceKnockback(double strength) {
        if ((Object) this instanceof class_3222 player) {
            Optional<class_6880.class_6883<class_1887>> entry = player.method_37908().method_30349().method_30530(class_7924.field_41265)
                .method_55841(class_2960.method_60655("enchantmentsreforged", "steadfast"));
            // An empty lookup, such as when no entry with that id is registered, leaves knockback
            // unchanged.
            if (entry.isEmpty()) return strength;
            int lvl = 0;
            // highest level across the four armor slots
            for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
                // Taking the max instead of summing means pieces at levels 1 and 2 count as level
                // 2. Level 2 then yields strength times 0.8, and level 5 is clamped to 3, yielding
                // 0.7.
                lvl = Math.max(lvl, class_1890.method_8225(entry.get(), player.method_6118(slot)));
            }
            // 10% less knockback per level, counting at most three levels
            return strength * (1.0 - Math.min(0.35, 0.10 * Math.min(lvl, 3)));
        }
        // Entities that are not class_3222 keep the original strength.
        return strength;
    }
}
