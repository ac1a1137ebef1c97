/*
 * Adds two shield hooks to class_1657. After takeShieldHit returns,
 * Fabric19AdvancedCombat.shieldBlocked receives the player and the attacker. Inside damageShield,
 * the first argument passed to ItemStack.damage can be swapped for 0.
 */
package com.zallatec.enchantmentsreforged.platform.fabric19.mixin;

import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.fabric19.Fabric19AdvancedCombat;

import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1657.class)
abstract class PlayerShieldMixin {
    @Inject(method = "takeShieldHit(Lnet/minecraft/entity/LivingEntity;)V", at = @At("RETURN"))
    private void enchantmentsreforged$counterguard(class_1309 attacker, CallbackInfo ci) {
        Fabric19AdvancedCombat.shieldBlocked((class_1657) (Object) this, attacker);
    }

    @ModifyArg(
            method = "damageShield(F)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemStack;damage(ILnet/minecraft/entity/LivingEntity;Ljava/util/function/Consumer;)V"),
            index = 0)
    private int enchantmentsreforged$guarding(int amount) {
        class_1657 player = (class_1657) (Object) this;
        // The guarding level is read from the stack returned by player.method_6030().
        int level = Fabric19AdvancedCombat.level(player.method_6030(), Definition.GUARDING);
        // The chance is 0.12 per level, capped at 0.45. Level 2 gives 0.24, and level 4 gives
        // min(0.45, 0.48) = 0.45. When the roll succeeds, 0 is passed instead of amount.
        return level > 0 && player.method_6051().method_43057() < Math.min(0.45, 0.12 * level) ? 0 : amount;
    }
}
