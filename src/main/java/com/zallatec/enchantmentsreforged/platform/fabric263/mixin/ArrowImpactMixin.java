/*
 * Hooks the start of an arrow's entity hit. A hit on a living entity first gets a chance to
 * ricochet, and otherwise the mod's projectile hit effects run before the game's own hit handling
 * continues.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric263.Fabric263AdvancedCombat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
abstract class ArrowImpactMixin {
    @Inject(method = "onHitEntity(Lnet/minecraft/world/phys/EntityHitResult;)V", at = @At("HEAD"), cancellable = true)
    private void enchantmentsreforged$hit(final EntityHitResult target, final CallbackInfo callback) {
        // Hits on entities that are not living pass through untouched, with neither ricochet nor
        // hit effects.
        if (!(target.getEntity() instanceof final LivingEntity victim)) {
            return;
        }
        final AbstractArrow arrow = (AbstractArrow) (Object) this;
        // A ricochet cancels the whole handler, so neither the game's damage nor projectileHit
        // runs for this impact.
        if (Fabric263AdvancedCombat.tryRicochet(arrow, victim)) {
            callback.cancel();
            return;
        }
        Fabric263AdvancedCombat.projectileHit(arrow, victim);
    }
}
