/*
 * Scales the divergence parameter of the crossbow's shoot at HEAD. The scale uses the higher
 * STEADY_AIM level of the shooter's method_6047 and method_6079 stacks.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211.mixin;

import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.fabric211.Fabric211AdvancedCombat;

import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_1764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * The factor is 0.95 minus 0.05 per level, with the level capped at 3: level 1 gives 0.90, and
 * level 3 or more gives 0.80. Because level is at least 1, the 0.5 floor is never reached; level 0
 * keeps the factor at 1.
 */
@Mixin(class_1764.class)
abstract class CrossbowAimMixin {@ModifyVariable(method = "shoot(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/entity/projectile/ProjectileEntity;IFFFLnet/minecraft/entity/LivingEntity;)V", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private float enchantmentsreforged$spread(float spread, class_1309 shooter, class_1676 projectile, int projectileIndex, float velocity, float divergence, float pitch, class_1309 target) { int level = Math.max(Fabric211AdvancedCombat.level(shooter, shooter.method_6047(), Definition.STEADY_AIM), Fabric211AdvancedCombat.level(shooter, shooter.method_6079(), Definition.STEADY_AIM)); return spread * (level > 0 ? Math.max(0.5F, 0.95F - .05F * Math.min(3, level)) : 1F); }
}
