/*
 * Hooks the start of class_1665's onEntityHit so that, when the target is a class_1309, the mod's
 * ricochet, salvage and hit logic runs before the vanilla handling.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric18.Fabric18AdvancedCombat;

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
     * Exists only so the mixin can extend class_1297; Mixin never runs this constructor.
     */
    protected ArrowImpactMixin(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Inject(method = "onEntityHit(Lnet/minecraft/util/hit/EntityHitResult;)V", at = @At("HEAD"), cancellable = true)
    private void enchantmentsreforged$impact(class_3966 hit, CallbackInfo ci) {
        // Targets that are not class_1309 go to the vanilla handling untouched.
        if (!(hit.method_17782() instanceof class_1309 victim)) {
            return;
        }
        // A successful ricochet cancels the vanilla handler, so neither salvageArrow nor
        // projectileHit runs for that impact.
        if (Fabric18AdvancedCombat.tryRicochet((class_1665) (Object) this, victim)) {
            ci.cancel();
            return;
        }
        // salvageArrow runs before projectileHit, and both run before the vanilla body because the
        // hook sits at HEAD.
        Fabric18AdvancedCombat.salvageArrow((class_1665) (Object) this);
        Fabric18AdvancedCombat.projectileHit((class_1665) (Object) this, victim);
    }
}
