/*
 * Hooks two points of shield blocking, both only for server players. When a block finishes, the
 * player, the item in use and the attacker go to Forge16AdvancedEvents.armCounterguard. Before the
 * shield takes damage, a roll based on that item's Guarding level may cancel the damage.
 */
package com.zallatec.enchantmentsreforged.platform.forge16.mixin;

import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.forge16.Forge16AdvancedEvents;
import com.zallatec.enchantmentsreforged.platform.forge16.Forge16Enchantments;

import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerEntity.class)
abstract class Forge16ShieldMixin {
    @Inject(method = "blockUsingShield(Lnet/minecraft/entity/LivingEntity;)V", at = @At("RETURN"))
    private void enchantmentsreforged$armCounterguard(LivingEntity attacker, CallbackInfo callback) {
        PlayerEntity player = (PlayerEntity) (Object) this;
        // Runs at RETURN, so the block has already happened, and the active item is passed on as
        // the shield.
        if (player instanceof ServerPlayerEntity) Forge16AdvancedEvents.armCounterguard((ServerPlayerEntity) player, player.func_184607_cu(), attacker);
    }

    @Inject(method = "damageShield(F)V", at = @At("HEAD"), cancellable = true)
    private void enchantmentsreforged$guardShield(float amount, CallbackInfo callback) {
        PlayerEntity player = (PlayerEntity) (Object) this;
        if (!(player instanceof ServerPlayerEntity)) return;
        ItemStack shield = player.func_184607_cu();
        int level = EnchantmentHelper.func_77506_a(Forge16Enchantments.ALL.get(Definition.GUARDING).get(), shield);
        // The chance is 0.12 per level, capped at 0.45: level 2 gives 0.24, while level 4 would
        // give 0.48 and is cut to 0.45. Level 0 never rolls. Cancelling at HEAD skips the whole
        // vanilla damage step.
        if (level > 0 && player.func_70681_au().nextFloat() < Math.min(0.45F, 0.12F * level)) callback.cancel();
    }
}
