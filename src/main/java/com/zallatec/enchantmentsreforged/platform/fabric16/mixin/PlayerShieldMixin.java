/*
 * Adds two shield hooks to class_1657. After takeShieldHit returns,
 * Fabric16AdvancedCombat.shieldBlocked receives the player and the attacker. Inside damageShield,
 * the amount passed to ItemStack.damage can be replaced with 0 based on the Guarding level of the
 * method_6030 stack.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16.mixin;

import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.fabric16.Fabric16AdvancedCombat;

import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hooks Counterguard into shield blocks and lets Guarding spare shield durability. */
@Mixin(class_1657.class)
abstract class PlayerShieldMixin
{
    /**
     * Runs at RETURN, after the original shield-hit handling has finished.
     */
    @Inject(method = "takeShieldHit(Lnet/minecraft/entity/LivingEntity;)V", at = @At("RETURN"))
    private void enchantmentsreforged$counterguard(class_1309 attacker, CallbackInfo ci)
    {
        Fabric16AdvancedCombat.shieldBlocked((class_1657) (Object) this, attacker);
    }

    @ModifyArg(method = "damageShield(F)V",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/item/ItemStack;damage(ILnet/minecraft/entity/LivingEntity;Ljava/util/function/Consumer;)V"),
        index = 0)
    private int enchantmentsreforged$guarding(int amount)
    {
        class_1657 player = (class_1657) (Object) this;
        int level = Fabric16AdvancedCombat.level(player.method_6030(), Definition.GUARDING);
        // Guarding gives a 12% chance per level to pass 0 as the damage amount, capped at 45%.
        // Level 3 gives 0.36, and level 4 gives 0.45 rather than 0.48. When the roll fails, the
        // original amount is passed unchanged.
        return level > 0 && player.method_6051().nextFloat() < Math.min(0.45, 0.12 * level) ? 0 : amount;
    }
}
