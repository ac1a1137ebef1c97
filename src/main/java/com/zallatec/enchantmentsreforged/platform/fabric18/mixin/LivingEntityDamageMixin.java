/*
 * Routes every class_1309's damage through the mod's combat modules at three points. At the head
 * of damage, the amount passes through Fabric18Combat.modifyDamage and then
 * Fabric18AdvancedCombat.modifyAdditionalDamage. At return, both after-hooks run with the same
 * source, but only when damage reported success. At the head of onDeath, Fabric18Reaper.onDeath
 * runs.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric18.Fabric18AdvancedCombat;
import com.zallatec.enchantmentsreforged.platform.fabric18.Fabric18Combat;
import com.zallatec.enchantmentsreforged.platform.fabric18.Fabric18Reaper;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
abstract class LivingEntityDamageMixin {
    @ModifyVariable(method = "damage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float enchantmentsreforged$retaliation(float amount, class_1282 source) {
        class_1309 victim = (class_1309) (Object) this;
        // Fabric18AdvancedCombat sees the amount already changed by Fabric18Combat, so swapping
        // these two calls changes results whenever both alter the value.
        amount = Fabric18Combat.modifyDamage(victim, source, amount);
        return Fabric18AdvancedCombat.modifyAdditionalDamage(victim, source, amount);
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void enchantmentsreforged$afterDamage(class_1282 source, float amount, CallbackInfoReturnable<Boolean> callback) {
        // A false return skips both after-hooks, and Fabric18Combat's after-hook always runs
        // before the advanced one.
        if (callback.getReturnValue()) {
            Fabric18Combat.afterDamage((class_1309) (Object) this, source, amount);
            Fabric18AdvancedCombat.afterAdditionalDamage((class_1309) (Object) this, source, amount);
        }
    }

    @Inject(method = "onDeath", at = @At("HEAD"))
    private void enchantmentsreforged$afterDeath(class_1282 source, CallbackInfo callback) {
        // Runs at HEAD, before any of onDeath's own code.
        Fabric18Reaper.onDeath((class_1309) (Object) this, source);
    }
}
