/*
 * Raises the first int argument of the class_1536 constructor before the constructor body runs,
 * for a class_3222 holding a class_1787. "treasure_seeker" adds its level, up to 2.
 * "deepwater_bait" adds its level, up to 3, only when the angler's biome is in tag field_36508.
 * Both levels are read from the same rod.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211.mixin;

import net.minecraft.class_1536;
import net.minecraft.class_1657;
import net.minecraft.class_1787;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6908;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1536.class)
abstract class FishingLuckMixin {
    @ModifyVariable(
        method = "<init>(Lnet/minecraft/entity/player/PlayerEntity;Lnet/minecraft/world/World;II)V",
        at = @At("HEAD"), argsOnly = true, ordinal = 0
    )
    private static int enchantmentsreforged$addFishingLuck(int vanillaLuck, class_1657 angler) {
        if (!(angler instanceof class_3222)) {
            return vanillaLuck;
        }
        // The main-hand stack wins; the off hand is checked only when the main hand holds no
        // class_1787.
        class_1799 rod = angler.method_6047();
        if (!(rod.method_7909() instanceof class_1787)) {
            rod = angler.method_6079();
        }
        if (!(rod.method_7909() instanceof class_1787)) {
            return vanillaLuck;
        }
        // Copied into an effectively final local so the lambdas below can capture it.
        class_1799 fishingRod = rod;

        class_2378<class_1887> enchantments = angler.method_37908().method_30349().method_30530(class_7924.field_41265);
        int deepwater = enchantments.method_55841(class_2960.method_60655("enchantmentsreforged", "deepwater_bait"))
                .map(enchantment -> class_1890.method_8225(enchantment, fishingRod)).orElse(0);
        int treasure = enchantments.method_55841(class_2960.method_60655("enchantmentsreforged", "treasure_seeker"))
                .map(enchantment -> class_1890.method_8225(enchantment, fishingRod)).orElse(0);
        // Example: treasure 3 and deepwater 4 in a tagged biome add 2 + 3 = 5 to vanillaLuck;
        // outside the tag they add only 2.
        int bonus = treasure > 0 ? Math.min(2, treasure) : 0;
        if (deepwater > 0 && angler.method_37908().method_23753(angler.method_24515()).method_40220(class_6908.field_36508)) {
            bonus += Math.min(3, deepwater);
        }
        return vanillaLuck + bonus;
    }
}
