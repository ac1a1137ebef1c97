/*
 * Rewrites the incoming damage at the start of hurtServer, before any other handling sees it. Only
 * fall and fly-into-wall damage to players is touched. Wall impacts are reduced by the highest
 * cushioning level across the four armor slots. Fall damage taken while still fall flying is
 * reduced by soft landing on the chest piece. Both go through Rules.reduceDamage with their own
 * per-level rate and limit, and a missing registry entry or level 0 returns the amount unchanged.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263.mixin;

import com.zallatec.enchantmentsreforged.core.Rules;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
abstract class FallProtectionMixin {
    /**
     * Builds a fresh registry key for a path in this mod's namespace.
     */
    private static ResourceKey<Enchantment> key(final String path) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", path));
    }

    /**
     * ordinal 0 is the first float parameter, the damage amount.
     */
    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float enchantmentsreforged$fallProtection(
            final float amount, final ServerLevel level, final DamageSource source) {
        // Every other damage type returns before any registry lookup is made.
        if (!source.is(DamageTypes.FALL) && !source.is(DamageTypes.FLY_INTO_WALL)) {
            return amount;
        }
        final LivingEntity entity = (LivingEntity) (Object) this;
        if (!(entity instanceof final Player player)) {
            return amount;
        }
        final Registry<Enchantment> enchantments =
                player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);

        if (source.is(DamageTypes.FLY_INTO_WALL)) {
            // The strongest armor piece counts, not the sum of all pieces.
            int cushioning = 0;
            final Optional<Holder.Reference<Enchantment>> holder =
                    enchantments.get(key("cushioning"));
            if (holder.isPresent()) {
                for (final EquipmentSlot slot : new EquipmentSlot[] {
                        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                    cushioning = Math.max(cushioning, EnchantmentHelper.getItemEnchantmentLevel(
                            holder.get(), player.getItemBySlot(slot)));
                }
            }
            // At level 0 this falls through. The fall check below cannot match a fly-into-wall
            // source, so the original amount is returned.
            if (cushioning > 0) {
                return Rules.reduceDamage(amount, cushioning, 0.12D, 0.35D, 1.0D);
            }
        }

        // Only falls that arrive while the server player is still fall flying get the soft landing
        // reduction; an ordinary fall is left alone.
        if (source.is(DamageTypes.FALL) && player instanceof final ServerPlayer serverPlayer
                && serverPlayer.isFallFlying()) {
            final Optional<Holder.Reference<Enchantment>> holder =
                    enchantments.get(key("soft_landing"));
            if (holder.isPresent()) {
                final int softLanding = EnchantmentHelper.getItemEnchantmentLevel(
                        holder.get(), player.getItemBySlot(EquipmentSlot.CHEST));
                if (softLanding > 0) {
                    return Rules.reduceDamage(amount, softLanding, 0.12D, 0.30D, 1.0D);
                }
            }
        }
        return amount;
    }
}
