/*
 * Routes class_1309 damage through the combat helpers. At the head of damage, the amount passes
 * through Fabric20Combat and then Fabric20AdvancedCombat. After a damage call that returns true,
 * both helpers get their after-hooks. At the head of onDeath, Fabric20Reaper runs.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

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
        // The order matters: modifyAdditionalDamage receives the amount already changed by
        // modifyDamage.
        amount = Fabric20Combat.modifyDamage(victim, source, amount);
        return Fabric20AdvancedCombat.modifyAdditionalDamage(victim, source, amount);
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void enchantmentsreforged$afterDamage(class_1282 source, float amount,
            CallbackInfoReturnable<Boolean> callback) {
        // A false result skips both after-hooks, so they run only for calls that returned true.
        if (callback.getReturnValue()) {
            Fabric20Combat.afterDamage((class_1309) (Object) this, source, amount);
            Fabric20AdvancedCombat.afterAdditionalDamage((class_1309) (Object) this, source, amount);
        }
    }

    @Inject(method = "onDeath", at = @At("HEAD"))
    private void enchantmentsreforged$afterDeath(class_1282 source, CallbackInfo callback) {
        // This runs before the body of onDeath because it is injected at HEAD.
        Fabric20Reaper.onDeath((class_1309) (Object) this, source);
    }
}
