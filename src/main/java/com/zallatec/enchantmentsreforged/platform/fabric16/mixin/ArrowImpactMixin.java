/*
 * Intercepts an arrow's hit on an entity at the start of onEntityHit and routes it through
 * Fabric16AdvancedCombat. A class_1309 target first gets a ricochet attempt, and a successful
 * ricochet cancels the rest of the hit. Otherwise salvage and projectile-hit handling run, in that
 * order, before the original hit code continues.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric16.Fabric16AdvancedCombat;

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

/** Handles arrow impact enchantments before normal projectile damage is applied. */
@Mixin(class_1665.class)
abstract class ArrowImpactMixin extends class_1297
{
    /**
     * This constructor exists only so the mixin can extend class_1297 and compile.
     */
    protected ArrowImpactMixin(class_1299<?> type, class_1937 world)
    {
        super(type, world);
    }

    @Inject(method = "onEntityHit(Lnet/minecraft/util/hit/EntityHitResult;)V", at = @At("HEAD"), cancellable = true)
    private void enchantmentsreforged$impact(class_3966 hit, CallbackInfo ci)
    {
        // Targets that are not class_1309 skip all three hooks and get the unchanged original hit
        // handling.
        if (!(hit.method_17782() instanceof class_1309 victim)) return;
        if (Fabric16AdvancedCombat.tryRicochet((class_1665) (Object) this, victim))
        {
            ci.cancel();
            return;
        }
        Fabric16AdvancedCombat.salvageArrow((class_1665) (Object) this);
        Fabric16AdvancedCombat.projectileHit((class_1665) (Object) this, victim);
    }
}
