/*
 * Routes every class_1309 damage call through the mod's combat handlers. The amount is adjusted at
 * HEAD, follow-up effects run at RETURN only when damage returned true, and Fabric19Reaper.onDeath
 * runs at the start of onDeath.
 */
package com.zallatec.enchantmentsreforged.platform.fabric19.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric19.Fabric19AdvancedCombat;
import com.zallatec.enchantmentsreforged.platform.fabric19.Fabric19Combat;
import com.zallatec.enchantmentsreforged.platform.fabric19.Fabric19Reaper;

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
        // Order matters: modifyAdditionalDamage receives the amount already changed by
        // Fabric19Combat.modifyDamage, and its result is the value vanilla damage continues with.
        amount = Fabric19Combat.modifyDamage(victim, source, amount);
        return Fabric19AdvancedCombat.modifyAdditionalDamage(victim, source, amount);
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void enchantmentsreforged$afterDamage(class_1282 source, float amount,
            CallbackInfoReturnable<Boolean> callback) {
        // Both after-hooks are skipped when damage returns false. Fabric19Combat.afterDamage
        // always runs before afterAdditionalDamage.
        if (callback.getReturnValue()) {
            Fabric19Combat.afterDamage((class_1309) (Object) this, source, amount);
            Fabric19AdvancedCombat.afterAdditionalDamage((class_1309) (Object) this, source, amount);
        }
    }

    @Inject(method = "onDeath", at = @At("HEAD"))
    private void enchantmentsreforged$afterDeath(class_1282 source, CallbackInfo callback) {
        Fabric19Reaper.onDeath((class_1309) (Object) this, source);
    }
}
