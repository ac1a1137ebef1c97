/*
 * Reduces the knockback strength taken by class_3222 entities according to the highest Steadfast
 * level across four equipment slots. The strength argument is replaced at the head of
 * takeKnockback before vanilla uses it. Other entities, and worlds lacking the registered
 * enchantment, keep the unchanged value.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20.mixin;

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
        // The key is resolved against the world's registry on every call. A missing entry returns
        // the original strength.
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
            // Only the strongest piece counts; levels on several slots are not added together.
            level = Math.max(level, class_1890.method_8225(entry.get().comp_349(), player.method_6118(slot)));
        }
        // The level is held at 3 and multiplied by 0.10. At level 1, a strength of 0.5 becomes 0.5
        // × 0.9 = 0.45. At level 3 or above, the cut is 30%.
        return strength * (1.0D - Math.min(0.35, Math.min(level, 3) * 0.10));
    }
}
