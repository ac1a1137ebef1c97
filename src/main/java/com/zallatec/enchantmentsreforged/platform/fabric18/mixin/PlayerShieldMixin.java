/*
 * Adds two shield hooks to class_1657. After takeShieldHit, it hands the player and attacker to
 * Fabric18AdvancedCombat.shieldBlocked. Inside damageShield, it may replace the amount passed to
 * ItemStack.damage with 0, based on the GUARDING level of the method_6030 stack.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18.mixin;

import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.fabric18.Fabric18AdvancedCombat;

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
    private void enchantmentsreforged$counterguard(class_1309 attacker, CallbackInfo callback) {
        Fabric18AdvancedCombat.shieldBlocked((class_1657) (Object) this, attacker);
    }

    @ModifyArg(method = "damageShield(F)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/item/ItemStack;damage(ILnet/minecraft/entity/LivingEntity;"
                    + "Ljava/util/function/Consumer;)V"), index = 0)
    private int enchantmentsreforged$guarding(int amount) {
        class_1657 player = (class_1657) (Object) this;
        int level = Fabric18AdvancedCombat.level(player.method_6030(), Definition.GUARDING);
        // The chance is 0.12 per level, capped at 0.45: level 1 gives 12%, level 3 gives 36%, and
        // level 4 and above give 45%. A successful roll passes 0; otherwise the original amount
        // goes through.
        return level > 0 && player.method_6051().nextFloat() < Math.min(0.45, 0.12 * level) ? 0 : amount;
    }
}
