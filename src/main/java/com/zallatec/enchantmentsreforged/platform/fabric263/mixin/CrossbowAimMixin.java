/*
 * Applies the same steady aim scaling to each crossbow projectile's divergence, reading the level
 * from the user's main-hand item.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric263.Fabric263AdvancedCombat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.CrossbowItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(CrossbowItem.class)
abstract class CrossbowAimMixin {
    /**
     * ordinal 1 is the second float parameter, the divergence. Because this runs per
     * shootProjectile call, every projectile of a multishot volley is scaled.
     */
    @ModifyVariable(method = "shootProjectile", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private float enchantmentsreforged$steadyAim(
            final float divergence, final LivingEntity user, final Projectile projectile, final int index,
            final float velocity, final float originalDivergence, final float pitch, final LivingEntity target) {
        final int level = Fabric263AdvancedCombat.level(user, user.getMainHandItem(), "steady_aim");
        // Level 1 multiplies divergence by 0.90, level 2 by 0.85, and level 3 or more by 0.80.
        return level > 0 ? divergence * Math.max(0.5F, 0.95F - 0.05F * Math.min(3, level)) : divergence;
    }
}
