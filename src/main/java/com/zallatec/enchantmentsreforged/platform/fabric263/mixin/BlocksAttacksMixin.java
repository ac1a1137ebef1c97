/*
 * Rewrites the damage value passed to a shield's blocking wear handler, sometimes setting it to
 * zero when the blocking server player's shield carries guarding.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263.mixin;

import com.zallatec.enchantmentsreforged.platform.fabric263.Fabric263AdvancedCombat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(BlocksAttacks.class)
abstract class BlocksAttacksMixin {
    @ModifyVariable(method = "hurtBlockingItem", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float enchantmentsreforged$guarding(final float damage, final Level level,
            final ItemStack shield, final LivingEntity owner, final InteractionHand hand, final float originalDamage) {
        // Client-side calls and owners that are not server players keep the original value.
        if (!(owner instanceof final ServerPlayer player) || level.isClientSide()) {
            return damage;
        }
        final int guarding = Fabric263AdvancedCombat.level(player, shield, "guarding");
        // The chance is 12% per level, capped at 45%: level 1 is 12%, level 3 is 36%, and level 4
        // or more is 45%. The roll happens on every blocked hit.
        return guarding > 0 && player.getRandom().nextFloat() < Math.min(0.45D, 0.12D * guarding) ? 0.0F : damage;
    }
}
