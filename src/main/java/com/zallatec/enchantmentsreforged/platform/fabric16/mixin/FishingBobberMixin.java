/*
 * Raises field_7171 on a newly built fishing bobber, based on enchantments on the rod its owner
 * holds. The main-hand stack is checked first, and the off-hand stack only when the main hand
 * holds no class_1787. If neither hand has one, the bobber is left unchanged.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16.mixin;

import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.fabric16.Fabric16AdvancedCombat;

import java.util.Optional;

import net.minecraft.class_1536;
import net.minecraft.class_1657;
import net.minecraft.class_1787;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_5321;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds Treasure Seeker and Deepwater Bait to the bobber's luck bonus. */
@Mixin(class_1536.class)
abstract class FishingBobberMixin
{
    @Mutable
    @Shadow
    @Final
    private int field_7171;

    /**
     * Runs at the end of the constructor, after the original value has been set, so the bonus adds
     * to it rather than being overwritten.
     */
    @Inject(method = "<init>(Lnet/minecraft/world/World;Lnet/minecraft/entity/player/PlayerEntity;II)V",
        at = @At("RETURN"))
    private void enchantmentsreforged$fishingLuck(class_1937 world, class_1657 owner, int luck, int lure, CallbackInfo ci)
    {
        class_1799 rod = owner.method_6047();
        if (!(rod.method_7909() instanceof class_1787)) rod = owner.method_6079();
        if (!(rod.method_7909() instanceof class_1787)) return;

        int bonus = Fabric16AdvancedCombat.level(rod, Definition.TREASURE_SEEKER);
        int deep = Fabric16AdvancedCombat.level(rod, Definition.DEEPWATER_BAIT);
        // The Deepwater Bait biome lookup only runs when that enchantment is present. The lookup
        // uses the owner's block position, not the bobber's.
        if (deep > 0)
        {
            Optional<class_5321<class_1959>> biome
                    = world.method_30349().method_30530(class_2378.field_25114).method_29113(world.method_23753(owner.method_24515()));
            // Any biome id whose path contains "deep_ocean" qualifies. An empty Optional adds
            // nothing.
            if (biome.isPresent() && biome.get().method_29177().method_12832().contains("deep_ocean"))
            {
                // Deepwater Bait adds at most 3, so level 5 still adds only 3.
                bonus += Math.min(3, deep);
            }
        }
        // The combined bonus is capped at 5. For example, Treasure Seeker 4 plus Deepwater Bait 2
        // in a deep ocean sums to 6 but adds only 5.
        field_7171 += Math.min(5, bonus);
    }
}
