/*
 * At the start of a class_1665's onEntityHit, hands a hit class_1309 to Fabric211AdvancedCombat
 * for ricochet, salvage and hit effects.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric211.Fabric211AdvancedCombat;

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
        // Hits on non-class_1309 entities fall through to the unmodified method.
        if (!(hit.method_17782() instanceof class_1309 target)) return;
        class_1665 arrow = (class_1665) (Object) this;
        // A successful ricochet cancels the rest of onEntityHit, so salvage, projectileHit and the
        // vanilla hit logic are all skipped for that impact.
        if (Fabric211AdvancedCombat.tryRicochet(arrow, target)) { ci.cancel(); return; }
        // Otherwise salvageArrow runs before projectileHit, and both run before the vanilla
        // handling because the injection is at HEAD.
        Fabric211AdvancedCombat.salvageArrow(arrow);
        Fabric211AdvancedCombat.projectileHit(arrow, target);
    }
}
