/*
 * Gives Stagger a veto over a mob's melee hit: at the head of doHurtTarget the server asks
 * CombatEvents whether the attack may go ahead.
 */
package com.zallatec.enchantmentsreforged.mixin;

import com.zallatec.enchantmentsreforged.platform.neoforge.CombatEvents;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
abstract class MobMixin {
    /**
     * Stagger holds back a staggered mob's melee attack until its next allowed tick.
     */
    @Inject(method = "doHurtTarget", at = @At("HEAD"), cancellable = true)
    private void enchantmentsreforged$holdStaggeredAttack(Entity target, CallbackInfoReturnable<Boolean> callback) {
        // The cast through Object is how the hook reaches the Mob it is running on.
        var mob = (Mob) (Object) this;
        // Client levels are skipped, so only the server decides; false returns from doHurtTarget
        // before its body runs.
        if (!mob.level().isClientSide && !CombatEvents.allowStaggeredMobAttack(mob)) callback.setReturnValue(false);
    }
}
