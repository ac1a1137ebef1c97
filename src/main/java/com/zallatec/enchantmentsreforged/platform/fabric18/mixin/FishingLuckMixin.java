/*
 * Raises the first int parameter of class_1536's constructor when the angler is a class_3222
 * holding a class_1787 item with treasure_seeker or deepwater_bait. Because the hook is a
 * ModifyVariable at HEAD, it runs before the constructor body uses the value. Other anglers, or
 * items that are not class_1787, keep the value they were given.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18.mixin;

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

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1536.class)
abstract class FishingLuckMixin {
    @ModifyVariable(method = "<init>(Lnet/minecraft/entity/player/PlayerEntity;Lnet/minecraft/world/World;II)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static int enchantmentsreforged$addFishingLuck(int vanillaLuck, class_1657 angler) {
        if (!(angler instanceof class_3222)) {
            return vanillaLuck;
        }
        // The method_6047 stack comes first; method_6079 is tried only when the first is not a
        // class_1787, and if neither is, luck is unchanged.
        class_1799 rod = angler.method_6047();
        if (!(rod.method_7909() instanceof class_1787)) {
            rod = angler.method_6079();
        }
        if (!(rod.method_7909() instanceof class_1787)) {
            return vanillaLuck;
        }
        int deepwater = class_1890.method_8225(class_2378.field_11160.method_10223(
                new class_2960("enchantmentsreforged", "deepwater_bait")), rod);
        int treasure = class_1890.method_8225(class_2378.field_11160.method_10223(
                new class_2960("enchantmentsreforged", "treasure_seeker")), rod);
        // treasure_seeker adds its level capped at 2.
        int bonus = treasure > 0 ? Math.min(2, treasure) : 0;
        // deepwater_bait adds up to 3 more, but only when method_23753 at method_24515 matches
        // field_36508. For example, treasure 3 and deepwater 4 there add 2 + 3 = 5.
        if (deepwater > 0 && angler.method_37908()
                .method_23753(angler.method_24515())
                .method_40220(class_6908.field_36508)) {
            bonus += Math.min(3, deepwater);
        }
        return vanillaLuck + bonus;
    }
}
