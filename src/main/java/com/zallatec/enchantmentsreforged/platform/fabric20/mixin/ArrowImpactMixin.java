/*
 * Intercepts arrow entity hits before vanilla processing. A ricochet can replace the hit entirely;
 * otherwise arrow salvage and projectile-hit effects run ahead of the normal damage. Only hits on
 * class_1309 targets are touched, and other targets go straight to vanilla.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric20.Fabric20AdvancedCombat;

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
    /**
     * Extending class_1297 requires this constructor for the class to compile; it holds no logic
     * of its own.
     */
    protected ArrowImpactMixin(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Inject(method = "onEntityHit(Lnet/minecraft/util/hit/EntityHitResult;)V", at = @At("HEAD"), cancellable = true)
    private void enchantmentsreforged$impact(class_3966 hit, CallbackInfo ci) {
        if (hit.method_17782() instanceof class_1309 living) {
            var arrow = (class_1665) (Object) this;
            // A successful ricochet cancels the rest of onEntityHit. The target then takes no
            // vanilla hit, and salvage and projectileHit are skipped.
            if (Fabric20AdvancedCombat.tryRicochet(arrow, living)) {
                ci.cancel();
                return;
            }
            Fabric20AdvancedCombat.salvageArrow(arrow);
            Fabric20AdvancedCombat.projectileHit(arrow, living);
        }
    }
}
