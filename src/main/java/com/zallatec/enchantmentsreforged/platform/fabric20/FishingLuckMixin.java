/*
 * Raises the first int argument of class_1536's (PlayerEntity, World, int, int) constructor before
 * the body reads it, for a class_3222 angler holding a class_1787. The bonus comes from the rod's
 * treasure_seeker level, capped at 2. It also adds deepwater_bait, capped at 3, when the biome at
 * the angler's block position has tag class_6908.field_36508.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

import net.minecraft.class_1536;
import net.minecraft.class_1657;
import net.minecraft.class_1787;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6908;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1536.class)
abstract class FishingLuckMixin {
    @ModifyVariable(method = "<init>(Lnet/minecraft/entity/player/PlayerEntity;Lnet/minecraft/world/World;II)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int enchantmentsreforged$addFishingLuck(int vanillaLuck, class_1657 angler) {
        if (!(angler instanceof class_3222)) {
            return vanillaLuck;
        }
        // The main-hand stack is used when it is a class_1787, otherwise the off-hand stack; if
        // neither is, the argument passes through unchanged.
        class_1799 rod = angler.method_6047();
        if (!(rod.method_7909() instanceof class_1787)) {
            rod = angler.method_6079();
        }
        if (!(rod.method_7909() instanceof class_1787)) {
            return vanillaLuck;
        }
        // rod is reassigned above, so it isn't effectively final; this copy is what the lambdas
        // below are allowed to capture.
        class_1799 fishingRod = rod;
        class_2378<class_1887> enchantments = angler.method_37908().method_30349()
                .method_30530(class_7924.field_41265);
        int deepwater = enchantments.method_40264(class_5321.method_29179(class_7924.field_41265,
                        new class_2960("enchantmentsreforged", "deepwater_bait")))
                .map(entry -> class_1890.method_8225(entry.comp_349(), fishingRod)).orElse(0);
        int treasure = enchantments.method_40264(class_5321.method_29179(class_7924.field_41265,
                        new class_2960("enchantmentsreforged", "treasure_seeker")))
                .map(entry -> class_1890.method_8225(entry.comp_349(), fishingRod)).orElse(0);
        int bonus = treasure > 0 ? Math.min(2, treasure) : 0;
        if (deepwater > 0 && angler.method_37908().method_23753(angler.method_24515())
                .method_40220(class_6908.field_36508)) {
            // For example, treasure 3 and deepwater 1 in a tagged biome add 2 + 1 = 3; the largest
            // possible bonus is 5.
            bonus += Math.min(3, deepwater);
        }
        return vanillaLuck + bonus;
    }
}
