/*
 * Hooks the player class so a finished shield block is reported to the combat handler and the
 * Guarding enchantment can cancel the durability cost of a block. The first hook runs after
 * takeShieldHit returns. The second rewrites only the amount argument that damageShield passes to
 * the single-int ItemStack damage call.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

import com.zallatec.enchantmentsreforged.enchantment.Definition;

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
    private void enchantmentsreforged$counterguard(class_1309 source, CallbackInfo ci) {
        Fabric20AdvancedCombat.shieldBlocked((class_1657) (Object) this, source);
    }

    @ModifyArg(method = "damageShield(F)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemStack;damage(I)Lnet/minecraft/item/ItemStack;"), index = 0)
    private int enchantmentsreforged$guarding(int amount) {
        class_1657 player = (class_1657) (Object) this;
        int level = Fabric20AdvancedCombat.level(player.method_6030(), Definition.GUARDING);
        // The chance is level × 0.12, capped at 0.45. Level 1 gives 0.12, and level 4 would give
        // 0.48 but is held to 0.45. Returning 0 means the shield loses no durability for this
        // block.
        return level > 0 && player.method_6051().method_43057() < Math.min(0.45, level * 0.12) ? 0 : amount;
    }
}
