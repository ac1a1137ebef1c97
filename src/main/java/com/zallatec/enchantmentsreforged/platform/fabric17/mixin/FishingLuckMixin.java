/*
 * Adds enchantment-based luck to the first int argument of the class_1536 constructor that takes a
 * class_1657, a world and two ints, before the constructor body uses it. Only class_3222 anglers
 * get a bonus, and only when they hold a class_1787 in method_6047 or, failing that, in
 * method_6079. treasure_seeker and deepwater_bait on that rod add capped amounts; deepwater_bait
 * counts only in four deep ocean biomes.
 */
package com.zallatec.enchantmentsreforged.platform.fabric17.mixin;

import net.minecraft.class_1536;
import net.minecraft.class_1657;
import net.minecraft.class_1787;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1536.class)
abstract class FishingLuckMixin {
    @ModifyVariable(
            method = "<init>(Lnet/minecraft/entity/player/PlayerEntity;Lnet/minecraft/world/World;II)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0)
    private static int enchantmentsreforged$addFishingLuck(int vanillaLuck, class_1657 angler) {
        if (!(angler instanceof class_3222)) {
            return vanillaLuck;
        }
        // The main-hand item is preferred, and the other hand is checked only when the main hand
        // does not hold a class_1787.
        class_1799 rod = angler.method_6047();
        if (!(rod.method_7909() instanceof class_1787)) {
            rod = angler.method_6079();
        }
        if (!(rod.method_7909() instanceof class_1787)) {
            return vanillaLuck;
        }
        int deepwater = class_1890.method_8225(
                class_2378.field_11160.method_10223(
                        new class_2960("enchantmentsreforged", "deepwater_bait")),
                rod);
        int treasure = class_1890.method_8225(
                class_2378.field_11160.method_10223(
                        new class_2960("enchantmentsreforged", "treasure_seeker")),
                rod);
        // treasure_seeker adds its level, capped at 2.
        int bonus = treasure > 0 ? Math.min(2, treasure) : 0;
        // Only the path of the biome id is compared, so the namespace is ignored. The id comes from
        // the world's own biome registry, which holds the world's biomes.
        String biomeId = angler.field_6002.method_30349().method_30530(class_2378.field_25114)
                .method_10221(angler.field_6002.method_22385().method_22393(angler.method_24515()))
                .method_12832();
        if (deepwater > 0 && (biomeId.equals("deep_ocean")
                || biomeId.equals("cold_deep_ocean")
                || biomeId.equals("frozen_deep_ocean")
                || biomeId.equals("lukewarm_deep_ocean"))) {
            // deepwater_bait adds at most 3, so the whole bonus ranges from 0 to 5. For example,
            // treasure_seeker 3 and deepwater_bait 1 in deep_ocean add 2 + 1 = 3.
            bonus += Math.min(3, deepwater);
        }
        return vanillaLuck + bonus;
    }
}
