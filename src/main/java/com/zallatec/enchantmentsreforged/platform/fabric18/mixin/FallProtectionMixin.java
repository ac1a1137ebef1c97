/*
 * Scales incoming damage for class_3222 entities at the head of damage, before the rest of that
 * method sees the amount. Damage from source field_5843 is cut by the best cushioning level across
 * four equipped slots. Damage from field_5868 taken while method_6128 is true is cut by
 * soft_landing on the field_6174 slot alone. Any other source or entity keeps its amount.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;

import net.minecraft.class_1282;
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
abstract class FallProtectionMixin {
    @ModifyVariable(method = "damage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float enchantmentsreforged$cushioning(float amount, class_1282 source) {
        if (!((Object) this instanceof class_3222 player)) {
            return amount;
        }
        // Sources are compared by identity, so only those exact instances match.
        if (source == class_1282.field_5843) {
            int level = armorLevel(player, "cushioning");
            if (level > 0) {
                // The level is passed to Rules.reduceDamage along with the constants 0.12, 0.35
                // and 1.0.
                amount = Rules.reduceDamage(amount, level, 0.12, 0.35, 1.0);
            }
        } else if (source == class_1282.field_5868 && player.method_6128()) {
            int level = class_1890.method_8225(class_2378.field_11160.method_10223(
                    new class_2960("enchantmentsreforged", "soft_landing")), player.method_6118(class_1304.field_6174));
            if (level > 0) {
                // Multiplies by one minus Rules.reduction; if that returns 0.24, then 76% of the
                // damage remains.
                amount *= 1.0 - Rules.reduction(level, 0.12, 0.30);
            }
        }
        return amount;
    }

    /**
     * Returns the highest level of the named enchantment across four slots. Pieces are not summed,
     * and 0 means no slot carries it.
     */
    private static int armorLevel(class_3222 player, String id) {
        class_1887 enchantment = class_2378.field_11160.method_10223(
                new class_2960("enchantmentsreforged", id));
        int level = 0;
        for (class_1304 slot : new class_1304[] {
                class_1304.field_6169, class_1304.field_6174,
                class_1304.field_6172, class_1304.field_6166
        }) {
            level = Math.max(level, class_1890.method_8225(enchantment, player.method_6118(slot)));
        }
        return level;
    }
}
