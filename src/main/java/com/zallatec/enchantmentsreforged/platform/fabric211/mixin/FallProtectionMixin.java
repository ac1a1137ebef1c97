/*
 * Lowers the incoming amount at the start of damage for a class_3222, based on the source's damage
 * type. For field_42346 sources, the highest "cushioning" level across four armor slots is applied
 * through Rules.reduceDamage. For field_42345 sources, but only while method_6128 is true, the
 * "soft_landing" level on the field_6174 slot is applied through Rules.reduction. Other sources
 * and non-player entities keep their amount.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211.mixin;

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
        if (!((Object) this instanceof class_3222 player)) return amount;
        if (source.method_49708(class_8111.field_42346)) {
            int level = armorLevel(player, "cushioning");
            if (level > 0) amount = Rules.reduceDamage(amount, level, .12, .35, 1D);
        } else if (source.method_49708(class_8111.field_42345) && player.method_6128()) {
        // Unlike armorLevel, this lookup uses orElseThrow, so it throws if soft_landing is not in
        // the registry.
        int level = class_1890.method_8225(player.method_37908().method_30349()
            .method_30530(class_7924.field_41265)
            .method_55841(class_2960.method_60655("enchantmentsreforged", "soft_landing")).orElseThrow(), player.method_6118(class_1304.field_6174));
            // Multiplies by one minus the fraction Rules.reduction returns for parameters 0.12 and
            // 0.30, then narrows the double result back to float.
            if (level > 0) amount = (float) (amount * (1 - Rules.reduction(level, .12, .30)));
        }
        return amount;
    }
    /**
     * Returns 0 when the id is missing from the registry; otherwise it returns the maximum level
     * over the four slots, not their sum.
     */
    private static int armorLevel(class_3222 player, String id) { class_2378<class_1887> registry = player.method_37908().method_30349().method_30530(class_7924.field_41265); Optional<class_6880.class_6883<class_1887>> entry = registry.method_55841(class_2960.method_60655("enchantmentsreforged", id)); if (entry.isEmpty()) return 0; int level = 0; for (class_1304 slot : new class_1304[] {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) level = Math.max(level, class_1890.method_8225(entry.get(), player.method_6118(slot))); return level; }
}
