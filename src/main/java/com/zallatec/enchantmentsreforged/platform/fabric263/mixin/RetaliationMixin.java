/*
 * Rewrites the damage amount at the start of every LivingEntity.hurtServer call by passing it
 * through two combat modifiers in turn.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric263.Fabric263AdvancedCombat;
import com.zallatec.enchantmentsreforged.platform.fabric263.Fabric263Combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
abstract class RetaliationMixin {

    /**
     * Ordinal 0 with argsOnly picks the first float argument, the incoming damage amount.
     */
    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float enchantmentsreforged$retaliation(float amount, ServerLevel level, DamageSource source) {
        LivingEntity victim = (LivingEntity) (Object) this;
        // Fabric263Combat adjusts the amount first and Fabric263AdvancedCombat receives that
        // adjusted value, so swapping them changes the input each one sees.
        return Fabric263AdvancedCombat.modifyDamage(victim, source, Fabric263Combat.modifyDamage(victim, source, amount));
    }
}
