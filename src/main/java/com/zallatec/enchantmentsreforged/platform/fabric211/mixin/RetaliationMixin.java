/*
 * Passes the amount of every class_1309 damage call, at its start, through
 * Fabric211Combat.modifyDamage and then Fabric211AdvancedCombat.modifyAdditionalDamage, and uses
 * the result as the new amount.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric211.Fabric211AdvancedCombat;
import com.zallatec.enchantmentsreforged.platform.fabric211.Fabric211Combat;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1309.class)
abstract class RetaliationMixin {
    @ModifyVariable(method = "damage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float enchantmentsreforged$retaliation(float amount, class_1282 source) {
        class_1309 victim = (class_1309) (Object) this;
        // The order matters: the second step receives the amount already changed by the first.
        amount = Fabric211Combat.modifyDamage(victim, source, amount);
        return Fabric211AdvancedCombat.modifyAdditionalDamage(victim, source, amount);
    }
}
