/*
 * Scales down the knockback strength an entity receives by the highest Steadfast level on four
 * equipment slots. The strength argument is replaced at the head of takeKnockback, so vanilla
 * applies the reduced value. Entities that are not class_3222 keep the original strength, as do
 * worlds without the enchantment registered.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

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
        class_1309 entity = (class_1309) (Object) this;
        if (!(entity instanceof class_3222 player)) {
            return strength;
        }

        Optional<class_6880.class_6883<class_1887>> entry = player.method_37908().method_30349()
                .method_30530(class_7924.field_41265)
                .method_40264(class_5321.method_29179(
                        class_7924.field_41265,
                        new class_2960("enchantmentsreforged", "steadfast")
                ));
        // The enchantment is looked up by key in the world's registry on every call. An absent
        // entry means no reduction rather than an error.
        if (entry.isEmpty()) {
            return strength;
        }

        int level = 0;
        for (class_1304 slot : new class_1304[]{
                class_1304.field_6169,
                class_1304.field_6174,
                class_1304.field_6172,
                class_1304.field_6166
        }) {
            // This keeps the maximum, not the sum, so two pieces at level 2 still count as level
            // 2.
            level = Math.max(level, class_1890.method_8225(entry.get().comp_349(), player.method_6118(slot)));
        }
        // The level is clamped to 3 and scaled by 0.10. Level 2 turns a strength of 0.4 into 0.4 ×
        // 0.8 = 0.32. Level 5 is treated as 3, for a 30% cut.
        return strength * (1.0D - Math.min(0.35, Math.min(level, 3) * 0.10));
    }
}
