/*
 * Runs at the head of class_1665's onEntityHit when the target is a class_1309. A ricochet can
 * replace the hit entirely; otherwise salvage and hit effects run before vanilla handling.
 */
package com.zallatec.enchantmentsreforged.platform.fabric19.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric19.Fabric19AdvancedCombat;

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
    protected ArrowImpactMixin(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Inject(method = "onEntityHit(Lnet/minecraft/util/hit/EntityHitResult;)V", at = @At("HEAD"), cancellable = true)
    private void enchantmentsreforged$impact(class_3966 hit, CallbackInfo ci) {
        // Other targets leave vanilla handling untouched.
        if (!(hit.method_17782() instanceof class_1309 victim)) {
            return;
        }
        // Cancelling skips the rest of onEntityHit, and the return also skips salvageArrow and
        // projectileHit.
        if (Fabric19AdvancedCombat.tryRicochet((class_1665) (Object) this, victim)) {
            ci.cancel();
            return;
        }
        Fabric19AdvancedCombat.salvageArrow((class_1665) (Object) this);
        Fabric19AdvancedCombat.projectileHit((class_1665) (Object) this, victim);
    }
}
