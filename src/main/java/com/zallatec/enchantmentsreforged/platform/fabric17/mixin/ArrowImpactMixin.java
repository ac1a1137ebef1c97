/*
 * Hooks the start of onEntityHit on class_1665 when the hit entity is a class_1309.
 * Fabric17AdvancedCombat first tries a ricochet; otherwise it runs its salvage and projectile-hit
 * steps, and then the original method continues.
 */
package com.zallatec.enchantmentsreforged.platform.fabric17.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric17.Fabric17AdvancedCombat;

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
     * Needed only so the mixin can extend class_1297 and reach inherited members; Mixin never
     * constructs mixin classes itself.
     */
    protected ArrowImpactMixin(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Inject(method = "onEntityHit(Lnet/minecraft/util/hit/EntityHitResult;)V", at = @At("HEAD"), cancellable = true)
    private void enchantmentsreforged$impact(class_3966 hit, CallbackInfo ci) {
        if (!(hit.method_17782() instanceof class_1309 target)) {
            return;
        }
        // A successful ricochet cancels the original method, so neither salvageArrow nor
        // projectileHit runs for that hit.
        if (Fabric17AdvancedCombat.tryRicochet((class_1665) (Object) this, target)) {
            ci.cancel();
            return;
        }
        Fabric17AdvancedCombat.salvageArrow((class_1665) (Object) this);
        Fabric17AdvancedCombat.projectileHit((class_1665) (Object) this, target);
    }
}
