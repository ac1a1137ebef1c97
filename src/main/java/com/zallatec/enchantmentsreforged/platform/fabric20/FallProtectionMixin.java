/*
 * Reduces damage to a class_3222 by rewriting the amount argument at the head of class_1309's
 * damage method. Sources of type class_8111.field_42346 are cut by the highest cushioning level on
 * any armor slot. Sources of type field_42345 taken while method_6128 holds are cut by
 * soft_landing on the field_6174 slot. Both enchantments are looked up through the world's
 * method_30349 registries rather than class_7923.field_41176.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

import com.zallatec.enchantmentsreforged.core.Rules;

import java.util.Optional;

import net.minecraft.class_1282;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8111;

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
        // The two branches are exclusive: a source matching field_42346 never reaches the
        // soft_landing check.
        if (source.method_49708(class_8111.field_42346)) {
            int level = armorLevel(player, "cushioning");
            if (level > 0) {
                return Rules.reduceDamage(amount, level, 0.12, 0.35, 1.0);
            }
        } else if (source.method_49708(class_8111.field_42345) && player.method_6128()) {
            // Because of orElseThrow, a missing soft_landing entry raises NoSuchElementException
            // here, whereas armorLevel returns 0 in the same case.
            int level = class_1890.method_8225(
                    (class_1887) ((class_6880.class_6883<class_1887>) player.method_37908()
                            .method_30349().method_30530(class_7924.field_41265).method_40264(
                                    class_5321.method_29179(class_7924.field_41265,
                                            new class_2960("enchantmentsreforged", "soft_landing")))
                            .orElseThrow()).comp_349(), player.method_6118(class_1304.field_6174));
            if (level > 0) {
                // The amount is scaled by one minus Rules.reduction; for instance, a reduction of
                // 0.3 turns 10.0 into 7.0.
                return (float) (amount * (1.0 - Rules.reduction(level, 0.12, 0.3)));
            }
        }
        return amount;
    }

    private static int armorLevel(class_3222 player, String id) {
        class_2378<class_1887> registry = player.method_37908().method_30349()
                .method_30530(class_7924.field_41265);
        Optional<class_6880.class_6883<class_1887>> entry = registry.method_40264(
                class_5321.method_29179(class_7924.field_41265,
                        new class_2960("enchantmentsreforged", id)));
        // An unregistered id gives level 0, so the enchantment then has no effect instead of
        // failing.
        if (entry.isEmpty()) {
            return 0;
        }
        int level = 0;
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174,
                class_1304.field_6172, class_1304.field_6166}) {
            level = Math.max(level, class_1890.method_8225(entry.get().comp_349(), player.method_6118(slot)));
        }
        return level;
    }
}
