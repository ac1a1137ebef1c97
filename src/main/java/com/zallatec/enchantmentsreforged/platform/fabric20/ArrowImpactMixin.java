/*
 * Hooks the start of the projectile's entity-hit handler. For a living target, a successful
 * ricochet cancels the normal hit. Otherwise the arrow is salvaged and the custom hit logic runs,
 * and then the normal hit continues.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1937;
import net.minecraft.class_3966;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1665.class)
abstract class ArrowImpactMixin extends class_1297 {
    protected ArrowImpactMixin(class_1299<?> type, class_1937 world) { super(type, world); }

    @Inject(method = "onEntityHit(Lnet/minecraft/util/hit/EntityHitResult;)V", at = @At("HEAD"), cancellable = true)
    private void enchantmentsreforged$impact(class_3966 hit, CallbackInfo ci) {
        // Non-living targets return here, so none of the custom handlers run for them.
        if (!(hit.method_17782() instanceof class_1309 living)) return;
        // Ricochet is checked first. The early return keeps salvage and the hit effects from also
        // running on an arrow whose hit was cancelled.
        if (Fabric20AdvancedCombat.tryRicochet((class_1665) (Object) this, living)) { ci.cancel(); return; }
        Fabric20AdvancedCombat.salvageArrow((class_1665) (Object) this); Fabric20AdvancedCombat.projectileHit((class_1665) (Object) this, living);
    }
}
