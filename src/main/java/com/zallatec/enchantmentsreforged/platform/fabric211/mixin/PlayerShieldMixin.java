/*
 * Adds two shield hooks to class_1657. After takeShieldHit returns, the player and attacker go to
 * Fabric211AdvancedCombat.shieldBlocked. Inside damageShield, the amount passed to
 * ItemStack.damage may be replaced with 0, based on the GUARDING level of the method_6030 stack.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211.mixin;

import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.fabric211.Fabric211AdvancedCombat;

import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1657.class)
abstract class PlayerShieldMixin {@Inject(method = "takeShieldHit(Lnet/minecraft/entity/LivingEntity;)V", at = @At("RETURN")) private void enchantmentsreforged$counterguard(class_1309 attacker, CallbackInfo ci) { Fabric211AdvancedCombat.shieldBlocked((class_1657) (Object) this, attacker); }
    /**
     * The chance is 0.12 per level, capped at 0.45: level 2 gives 0.24, and level 4 would give
     * 0.48 but is cut to 0.45. A successful roll passes 0; otherwise the original amount is kept.
     */
    @ModifyArg(method = "damageShield(F)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemStack;damage(ILnet/minecraft/entity/LivingEntity;Lnet/minecraft/entity/EquipmentSlot;)V"), index = 0)
    private int enchantmentsreforged$guarding(int amount) { class_1657 player = (class_1657) (Object) this; int level = Fabric211AdvancedCombat.level(player, player.method_6030(), Definition.GUARDING); return level > 0 && player.method_59922().method_43057() < Math.min(.45D, .12D * level) ? 0 : amount; }
}
