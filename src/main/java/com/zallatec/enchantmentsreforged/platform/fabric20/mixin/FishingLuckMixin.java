/*
 * Adds luck to a new fishing bobber by rewriting the first int argument of its constructor before
 * the body runs. The bonus comes from Treasure Seeker and Deepwater Bait on the rod the angler
 * holds, both looked up in the world's enchantment registry. Anglers that are not class_3222 keep
 * the vanilla value, as do anglers holding no class_1787 in either hand.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20.mixin;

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
    @ModifyVariable(
            method = "<init>(Lnet/minecraft/entity/player/PlayerEntity;Lnet/minecraft/world/World;II)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private static int enchantmentsreforged$addFishingLuck(int vanillaLuck, class_1657 angler) {
        if (!(angler instanceof class_3222)) {
            return vanillaLuck;
        }
        // The main hand is checked first, so a rod there wins over one in the off hand.
        class_1799 rod = angler.method_6047();
        if (!(rod.method_7909() instanceof class_1787)) {
            rod = angler.method_6079();
        }
        if (!(rod.method_7909() instanceof class_1787)) {
            return vanillaLuck;
        }
        // Effectively final copy for the lambdas below
        class_1799 fishingRod = rod;

        class_2378<class_1887> enchantments = angler.method_37908().method_30349().method_30530(class_7924.field_41265);
        int deepwater = enchantments
                .method_40264(class_5321.method_29179(class_7924.field_41265, new class_2960("enchantmentsreforged", "deepwater_bait")))
                .map(entry -> class_1890.method_8225(entry.comp_349(), fishingRod))
                .orElse(0);
        int treasure = enchantments
                .method_40264(class_5321.method_29179(class_7924.field_41265, new class_2960("enchantmentsreforged", "treasure_seeker")))
                .map(entry -> class_1890.method_8225(entry.comp_349(), fishingRod))
                .orElse(0);
        // Treasure Seeker adds at most 2. Deepwater Bait adds at most 3, and only when the biome
        // at the angler's block position is in tag class_6908.field_36508. With treasure 3 and
        // deepwater 4 inside the tag, the bonus is 2 + 3 = 5; outside it, the bonus is only 2.
        int bonus = treasure > 0 ? Math.min(2, treasure) : 0;
        if (deepwater > 0 && angler.method_37908().method_23753(angler.method_24515()).method_40220(class_6908.field_36508)) {
            bonus += Math.min(3, deepwater);
        }
        return vanillaLuck + bonus;
    }
}
