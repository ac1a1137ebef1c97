/*
 * Routes living-entity damage through the mod's combat handlers at three points. The amount is
 * rewritten at the start of damage, follow-up effects run after damage returns, and the reaper
 * handler runs as death processing begins.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric20.Fabric20AdvancedCombat;
import com.zallatec.enchantmentsreforged.platform.fabric20.Fabric20Combat;
import com.zallatec.enchantmentsreforged.platform.fabric20.Fabric20Reaper;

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
        class_1309 entity = (class_1309) (Object) this;
        amount = Fabric20Combat.modifyDamage(entity, source, amount);
        // The two modifiers are chained, so Fabric20AdvancedCombat sees the amount already changed
        // by Fabric20Combat. Swapping them can change the final value.
        return Fabric20AdvancedCombat.modifyAdditionalDamage(entity, source, amount);
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void enchantmentsreforged$afterDamage(class_1282 source, float amount, CallbackInfoReturnable<Boolean> callback) {
        // Follow-up effects run only when damage returns true, so hits that report false trigger
        // neither handler. Fabric20Combat always runs before Fabric20AdvancedCombat.
        if (callback.getReturnValue()) {
            Fabric20Combat.afterDamage((class_1309) (Object) this, source, amount);
            Fabric20AdvancedCombat.afterAdditionalDamage((class_1309) (Object) this, source, amount);
        }
    }

    @Inject(method = "onDeath", at = @At("HEAD"))
    private void enchantmentsreforged$afterDeath(class_1282 source, CallbackInfo callback) {
        // Runs at HEAD, so the reaper handler sees the entity before any vanilla death handling.
        Fabric20Reaper.onDeath((class_1309) (Object) this, source);
    }
}
